package mellevex.imsession;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Configuration files and the database of a run. Config files are key=value files; a missing file
 * or key gives the default.
 */
public class IMEnv extends IMEnvBase {
    public static final String ENV_CONF = getEnv("CONF");
    public static final String SELF_REC = ENV_CONF + "/self.rec";

    private static Connection db = null;

    public static String getConfigProperty(String file, String key) {
        return getConfigProperty(file, key, null);
    }

    public static String getConfigProperty(String file, String key, String def) {
        Properties props = new Properties();
        try (Reader in = new FileReader(file)) {
            props.load(in);
        } catch (IOException e) {
            return def;
        }
        return props.getProperty(key, def);
    }

    /**
     * The one connection of this process to the database named by DB_URL, opened on first use.
     */
    public static synchronized Connection getDB() throws SQLException {
        if (db == null || db.isClosed()) {
            db = DriverManager.getConnection(getEnv("DB_URL"));
        }
        return db;
    }
}
