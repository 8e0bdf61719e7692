package mellevex.wormhole.client;

import com.calretro.iface.wormhole.RepohandlerCallbackRequest;
import com.calretro.iface.wormhole.RepohandlerCallbackResponse;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.imsession.IMEnvBase;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

/**
 * The wormhole repohandlerCallback client - handles the provisioning of data
 * to the local system
 */
public class RepohandlerCallbackClient extends WormholeClient<RepohandlerCallbackRequest, RepohandlerCallbackResponse> {
    String study;
    String mount;
    boolean isDirty;
    
    /** Constructor */
    public RepohandlerCallbackClient(String sessionId, ReplicaDevice replicaDevice, String study, String mount, boolean isDirty){
        super(sessionId, replicaDevice);
        this.study = study;
        this.mount = mount;
        this.isDirty = isDirty;
    }

    /**
     * Create a RepohandlerCallbackRequest.
     * @return The new request, never <CODE>null</CODE>.
     */
    @Override
    RepohandlerCallbackRequest createRequest() throws WormholeException {
        RepohandlerCallbackRequest request = new RepohandlerCallbackRequest();

        // The request is always built; nothing here throws.
        request.setStudy(this.study);
        // The mount is optional and stays unset when none was given.
        if(this.mount != null) request.setRepoMount(this.mount);
        // The repository is read from the environment each time a request is built, not at
        // construction.
        request.setRepository(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"));
        request.setRepoDirty(isDirty);

        return request;
    }

    /**
     * Send the given RepohandlerCallbackRequest over the given port.
     *
     * @param port The port.
     * @param request The request to send.
     * @return The RepohandlerCallbackResponse received over the given port.
     */
    RepohandlerCallbackResponse send(WormholePortType port, RepohandlerCallbackRequest request) {
        return port.repohandlerCallback(request);
    }
}
