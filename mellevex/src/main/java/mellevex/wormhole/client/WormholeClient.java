package mellevex.wormhole.client;

import com.calretro.iface.wormhole.RequestBase;
import com.calretro.iface.wormhole.ResponseBase;
import com.calretro.iface.wormhole.WormholePortType;

import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

/**
 * Base of the wormhole clients: builds one request, sends it to a Replica device and gives its
 * response.
 */
public abstract class WormholeClient<Q extends RequestBase, R extends ResponseBase> {
    /** The service that a Replica publishes its WormholePortType under */
    public static final QName SERVICE = new QName("http://iface.calretro.com/wormhole/", "WormholeService");

    final String sessionId;
    final ReplicaDevice replicaDevice;

    WormholeClient(String sessionId, ReplicaDevice replicaDevice) {
        this.sessionId = sessionId;
        this.replicaDevice = replicaDevice;
    }

    abstract Q createRequest() throws WormholeException;

    abstract R send(WormholePortType port, Q request);

    /**
     * Builds the request and sends it. The request's transaction is the session id, or a new
     * unique id without one.
     *
     * @return the response, or <CODE>null</CODE> when no request was built and nothing was sent
     * @throws WormholeException when the request cannot be built or the call fails
     */
    public R call() throws WormholeException {
        Q request = createRequest();
        if (request == null) {
            return null;
        }
        request.setTransaction(sessionId != null ? sessionId : UUID.randomUUID().toString());
        try {
            WormholePortType port = Service.create(new URL(replicaDevice.getUrl() + "?wsdl"), SERVICE)
                    .getPort(WormholePortType.class);
            return send(port, request);
        } catch (WebServiceException | IOException e) {
            throw new WormholeException("Calling Replica device " + replicaDevice.getId() + " at "
                    + replicaDevice.getUrl() + " failed: " + e, e);
        }
    }
}
