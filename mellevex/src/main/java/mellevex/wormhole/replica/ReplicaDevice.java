package mellevex.wormhole.replica;

/**
 * A Replica server: its device id and the address of its wormhole service.
 */
public class ReplicaDevice {
    private final String id;
    private final String url;

    public ReplicaDevice(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
