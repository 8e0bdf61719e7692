package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging and small file and process helpers. The log goes through java.util.logging: DEBUG is
 * FINE, INFOLOG is INFO and ERRORLOG is SEVERE.
 */
public class Helper {
    private static final Logger LOG = Logger.getLogger("mellevex");
    private static final AtomicInteger COUNTER = new AtomicInteger();

    public static void DEBUG(String msg) {
        LOG.fine(msg);
    }

    public static void DEBUG(String where, String msg) {
        LOG.fine(where + ": " + msg);
    }

    public static void INFOLOG(String msg) {
        LOG.info(msg);
    }

    public static void ERRORLOG(String msg) {
        LOG.severe(msg);
    }

    public static void ERRORLOG(String where, String msg) {
        LOG.severe(where + ": " + msg);
    }

    public static void defaultCatch(Throwable t) {
        LOG.log(Level.SEVERE, "Unexpected exception", t);
    }

    /** The throwable with its stack trace */
    public static String throwable2String(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /** The throwable's class and message */
    public static String toString(Throwable t) {
        return t.toString();
    }

    /** A number that no earlier call in this process gave */
    public static int getCounter() {
        return COUNTER.incrementAndGet();
    }

    /** The value with leading zeros up to the given number of digits, e.g. 7 and 3 give "007" */
    public static String getIntWithZeros(int value, int digits) {
        return String.format("%0" + digits + "d", value);
    }

    public static boolean removeDirectoryRecursively(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
                    removeDirectoryRecursively(f.getPath());
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete();
    }

    public static void renameTo(File from, File to) throws IOException {
        renameTo(from, to, true);
    }

    /**
     * Moves a file, replacing the target when overwrite is set; otherwise an existing target is an
     * error.
     */
    public static void renameTo(File from, File to, boolean overwrite) throws IOException {
        if (overwrite) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.move(from.toPath(), to.toPath());
        }
    }

    /**
     * Runs a command with the given environment (null: this process's) and gives its standard
     * output, or null when it cannot be run.
     */
    public static String runCommand(String[] cmd, String[] envp) {
        try {
            Process p = Runtime.getRuntime().exec(cmd, envp);
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            p.waitFor();
            return out.toString();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
