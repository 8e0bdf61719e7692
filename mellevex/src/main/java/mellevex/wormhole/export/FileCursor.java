/*
 * Holds a position in a file-based study list: the byte offset, the line number and the uid of the
 * last exported entry. toInfo stores it in an ExportInfo and fromInfo restores it from one.
 */
package mellevex.wormhole.export;

public class FileCursor extends Cursor {

    long offset;
    long lineNumber;
    String uid;

    public FileCursor() {
        this.offset = 0;
        this.lineNumber = 0;
        this.uid = null;
    }

    public FileCursor(long offset, long lineNumber, String uid) {
        this.offset = offset;
        this.lineNumber = lineNumber;
        this.uid = uid;
    }

    public long getOffset() {
        return offset;
    }

    public long getLineNumber() {
        return lineNumber;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return String.format("[%d:%d] %s", offset, lineNumber, uid);
    }

    @Override
    boolean fromInfo(ExportInfo info) {
        // A missing or non-numeric offset or line number makes parseLong throw, which returns
        // false; a missing uid also gives false.
        try {
            offset = Long.parseLong(info.get(InfoField.FILE_OFFSET));
            lineNumber = Long.parseLong(info.get(InfoField.FILE_LINE));
            uid = info.get(InfoField.UID);
        } catch (Throwable t) {
            return false;
        }

        return uid != null;
    }

    @Override
    void toInfo(ExportInfo info) {
        info.set(InfoField.FILE_OFFSET, Long.toString(offset));
        info.set(InfoField.FILE_LINE, Long.toString(lineNumber));
        info.set(InfoField.UID, uid);
    }
}
