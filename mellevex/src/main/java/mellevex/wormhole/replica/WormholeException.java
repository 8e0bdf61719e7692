package mellevex.wormhole.replica;

/**
 * A wormhole call to a Replica failed, or its request could not be built.
 */
public class WormholeException extends Exception {
    private static final long serialVersionUID = 1L;

    public WormholeException(String message) {
        super(message);
    }

    public WormholeException(String message, Throwable cause) {
        super(message, cause);
    }
}
