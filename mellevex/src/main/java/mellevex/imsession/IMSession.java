package mellevex.imsession;

/**
 * The user a piece of work runs as, such as "@system".
 */
public class IMSession {
    final String user;

    public IMSession(String user) {
        this.user = user;
    }
}
