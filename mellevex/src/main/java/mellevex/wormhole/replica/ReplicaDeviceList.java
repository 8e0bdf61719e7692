/*
 * Builds a snapshot of the Dcreplica table. Each get call runs one query and fills a new list with
 * a ReplicaDevice per row, in ID order. Nothing is cached, so table changes show only in a later
 * get.
 */
package mellevex.wormhole.replica;

import mellevex.imsession.IMEnv;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The Replica devices configured in the Dcreplica table.
 */
public class ReplicaDeviceList {
    /**
     * Filled only by get; getReplicaDevices returns this list itself rather than a copy.
     */
    private final List<ReplicaDevice> devices = new ArrayList<ReplicaDevice>();

    /**
     * Private, so every instance comes from get.
     */
    private ReplicaDeviceList() {
    }

    /** Reads the current list from the database */
    public static ReplicaDeviceList get() throws SQLException {
        ReplicaDeviceList list = new ReplicaDeviceList();
        try (Statement st = IMEnv.getDB().createStatement();
             ResultSet rs = st.executeQuery("SELECT ID, URL FROM Dcreplica ORDER BY ID")) {
            while (rs.next()) {
                list.devices.add(new ReplicaDevice(rs.getString(1), rs.getString(2)));
            }
        }
        return list;
    }

    public List<ReplicaDevice> getReplicaDevices() {
        return devices;
    }
}
