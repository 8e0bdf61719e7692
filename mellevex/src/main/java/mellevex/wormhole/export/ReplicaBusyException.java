package mellevex.wormhole.export;

/**
 * Indicate that a replica is not available for processing.
 */
public class ReplicaBusyException extends Exception {
	
	/**
	 * Fixed version ID, because exceptions are serializable.
	 */
	private static final long serialVersionUID = 1L;
}
