package mellevex.wormhole.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestSupport;
import mellevex.TestSupport.Result;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import replica.ReplicaStandIn;

/** The export tool as its launcher starts it */
public class ExportStudiesTest {
    private ReplicaStandIn replica;
    private DatagramSocket operLog;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        replica = TestSupport.replica("r1", 0);
        operLog = new DatagramSocket(514, InetAddress.getLoopbackAddress());
        // operLogLines stops reading once no datagram has arrived for 500 ms.
        operLog.setSoTimeout(500);
    }

    @After
    public void tearDown() {
        replica.stop();
        operLog.close();
    }

    private static Result export(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("bin/exportstudies"));
        command.addAll(Arrays.asList(args));
        return TestSupport.run(command.toArray(new String[0]));
    }

    /**
     * Each datagram becomes one string. Reusing the buffer works because each packet is copied
     * into a String before the next receive; bytes past 2048 would be cut off.
     */
    private List<String> operLogLines() throws Exception {
        List<String> lines = new ArrayList<String>();
        byte[] buf = new byte[2048];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                operLog.receive(p);
                lines.add(new String(p.getData(), 0, p.getLength()));
            }
        } catch (SocketTimeoutException e) {
            return lines;
        }
    }

    /**
     * Session files are named export.<id>.info, and the filter keeps those of r1.
     */
    private static File[] sessionFiles() {
        return new File(IMEnvBase.getEnv("WORMHOLE_VAR")).listFiles((d, n) -> n.startsWith("export.r1."));
    }

    @Test
    public void helpAndRefusals() throws Exception {
        assertTrue(export("-h").out.contains("Start new export"));
        assertEquals(0, export().code);
        // Rows come in pairs: the arguments, then the message expected. Every pair must exit with
        // code 1. The last pair hits GetOpt's missing-argument error, which is reported by its
        // number.
        String[][] refused = {
            { "-c", "-d" }, { "Conflicting options" },
            { "-r", "r1", "-b", "0", "-c", "s" }, { "Invalid batch size: '0'" },
            { "-r", "r1", "-w", "1d", "-c", "s" }, { "Invalid wait time: '1d'" },
            { "-r", "nope", "-c", "s" }, { "Replica device nope was not found" },
            { "-r", "r1", "-c" }, { "No studies provided" },
            { "-r", "r1", "-b" }, { "Error processing command line options: 1" },
        };
        for (int i = 0; i < refused.length; i += 2) {
            Result r = export(refused[i]);
            assertEquals(r.out, 1, r.code);
            assertTrue(r.out, r.out.contains(refused[i + 1][0]));
        }
        // An existing info file for r1 counts as an active session and blocks a new export.
        new File(IMEnvBase.getEnv("WORMHOLE_VAR"), "export.r1.1.2.info").createNewFile();
        assertTrue(export("-r", "r1", "-w", "1h", "-c", "s").out.contains("already an active export session"));
    }

    @Test
    public void exportsStudiesFromTheCommandLine() throws Exception {
        TestSupport.study("s1", "20240101", 0, null);
        TestSupport.study("s2", "20240102", 0, null);
        Result r = export("-r", "r1", "-c", "s1", "s2", "nowhere");
        assertEquals(r.out, 0, r.code);
        ReplicaStandIn.StudyState s1 = replica.getStudies().get("s1");
        assertEquals("m1", s1.mount);
        assertFalse(s1.dirty);
        assertEquals(1, s1.objectRecords);
        assertEquals(1, s1.reportRecords);
        assertEquals(Arrays.asList("s1", "s2"), new ArrayList<String>(replica.getStudies().keySet()));
        String log = operLogLines().toString();
        assertTrue(log, log.contains("STUDY=s1; PATIENTNAME=Doe^s1; PATIENTID=P-s1; ACCESSIONNUMBER=A-s1; USER=system; HOST=r1; MESSAGE=exported to r1"));
        assertTrue(log, log.contains("STUDY=nowhere; USER=system; HOST=r1; MESSAGE=export to r1 failed at local (origin) server"));
        // A finished run leaves no session file behind.
        assertEquals(0, sessionFiles().length);
    }

    @Test
    public void exportsFromTheDatabaseNewestFirst() throws Exception {
        TestSupport.study("old", "20200101", 0, null);
        TestSupport.study("mid", "20210101", 0, null);
        TestSupport.study("new", "20240101", 0, null);
        TestSupport.study("deleted", "20230101", 1, null);
        TestSupport.study("filed", "20220101", 0, "teaching");
        assertEquals(0, export("-r", "r1", "-d", "-b", "2").code);
        // Studies flagged deleted (1) or filed are skipped, and the rest arrive newest date first.
        assertEquals(Arrays.asList("new", "mid", "old"), new ArrayList<String>(replica.getStudies().keySet()));
        assertEquals(0, export("-r", "r1", "-n", "-q", "STUDYDATE > '20211231'").code);
        // With -n the query reaches deleted (20230101) and filed (20220101). new (20240101)
        // matches too, but it is already held and keeps its place, so only the two are appended.
        assertEquals(Arrays.asList("new", "mid", "old", "deleted", "filed"),
                new ArrayList<String>(replica.getStudies().keySet()));
    }

    @Test
    public void stoppedSessionIsListedAndResumedWhileTheReplicaIsBusy() throws Exception {
        replica.stop();
        // 1000 busy answers keep the first run retrying every 100 ms, so it can be killed
        // mid-session.
        replica = TestSupport.replica("r1", 1000);
        TestSupport.study("f2", "20240101", 0, null);
        TestSupport.study("f3", "20240101", 0, null);
        File list = new File(IMEnvBase.getEnv("TMP"), "studies.txt");
        try (FileWriter w = new FileWriter(list)) {
            w.write("missing\n\nf2\nf3\n");
        }
        Process running = TestSupport.start("bin/exportstudies", "-r", "r1", "-f", list.getPath(), "-b", "1", "-w", "100ms");
        // Polls until the info file appears, then kills the run, leaving a stopped session.
        while (sessionFiles().length == 0) {
            Thread.sleep(100);
        }
        running.destroy();
        running.waitFor();
        // For export.r1.1.2.info the id is r1.1.2.
        String id = sessionFiles()[0].getName().replaceAll("^export\\.(.*)\\.info$", "$1");

        Result listed = export("-L", "-r", "r1");
        assertTrue(listed.out, listed.out.matches("(?s).*Study list file\\s*:\\s*" + list.getPath() + ".*"
                + "Latest line in file\\s*:\\s*1\\s.*Latest study UID\\s*:\\s*missing.*-C " + id + ".*"));

        replica.stop();
        // Two busy answers this time, so the resumed run gets through after retrying, and only f2
        // and f3 arrive.
        replica = TestSupport.replica("r1", 2);
        Result resumed = export("-C", id, "-w", "100ms");
        assertEquals(resumed.out, 0, resumed.code);
        assertEquals(Arrays.asList("f2", "f3"), new ArrayList<String>(replica.getStudies().keySet()));
        assertEquals(0, sessionFiles().length);
    }
}
