/*
 * Takes a named lock in two stages under one deadline. First it claims the name in the
 * process-wide HELD set, waiting with wait/notifyAll. Then it polls for an OS file lock on
 * TMP/<name>.lock every POLL_MS. release undoes both stages and wakes waiting threads. unlock
 * calls release only when the name is held, so calling it after a failed lock does nothing.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Set;

/**
 * A named lock, exclusive between the threads of this process and between processes: a thread
 * holds the name in this process, and the process holds a file lock on TMP/<name>.lock.
 */
public class Lock {
    private static final Set<String> HELD = new HashSet<String>();
    private static final long POLL_MS = 50;

    private final String name;
    private final String owner;
    private FileChannel channel = null;
    private boolean held = false;

    public Lock(String name, String owner) {
        this.name = name;
        this.owner = owner;
    }

    /**
     * Waits up to timeoutMs for the lock.
     * @return true when it is held
     */
    public boolean lock(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            synchronized (HELD) {
                // A loop rather than a single wait, because after notifyAll another thread may
                // take the name first, or the wait may end early.
                while (HELD.contains(name)) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return timedOut();
                    }
                    HELD.wait(left);
                }
                HELD.add(name);
                held = true;
            }
            channel = new RandomAccessFile(IMEnvBase.getEnv("TMP") + "/" + name + ".lock", "rw").getChannel();
            // HELD lets only one thread of this process reach here for a given name. tryLock
            // returns null only while another process holds the file lock. Example: timeoutMs
            // 60000 with 59000 spent waiting in-process leaves 1000 ms of polling.
            while (null == channel.tryLock()) {
                if (System.currentTimeMillis() >= deadline) {
                    // Closing the channel and dropping the name from HELD lets other threads of
                    // this process try again.
                    release();
                    return timedOut();
                }
                Thread.sleep(POLL_MS);
            }
            return true;
        } catch (IOException | InterruptedException e) {
            Helper.ERRORLOG("Lock", "Locking " + name + " for " + owner + " failed: " + Helper.toString(e));
            release();
            return false;
        }
    }

    private boolean timedOut() {
        Helper.ERRORLOG("Lock", "Lock " + name + " is held by another owner than " + owner);
        return false;
    }

    public void unlock() {
        if (held) {
            release();
        }
    }

    private void release() {
        try {
            if (channel != null) {
                channel.close();    // releases the file lock too
            }
        } catch (IOException e) {
            Helper.defaultCatch(e);
        }
        channel = null;
        if (held) {
            held = false;
            synchronized (HELD) {
                HELD.remove(name);
                HELD.notifyAll();
            }
        }
    }
}
