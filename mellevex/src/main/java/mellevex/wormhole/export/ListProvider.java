package mellevex.wormhole.export;

import mellevex.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplies study UIDs in batches and tracks the position of the last exported one. Only
 * batchCompleted moves the position forward, so a batch that is never completed is produced again.
 */
abstract class ListProvider<C extends Cursor> {

    private C lastPosition = null;
    private C currentPosition = null;
    private ExportInfo exportInfo = null;
    protected int batchSize = 0;
    protected List<String> batch = null;

    /**
     * Restores the batch size and cursor from a session file. Any missing, unparsable or
     * non-positive value gives false rather than an exception.
     */
    boolean fromInfo(ExportInfo info) {
        try {
            int batchSize = Integer.parseInt(info.get(InfoField.BATCH_SIZE));
            if (batchSize <= 0) {
                return false;
            }
            this.batchSize = batchSize;
            lastPosition = newCursor();
            return lastPosition.fromInfo(info);
        } catch (Throwable t) {
            return false;
        }
    }

    void toInfo(ExportInfo info) {
        if (lastPosition != null) {
            lastPosition.toInfo(info);
        }
    }

    /**
     * Must be called before nextBatch. It replaces any batch size read by fromInfo with the
     * resolved one.
     */
    public final void init(ExportInfo exportInfo, int batchSize) throws Exception {
        this.exportInfo = exportInfo;
        this.batchSize = batchSize;
        batch = new ArrayList<>(this.batchSize);

        if (lastPosition == null) {
            // sterile start
            lastPosition = newCursor();
        }

        initProvider();
    }

    abstract C newCursor();

    protected abstract void initProvider() throws Exception;

    /**
     * Produces the next batch of list elements. If the list contains more elements,
     * it returns batchSize elements (or less if at the end of the list). If there
     * are no more elements to return, it returns null.
     *
     * @return the next batch of list elements
     * @throws Exception
     */
    public final List<String> nextBatch() throws Exception {
        // The same list object is reused for every call. A caller must finish with one batch
        // before asking for the next.
        batch.clear();
        currentPosition = fillNextBatch(batch, lastPosition);
        return (currentPosition == null) ? null : batch;
    }

    /**
     * Fills the batch with up to batchSize number of elements. The cursor parameter
     * is the position of the last element exported. The method uses the cursor
     * object and possibly other member variables and external data sources to
     * determine the next batch of elements.
     *
     * @param batch
     *          - the list to fill
     * @param from
     *          - position of last element returned
     * @return if the batch was partially filed, then returns the cursor for the
     *         position of the next start position in the list, if the batch was
     *         empty, then return null
     * @throws Exception
     */
    protected abstract C fillNextBatch(List<String> batch, C from) throws Exception;

    // (re)saves the current list position associated with the last batch
    // returned based exportInfo and currentPosition
    public void batchCompleted() throws IOException {
        // Writes and saves the cursor before moving lastPosition. If save throws, the position
        // does not move, and the batch is produced again.
        currentPosition.toInfo(exportInfo);
        exportInfo.save();
        lastPosition = currentPosition;
    }

    boolean saveSupported() {
        return true;
    }

    final String toLogString(boolean withPosition) {
        StringBuilder str = new StringBuilder(256);
        appendLogString(str);
        if (withPosition) {
            if (lastPosition == null) {
                str.append("; at start of the list");
            } else {
                str.append("; at position ").append(lastPosition.toString());
            }
        }
        return str.toString();
    }

    protected abstract void appendLogString(StringBuilder str);

    void logInfoMessage(String msg) {
        Helper.INFOLOG(msg);
    }

    void logErrorMessage(String msg) {
        Helper.ERRORLOG("WHExport", msg);
    }
}
