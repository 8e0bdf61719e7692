package mellevex.wormhole.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Studies listed in a file, one uid per line, in the order of the file; blank lines are skipped.
 */
class FileProvider extends ListProvider<FileCursor> {
    private String fileName;

    /** For a resumed session; the file name comes from fromInfo */
    FileProvider() {
        this.fileName = null;
    }

    FileProvider(String fileName) throws FileNotFoundException {
        File file = new File(fileName);
        if (!file.canRead()) {
            throw new FileNotFoundException("Study list file " + fileName + " cannot be read");
        }
        this.fileName = file.getAbsolutePath();
    }

    @Override
    boolean fromInfo(ExportInfo info) {
        fileName = info.get(InfoField.FILE_NAME);
        return fileName != null && super.fromInfo(info);
    }

    @Override
    void toInfo(ExportInfo info) {
        info.set(InfoField.PROVIDER, "File");
        info.set(InfoField.FILE_NAME, fileName);
        super.toInfo(info);
    }

    @Override
    FileCursor newCursor() {
        return new FileCursor();
    }

    @Override
    protected void initProvider() {
    }

    /**
     * Starts after the line that the cursor names, or at the top of the file for a new cursor.
     */
    @Override
    protected FileCursor fillNextBatch(List<String> batch, FileCursor from) throws Exception {
        FileCursor last = null;
        try (RandomAccessFile in = new RandomAccessFile(fileName, "r")) {
            in.seek(from.getOffset());
            long lineNumber = from.getLineNumber();
            if (from.getUid() != null) {
                in.readLine();   // the line exported last
            }
            while (batch.size() < batchSize) {
                long offset = in.getFilePointer();
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                lineNumber++;
                String uid = line.trim();
                if (!uid.isEmpty()) {
                    batch.add(uid);
                    last = new FileCursor(offset, lineNumber, uid);
                }
            }
        }
        return last;
    }

    @Override
    protected void appendLogString(StringBuilder str) {
        str.append("File ").append(fileName);
    }
}
