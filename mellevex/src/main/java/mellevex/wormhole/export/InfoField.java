/*
 * Keys of the export session info, each paired with a readable label. The DB_ keys apply to
 * database sources and the FILE_ keys to file sources.
 */
package mellevex.wormhole.export;

public enum InfoField {
    BATCH_SIZE ("Batch size"),
    PROVIDER ("Study list source"),
    REPLICA ("Replica device"),
    WAIT_TIME ("Wait time"),
    UID ("Latest study UID"),
    DB_APPLY_DEFAULT ("Apply default DB filters"),
    DB_QUERY_PART ("Custom DB filter"),
    DB_DATE ("Latest study date"),
    DB_TIME ("Latest study time"),
    FILE_NAME ("Study list file"),
    FILE_OFFSET ("Latest offset in file"),
    FILE_LINE ("Latest line in file"),
    STARTED ("Start time"),
    LAST_RESUMED ("Last resumed time"),
    PID ("Process ID");

    String label;

    private InfoField(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
