package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.h2.tools.RunScript;

import replica.ReplicaStandIn;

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
        for (File f : new File(IMEnvBase.getEnv("WORMHOLE_VAR")).listFiles()) {
            f.delete();
        }
        File data = new File(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"));
        new File(data, "m1").mkdir();
        new File(data, "m2").mkdir();
        try (FileWriter w = new FileWriter(new File(data, "repository.cfg"))) {
            w.write("mountPoints=m1,m2\n");
        }
    }

    /** Runs an update with the given values */
    public static int sql(String sql, Object... values) throws Exception {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            return st.executeUpdate();
        }
    }

    /** Inserts a row; values in the table's column order */
    public static void insert(String table, Object... values) throws Exception {
        StringBuilder sql = new StringBuilder("INSERT INTO " + table + " VALUES (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql(sql.append(")").toString(), values);
    }

    /**
     * A study in the database, with one object and one report, and its folder in the first area of
     * the DICOM repository
     */
    public static void study(String uid, String date, int deleted, String folder) throws Exception {
        insert("Dcstudy", uid, date, "120000", "Doe^" + uid, "P-" + uid, "A-" + uid, deleted, folder);
        insert("Dcobject", uid, uid + ".1", "1.9", 1, 1, 512, 512, "1.2.840.10008.5.1.4.1.1.7", null, null, 0);
        insert("Dcreport", uid, "R1", "FINAL", "Dr. Who", "normal");
        RepositoryHandler.createDirectory(RepositoryHandler.DATA, uid, false);
    }

    /** A Replica stand-in on a free localhost port, entered in Dcreplica as the given device */
    public static ReplicaStandIn replica(String deviceId, int busyAnswers) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ReplicaStandIn replica = ReplicaStandIn.start(port, busyAnswers);
        sql("DELETE FROM Dcreplica WHERE ID=?", deviceId);
        insert("Dcreplica", deviceId, replica.getUrl());
        return replica;
    }

    /** The exit code and the output of a finished command */
    public static class Result {
        public final int code;
        public final String out;

        Result(int code, String out) {
            this.code = code;
            this.out = out;
        }
    }

    public static Process start(String... command) throws Exception {
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    public static Result run(String... command) throws Exception {
        Process p = start(command);
        String out = new String(p.getInputStream().readAllBytes());
        return new Result(p.waitFor(), out);
    }

    /** Runs a main class in a new JVM with this test's class path */
    public static Result runJava(String... classAndArgs) throws Exception {
        String[] command = new String[classAndArgs.length + 3];
        command[0] = ProcessHandle.current().info().command().get();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        System.arraycopy(classAndArgs, 0, command, 3, classAndArgs.length);
        return run(command);
    }
}
