package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.h2.tools.RunScript;

/**
 * Prepares the run that the build's environment names: its folders, and the shipped schema in an
 * emptied database.
 */
public class TestSupport {

    public static void prepare() throws Exception {
        for (String name : new String[] { "REPOSITORY_DICOM_DATA", "REPOSITORY_CACHE", "REPOSITORY_PROCESSED",
                "WORMHOLE_VAR", "TMP" }) {
            new File(IMEnvBase.getEnv(name)).mkdirs();
        }
        Connection db = IMEnv.getDB();
        try (Reader schema = new FileReader(IMEnv.ENV_CONF + "/schema.sql")) {
            RunScript.execute(db, schema);
        }
        try (Statement st = db.createStatement()) {
            for (String table : new String[] { "Dcstudy", "Dcobject", "Dcreport", "Dcreplica", "Whqueue" }) {
                st.executeUpdate("DELETE FROM " + table);
            }
        }
    }

    /** Inserts a row; values in the table's column order */
    public static void insert(String table, Object... values) throws Exception {
        StringBuilder sql = new StringBuilder("INSERT INTO " + table + " VALUES (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql.append(")").toString())) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }
}
