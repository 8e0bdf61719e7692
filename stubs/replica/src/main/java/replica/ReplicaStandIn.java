// Stand-in for a Replica server: publishes WormholePortType on a localhost port with JAX-WS, keeps
// the studies and objects it is sent in memory and answers from them. It can answer "busy" to the
// first imports to let a caller try its retry path.
package replica;

import com.calretro.iface.wormhole.CleanupObjectRequest;
import com.calretro.iface.wormhole.CleanupObjectResponse;
import com.calretro.iface.wormhole.CleanupStudyRequest;
import com.calretro.iface.wormhole.CleanupStudyResponse;
import com.calretro.iface.wormhole.DeleteStudyRequest;
import com.calretro.iface.wormhole.DeleteStudyResponse;
import com.calretro.iface.wormhole.ImportStudiesRequest;
import com.calretro.iface.wormhole.ImportStudiesResponse;
import com.calretro.iface.wormhole.RepohandlerCallbackRequest;
import com.calretro.iface.wormhole.RepohandlerCallbackResponse;
import com.calretro.iface.wormhole.StoreDicomObjectRequest;
import com.calretro.iface.wormhole.StoreDicomObjectResponse;
import com.calretro.iface.wormhole.TransactionTestRequest;
import com.calretro.iface.wormhole.TransactionTestResponse;
import com.calretro.iface.wormhole.ValidateRequest;
import com.calretro.iface.wormhole.ValidateResponse;
import com.calretro.iface.wormhole.WormholePortType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(serviceName = "WormholeService", portName = "WormholePort",
        targetNamespace = "http://iface.calretro.com/wormhole/",
        endpointInterface = "com.calretro.iface.wormhole.WormholePortType")
public class ReplicaStandIn implements WormholePortType {

    /** What the Replica holds of one imported study. */
    public static class StudyState {
        public final String uid;
        public volatile String mount;
        public volatile boolean dirty;
        public final int objectRecords;
        public final int reportRecords;
        /** Uids of the objects stored for the study, in arrival order. */
        public final List<String> objects = new CopyOnWriteArrayList<String>();

        StudyState(String uid, String mount, boolean dirty, int objectRecords, int reportRecords) {
            this.uid = uid;
            this.mount = mount;
            this.dirty = dirty;
            this.objectRecords = objectRecords;
            this.reportRecords = reportRecords;
        }
    }

    private final Map<String, StudyState> studies = Collections.synchronizedMap(new LinkedHashMap<String, StudyState>());
    private final String url;
    private int busyAnswers;
    private Endpoint endpoint;

    private ReplicaStandIn(String url, int busyAnswers) {
        this.url = url;
        this.busyAnswers = busyAnswers;
    }

    /**
     * Publishes a new stand-in at http://localhost:port/wormhole. Its first busyAnswers imports
     * are answered "BUSY" with load status "HIGH".
     */
    public static ReplicaStandIn start(int port, int busyAnswers) {
        ReplicaStandIn replica = new ReplicaStandIn("http://localhost:" + port + "/wormhole", busyAnswers);
        replica.endpoint = Endpoint.publish(replica.url, replica);
        return replica;
    }

    public String getUrl() {
        return url;
    }

    public void stop() {
        endpoint.stop();
    }

    /** The studies imported so far, by uid, in arrival order. */
    public Map<String, StudyState> getStudies() {
        return studies;
    }

    private static void log(String operation, String transaction, String what) {
        System.out.println("replica: " + operation + " [" + transaction + "] " + what);
    }

    @Override
    public synchronized ImportStudiesResponse importStudies(ImportStudiesRequest parameter) {
        ImportStudiesResponse response = new ImportStudiesResponse();
        if (busyAnswers > 0) {
            busyAnswers--;
            response.setResult("BUSY");
            response.setLoadStatus("HIGH");
            log("ImportStudies", parameter.getTransaction(), "busy, " + busyAnswers + " busy answers left");
            return response;
        }
        for (ImportStudiesRequest.Study s : parameter.getStudy()) {
            studies.put(s.getUid(), new StudyState(s.getUid(), s.getRepoMount(), s.isRepoDirty(),
                    s.getObjectRecord().size(), s.getReportRecord().size()));
            ImportStudiesResponse.ImportResult result = new ImportStudiesResponse.ImportResult();
            result.setUid(s.getUid());
            result.setImportStatus(s.getStudyRecord() != null && s.getRepoMount() != null);
            response.getImportResult().add(result);
            log("ImportStudies", parameter.getTransaction(), "study " + s.getUid() + " mount "
                    + s.getRepoMount() + " dirty " + s.isRepoDirty() + ", " + s.getObjectRecord().size()
                    + " objects, " + s.getReportRecord().size() + " reports, imported " + result.isImportStatus());
        }
        response.setResult("OK");
        return response;
    }

    @Override
    public synchronized RepohandlerCallbackResponse repohandlerCallback(RepohandlerCallbackRequest parameter) {
        RepohandlerCallbackResponse response = new RepohandlerCallbackResponse();
        StudyState state = studies.get(parameter.getStudy());
        if (state == null) {
            response.setResult("ERROR");
            response.getErrorMessage().add("Unknown study " + parameter.getStudy());
            log("RepohandlerCallback", parameter.getTransaction(), "unknown study " + parameter.getStudy());
            return response;
        }
        // A callback without a mount keeps the study's mount.
        if (parameter.getRepoMount() != null) {
            state.mount = parameter.getRepoMount();
        }
        state.dirty = parameter.isRepoDirty();
        response.setResult("OK");
        log("RepohandlerCallback", parameter.getTransaction(), "study " + state.uid + " mount " + state.mount
                + " dirty " + state.dirty);
        return response;
    }

    @Override
    public synchronized StoreDicomObjectResponse storeDicomObject(StoreDicomObjectRequest parameter) {
        StoreDicomObjectResponse response = new StoreDicomObjectResponse();
        StudyState state = studies.get(parameter.getStudy());
        if (state == null) {
            response.setResult("ERROR");
            response.getErrorMessage().add("Unknown study " + parameter.getStudy());
            log("StoreDicomObject", parameter.getTransaction(), "unknown study " + parameter.getStudy());
            return response;
        }
        state.objects.add(parameter.getObject());
        response.setResult("OK");
        log("StoreDicomObject", parameter.getTransaction(), "study " + state.uid + " stored object "
                + parameter.getObject());
        return response;
    }

    @Override
    public ValidateResponse validate(ValidateRequest parameter) {
        log("Validate", parameter.getTransaction(), "ok");
        return ok(new ValidateResponse());
    }

    @Override
    public TransactionTestResponse transactionTest(TransactionTestRequest parameter) {
        log("TransactionTest", parameter.getTransaction(), "ok");
        return ok(new TransactionTestResponse());
    }

    @Override
    public DeleteStudyResponse deleteStudy(DeleteStudyRequest parameter) {
        log("DeleteStudy", parameter.getTransaction(), "ok, nothing done");
        return ok(new DeleteStudyResponse());
    }

    @Override
    public CleanupObjectResponse cleanupObject(CleanupObjectRequest parameter) {
        log("CleanupObject", parameter.getTransaction(), "ok, nothing done");
        return ok(new CleanupObjectResponse());
    }

    @Override
    public CleanupStudyResponse cleanupStudy(CleanupStudyRequest parameter) {
        log("CleanupStudy", parameter.getTransaction(), "ok, nothing done");
        return ok(new CleanupStudyResponse());
    }

    private static <R extends com.calretro.iface.wormhole.ResponseBase> R ok(R response) {
        response.setResult("OK");
        return response;
    }

    /** Usage: ReplicaStandIn &lt;port&gt; [&lt;busy answers count&gt;] */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: ReplicaStandIn <port> [<busy answers count>]");
            System.exit(2);
        }
        int busy = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        ReplicaStandIn replica = start(Integer.parseInt(args[0]), busy);
        System.out.println("Replica stand-in listening at " + replica.getUrl());
        Thread.currentThread().join();
    }
}
