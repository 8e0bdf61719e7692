package mellevex.layout.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Database layouts: each names a root table, its key columns and its child tables, in the
 * classpath resource mellevex/layout/<name>.layout.
 */
public class DBLayoutFactory {
    public static final String objectTable = "Dcobject";
    public static final String reportTable = "Dcreport";

    static Properties getLayout(String name) throws IOException {
        Properties layout = new Properties();
        try (InputStream in = DBLayoutFactory.class.getResourceAsStream("/mellevex/layout/" + name + ".layout")) {
            if (in == null) {
                throw new IOException("Unknown layout " + name);
            }
            layout.load(in);
        }
        return layout;
    }
}
