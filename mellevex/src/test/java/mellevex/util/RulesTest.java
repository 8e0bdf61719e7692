/*
 * Unit tests of GetOpt, Cache, Lock and IMEnv config lookup, each building its own objects. Only
 * the lock test calls TestSupport.prepare first, and the config test writes and then deletes a
 * file under IMEnv.ENV_CONF.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.TestSupport;
import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** The rules that the jobs rest on: option parsing, the cache, the lock and config defaults */
public class RulesTest {

    /**
     * Drains getNextOption until it returns null. Each option is written as its letter, plus
     * "=argument" when getArgument is set, then a space, so a whole parse compares as one string.
     * getArgument is read right after each option, so it is that option's argument.
     */
    private static String options(GetOpt opt) {
        StringBuilder seen = new StringBuilder();
        for (String o; null != (o = opt.getNextOption()); ) {
            seen.append(o).append(opt.getArgument() == null ? "" : "=" + opt.getArgument()).append(' ');
        }
        return seen.toString();
    }

    @Test
    public void getOptParsesTheExportOptions() {
        // Expected trace: -cF gives c and F, -b5 gives b with its attached 5, and -r takes the
        // next word r1. The -x option is not in the spec, yet it still comes back as x with error
        // 0. Since 1.2 is the first plain word, the -q and 3.4 after it come back as parameters
        // rather than as option q.
        GetOpt opt = new GetOpt(new String[] { "-cF", "-b5", "-r", "r1", "-x", "1.2", "-q", "3.4" },
                "Ab:C:cdFf:hLnq:r:w:");
        assertEquals("c F b=5 r=r1 x ", options(opt));
        assertEquals(0, opt.getError());
        assertEquals("1.2", opt.getNextParameter());
        assertEquals("-q", opt.getNextParameter());
        assertEquals("3.4", opt.getNextParameter());
        assertNull(opt.getNextParameter());

        // "--" ends option parsing, so the -h after it is a parameter.
        opt = new GetOpt(new String[] { "-d", "--", "-h", "-b" }, "b:dh");
        assertEquals("d ", options(opt));
        assertEquals("-h", opt.getNextParameter());

        // A trailing -b lacks the argument its colon demands, so parsing stops after d with error
        // 1.
        opt = new GetOpt(new String[] { "-d", "-b" }, "b:d");
        assertEquals("d ", options(opt));
        assertEquals(1, opt.getError());
    }

    @Test
    public void cacheExpiresAndEvictsTheOldest() throws Exception {
        // Capacity is 2, and the 200 acts as a lifetime shorter than the 300 ms sleep below.
        Cache<String, String> cache = new Cache<String, String>(2, 200);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        assertNull(cache.get("a"));
        assertEquals("2", cache.get("b"));
        cache.invalidate("b");
        assertNull(cache.get("b"));
        Thread.sleep(300);
        assertNull(cache.get("c"));
    }

    @Test
    public void lockExcludesOtherOwners() throws Exception {
        TestSupport.prepare();
        Lock first = new Lock("rules-test", "first");
        assertTrue(first.lock(1000));
        Lock second = new Lock("rules-test", "second");
        long start = System.currentTimeMillis();
        // Two owners share the name "rules-test". lock(300) waits the full 300 ms before giving up
        // while first holds it.
        assertFalse(second.lock(300));
        assertTrue(System.currentTimeMillis() - start >= 300);
        Thread releaser = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            first.unlock();
        });
        releaser.start();
        assertTrue(second.lock(5000));
        second.unlock();
    }

    @Test
    public void configGivesDefaultsForMissingFileOrKey() throws Exception {
        File cfg = new File(IMEnv.ENV_CONF, "rules-test.cfg");
        try (FileWriter w = new FileWriter(cfg)) {
            w.write("a=1\n");
        }
        assertEquals("1", IMEnv.getConfigProperty(cfg.getPath(), "a", "d"));
        assertEquals("d", IMEnv.getConfigProperty(cfg.getPath(), "b", "d"));
        assertEquals("d", IMEnv.getConfigProperty(cfg.getPath() + ".none", "a", "d"));
        assertNull(IMEnv.getConfigProperty(cfg.getPath(), "b"));
        cfg.delete();
    }
}
