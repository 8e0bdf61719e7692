package mellevex.wormhole.client;

import com.calretro.iface.wormhole.StoreDicomObjectRequest;
import com.calretro.iface.wormhole.StoreDicomObjectResponse;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.imsession.IMEnvBase;
import mellevex.repohandler.ResourceLocationResult;
import mellevex.repohandler.ResourceStatus;
import mellevex.util.RepositoryHandler;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

/**
 * The wormhole storeDicomObject client - handles the provisioning of data
 * to the local system
 */
public class StoreDicomObjectClient extends WormholeClient<StoreDicomObjectRequest, StoreDicomObjectResponse> {
    String study;
    String object;
    
    /** Constructor */
    public StoreDicomObjectClient(String sessionId, ReplicaDevice replicaDevice, String studyUid, String objectUid){
        super(sessionId, replicaDevice);
        this.study = studyUid;
        this.object = objectUid;
    }

    /**
     * Create a StoreDicomObjectRequest.
     * @return The new request, or <CODE>null</CODE> if the study's repository location is unknown.
     */
    @Override
    StoreDicomObjectRequest createRequest() throws WormholeException {
        StoreDicomObjectRequest request = new StoreDicomObjectRequest();

        // Get Repository location - mountpoint and status
        try {
            RepositoryHandler rh = new RepositoryHandler(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"));
            ResourceLocationResult res = rh.getLocationWithStat(study);
            
            // A study without a location gives null instead of an exception. The caller must check
            // for null before sending.
            if (null == res)
                return null;
            
            // Repository location (mountpoint)
            if (null == res.m_location)
                return null;
            else {
                request.setRepoMount(rh.getMountFromPath(res.m_location));
            }
            
            // Repository status - is the study dirty
            request.setRepoDirty((res.m_status & ResourceStatus.DIRTY.getValue()) == ResourceStatus.DIRTY.getValue());
        } catch (Throwable t) {
            // very likely the study could not be located
            throw new WormholeException(String.format("Study '%s' could not be located in the DICOM repository", study));
        }

        // Study and object are set only after the location lookup succeeded. Every non-null
        // request therefore carries a mount and a dirty flag.
        request.setStudy(this.study);
        request.setObject(this.object);

        return request;
    }

    /**
     * Send the given StoreDicomObjectRequest over the given port.
     *
     * @param port The port.
     * @param request The request to send.
     * @return The StoreDicomObjectResponse received over the given port.
     */
    StoreDicomObjectResponse send(WormholePortType port, StoreDicomObjectRequest request) {
        return port.storeDicomObject(request);
    }
}
