package mellevex.imsession;

/**
 * The environment of a run: every setting named here comes from the process environment.
 */
public class IMEnvBase {

    public static String getEnv(String name) {
        return System.getenv(name);
    }
}
