/*
 * Database export cursor holding a date, time and UID, kept in an ExportInfo under DB_DATE,
 * DB_TIME and UID.
 */
package mellevex.wormhole.export;

public class DBCursor extends Cursor {
    String date;
    String time;
    String uid;
    
    public DBCursor() {
        date = null; time = null; uid = null;
    }
    
    public DBCursor(String date, String time, String uid) {
        this.date = date; this.time = time; this.uid = uid;
    }
    
    public String getDate() { return date; }
    public String getTime() { return time; }
    public String getUid() { return uid; }
    
    /**
     * Reads all three fields first, so a partly filled info still overwrites every field, possibly
     * with null, before false is returned.
     */
    boolean fromInfo(ExportInfo info) {
        super.fromInfo(info);
        
        date = info.get(InfoField.DB_DATE);
        time = info.get(InfoField.DB_TIME);
        uid  = info.get(InfoField.UID);
        
        // All fields must be set
        if (date == null || time == null || uid == null)
            return false;
        return true;
    }
    
    /**
     * Properties.setProperty rejects null values, so all three fields must be non-null.
     */
    void toInfo(ExportInfo info) {
        info.set(InfoField.DB_DATE, date);
        info.set(InfoField.DB_TIME, time);
        info.set(InfoField.UID, uid);
    }
    
    public String toString() {
        return String.format("%s %s %s", date, time, uid);
    }
}
