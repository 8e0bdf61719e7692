/*
 * Drives the client classes against a ReplicaStandIn. setUp creates studies s1 and s2 locally but
 * imports only s1, so s2 draws the Replica's error answers. Each test builds a client from a
 * transaction (null is allowed), the device and the call's arguments, then sends it with call().
 */
package mellevex.wormhole.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calretro.iface.wormhole.RepohandlerCallbackResponse;
import com.calretro.iface.wormhole.StoreDicomObjectResponse;

import mellevex.TestSupport;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;
import mellevex.wormhole.replica.WormholeException;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import replica.ReplicaStandIn;

/** Origin-to-Replica calls through the project's clients */
public class WormholeClientTest {
    private ReplicaStandIn replica;
    private ReplicaDevice device;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        replica = TestSupport.replica("r1", 0);
        device = ReplicaDeviceList.get().getReplicaDevices().get(0);
        TestSupport.study("s1", "20240101", 0, null);
        TestSupport.study("s2", "20240101", 0, null);
        new ImportStudiesClient(null, device, Arrays.asList("s1")).call();
    }

    @After
    public void tearDown() {
        replica.stop();
    }

    @Test
    public void storeDicomObject() throws Exception {
        StoreDicomObjectResponse ok = new StoreDicomObjectClient("t1", device, "s1", "s1.1").call();
        assertEquals("OK", ok.getResult());
        assertEquals(Arrays.asList("s1.1"), replica.getStudies().get("s1").objects);
        // s2 exists locally but not on the Replica, so the Replica's ERROR result and message come
        // back inside the response.
        StoreDicomObjectResponse unknown = new StoreDicomObjectClient("t1", device, "s2", "s2.1").call();
        assertEquals("ERROR", unknown.getResult());
        assertEquals(Arrays.asList("Unknown study s2"), unknown.getErrorMessage());
        // A study the local database never had gives null rather than an ERROR response.
        assertNull(new StoreDicomObjectClient("t1", device, "nowhere", "x").call());
    }

    @Test
    public void repohandlerCallback() throws Exception {
        RepohandlerCallbackResponse ok = new RepohandlerCallbackClient(null, device, "s1", "m2", true).call();
        assertEquals("OK", ok.getResult());
        // The callback replaces the stored mount and dirty flag.
        assertEquals("m2", replica.getStudies().get("s1").mount);
        assertTrue(replica.getStudies().get("s1").dirty);
        RepohandlerCallbackResponse unknown = new RepohandlerCallbackClient(null, device, "s2", "m2", true).call();
        assertEquals(Arrays.asList("Unknown study s2"), unknown.getErrorMessage());
    }

    @Test
    public void unreachableReplicaGivesWormholeException() {
        // With the endpoint stopped, the call must throw a WormholeException naming the device
        // instead of returning a response.
        replica.stop();
        try {
            new RepohandlerCallbackClient(null, device, "s1", "m2", true).call();
            fail();
        } catch (WormholeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Replica device r1"));
        }
    }
}
