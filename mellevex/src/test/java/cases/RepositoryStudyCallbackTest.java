/*
 * Tests the repository callback script, run in a new JVM through the task runner, together with
 * the WormholeCommand queue worker, run in this JVM. setUp empties the database and starts
 * replicas r1 and r2, entered in Dcreplica. It adds study s1 and imports it into each replica;
 * tearDown stops both. The callback should queue one REPOHANDLER_CALLBACK_OBJECT row per replica.
 * main should deliver and delete those rows, keeping the row of a replica it cannot reach.
 */
package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import mellevex.TestSupport;
import mellevex.TestSupport.Result;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.wormhole.client.ImportStudiesClient;
import mellevex.wormhole.queue.WormholeCommand;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;

import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import replica.ReplicaStandIn;

/** The callback script through the task runner, and the queue worker */
public class RepositoryStudyCallbackTest {
    private static final String DATA = IMEnvBase.getEnv("REPOSITORY_DICOM_DATA");
    private ReplicaStandIn r1;
    private ReplicaStandIn r2;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        // Second argument 0: no busy answers.
        r1 = TestSupport.replica("r1", 0);
        r2 = TestSupport.replica("r2", 0);
        TestSupport.study("s1", "20240101", 0, null);
        // Each replica holds s1 before the callback, and the assertions later read it through
        // getStudies.
        for (ReplicaDevice rd : ReplicaDeviceList.get().getReplicaDevices()) {
            new ImportStudiesClient(null, rd, Arrays.asList("s1")).call();
        }
    }

    @After
    public void tearDown() {
        r1.stop();
        r2.stop();
    }

    private static Result callback(String... args) throws Exception {
        // IMScript as main class, the script class, then the caller's arguments; runJava puts the
        // java command and class path in front.
        String[] command = new String[args.length + 2];
        command[0] = "mellevex.taskd.IMScript";
        command[1] = "cases.RepositoryStudyCallback";
        System.arraycopy(args, 0, command, 2, args.length);
        return TestSupport.runJava(command);
    }

    private static String queued() throws Exception {
        StringBuilder rows = new StringBuilder();
        // Ordering by DEVICE puts r1's row before r2's, which the pattern in the first test
        // depends on.
        try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery(
                "SELECT DEVICE, COMMAND, PARAMS FROM Whqueue ORDER BY DEVICE")) {
            while (rs.next()) {
                rows.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append('\n');
            }
        }
        return rows.toString();
    }

    @Test
    public void queuesForEveryReplicaAndTheWorkerDelivers() throws Exception {
        // The target lies in area m2 of the DICOM repository and -d is true; the checks below
        // expect these back as mount m2 and dirty on both replicas.
        Result r = callback("-r", "s1", "-t", DATA + "/m2/s1", "-p", DATA, "-d", "true");
        assertEquals(r.out, 0, r.code);
        String rows = queued();
        // Exactly two rows: r1's JSON must carry "mount":"m2", while r2's row is only checked for
        // its command.
        assertTrue(rows, rows.matches("r1 REPOHANDLER_CALLBACK_OBJECT \\{.*\"mount\":\"m2\".*\\}\nr2 REPOHANDLER_CALLBACK_OBJECT .*\n"));
        WormholeCommand.main(new String[0]);
        for (ReplicaStandIn replica : new ReplicaStandIn[] { r1, r2 }) {
            assertEquals("m2", replica.getStudies().get("s1").mount);
            assertTrue(replica.getStudies().get("s1").dirty);
        }
        // An empty queue means both rows were deleted after delivery.
        assertEquals("", queued());
    }

    @Test
    public void unreachableReplicaKeepsItsCommand() throws Exception {
        // Queueing does not contact the device, so r2 still gets a row, and only its delivery
        // fails.
        r2.stop();
        assertEquals(0, callback("-r", "s1", "-t", DATA + "/m2/s1", "-p", DATA, "-d", "false").code);
        WormholeCommand.main(new String[0]);
        assertEquals("m2", r1.getStudies().get("s1").mount);
        assertTrue(queued(), queued().startsWith("r2 "));
        // TestSupport.replica replaces r2's Dcreplica row with the new port, and tearDown gets a
        // running replica to stop.
        r2 = TestSupport.replica("r2", 0);
    }

    @Test
    public void queuesNothingOutsideTheDicomRepositoryOrOnAReplica() throws Exception {
        String cache = IMEnvBase.getEnv("REPOSITORY_CACHE");
        // A target under the cache folder, outside the DICOM repository, queues nothing.
        assertEquals(0, callback("-r", "s1", "-t", cache + "/s1", "-p", cache, "-d", "false").code);
        // The second callback runs with Origin=no in SELF_REC; the finally block writes Origin=yes
        // back so later tests see it.
        try (FileWriter w = new FileWriter(IMEnv.SELF_REC)) {
            w.write("Origin=no\n");
        }
        try {
            assertEquals(0, callback("-r", "s1", "-t", DATA + "/m2/s1", "-p", DATA, "-d", "false").code);
        } finally {
            try (FileWriter w = new FileWriter(IMEnv.SELF_REC)) {
                w.write("Origin=yes\n");
            }
        }
        assertEquals("", queued());
        // -x without a target must end with a nonzero exit code.
        assertNotEquals(0, callback("-r", "s1", "-x").code);
    }
}
