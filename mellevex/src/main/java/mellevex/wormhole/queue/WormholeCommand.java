/*
 * Queues calls to Replica devices as rows of the Whqueue table and delivers them later. queueFor
 * stores the device id, the Command constant's name and the subclass's JSON parameters. main loads
 * the devices from Dcreplica and reads the whole queue in ID order. For each row it builds the
 * command through its constant's class with a constructor taking no arguments, restores the
 * parameters with jsonToParams and calls run. A row is deleted only after run returns true; every
 * other outcome leaves it for a later run of main.
 */
package mellevex.wormhole.queue;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * A call to a Replica device that is queued in the Whqueue table and delivered later by the queue
 * worker (this class's main). The parameters are kept as JSON.
 */
public abstract class WormholeCommand {

    public enum Command {
        /**
         * Rows store name(), so main finds a queued row's constant again only while the constant
         * keeps that name; an unmatched name makes valueOf throw, and the row is kept.
         */
        REPOHANDLER_CALLBACK_OBJECT(RepohandlerCallbackCommand.class);

        /**
         * The subclass that main instantiates for rows naming this constant; it needs a
         * constructor without parameters.
         */
        final Class<? extends WormholeCommand> type;

        Command(Class<? extends WormholeCommand> type) {
            this.type = type;
        }
    }

    final Command command;

    WormholeCommand(Command command) {
        this.command = command;
    }

    abstract String paramsToJson();

    abstract boolean jsonToParams(String params);

    /**
     * Delivers the command to the device.
     * @return true when delivered
     */
    abstract boolean run(String workerId, ReplicaDevice rd) throws Exception;

    /**
     * Queues the command for the device.
     * @return true when stored
     */
    public boolean queueFor(String deviceId) {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                "INSERT INTO Whqueue (DEVICE, COMMAND, PARAMS) VALUES (?, ?, ?)")) {
            st.setString(1, deviceId);
            st.setString(2, command.name());
            st.setString(3, paramsToJson());
            // True only when exactly one row was inserted; an SQLException is logged and gives
            // false, so nothing is queued.
            return st.executeUpdate() == 1;
        } catch (SQLException e) {
            Helper.ERRORLOG("WormholeCommand", "Queueing " + command + " for " + deviceId + " failed: " + Helper.toString(e));
            return false;
        }
    }

    /**
     * The queue worker: runs each queued command once, removes it when delivered, and keeps and
     * logs it when not.
     */
    public static void main(String[] args) throws Exception {
        // Built from this process's pid and handed to every run call of this pass.
        String workerId = "worker." + ProcessHandle.current().pid();
        // Device id to device, so each row's DEVICE column can be matched without another query.
        Map<String, ReplicaDevice> devices = new HashMap<String, ReplicaDevice>();
        for (ReplicaDevice rd : ReplicaDeviceList.get().getReplicaDevices()) {
            devices.put(rd.getId(), rd);
        }
        int delivered = 0;
        int kept = 0;
        try (Statement st = IMEnv.getDB().createStatement();
             ResultSet rs = st.executeQuery("SELECT ID, DEVICE, COMMAND, PARAMS FROM Whqueue ORDER BY ID")) {
            while (rs.next()) {
                long id = rs.getLong(1);
                String device = rs.getString(2);
                try {
                    ReplicaDevice rd = devices.get(device);
                    // A row whose device is no longer in Dcreplica is kept and logged like any
                    // other failure.
                    if (rd == null) {
                        throw new Exception("unknown device " + device);
                    }
                    WormholeCommand cmd = Command.valueOf(rs.getString(3)).type.getDeclaredConstructor().newInstance();
                    if (!cmd.jsonToParams(rs.getString(4))) {
                        throw new Exception("invalid parameters " + rs.getString(4));
                    }
                    if (!cmd.run(workerId, rd)) {
                        throw new Exception("not delivered");
                    }
                    // The delete comes after a successful run; if it throws, the row counts as
                    // kept and stays in the queue.
                    try (PreparedStatement del = IMEnv.getDB().prepareStatement("DELETE FROM Whqueue WHERE ID=?")) {
                        del.setLong(1, id);
                        del.executeUpdate();
                    }
                    delivered++;
                } catch (Exception e) {
                    Helper.ERRORLOG("WormholeCommand", "Queued command " + id + " for " + device + " kept: " + e.getMessage());
                    kept++;
                }
            }
        }
        System.out.println(delivered + " delivered, " + kept + " kept");
    }
}
