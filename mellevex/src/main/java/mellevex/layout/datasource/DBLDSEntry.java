package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The rows that a layout gathers for one key: the root row and the rows of each child table with
 * the same key.
 */
public class DBLDSEntry {
    private final DBLDSRecord root;

    private DBLDSEntry(DBLDSRecord root) {
        this.root = root;
    }

    /**
     * @param keys the values of the layout's key columns, in their order
     * @throws Exception when the layout is unknown or no root row has the keys
     */
    public static DBLDSEntry createEntryFromDB(String layoutName, List<String> keys) throws Exception {
        Properties layout = DBLayoutFactory.getLayout(layoutName);
        String[] keyColumns = layout.getProperty("key").split(",");
        String rootTable = layout.getProperty("root");
        List<DBLDSRecord> rows = read(rootTable, keyColumns, keys);
        if (rows.isEmpty()) {
            throw new Exception("No " + rootTable + " row for " + keys);
        }
        DBLDSRecord root = rows.get(0);
        for (String child : layout.getProperty("children", "").split(",")) {
            if (!child.isEmpty()) {
                root.children.put(child, read(child, keyColumns, keys));
            }
        }
        return new DBLDSEntry(root);
    }

    private static List<DBLDSRecord> read(String table, String[] keyColumns, List<String> keys) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE 1=1");
        for (String column : keyColumns) {
            sql.append(" AND ").append(column).append("=?");
        }
        List<DBLDSRecord> rows = new ArrayList<DBLDSRecord>();
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql.toString())) {
            for (int i = 0; i < keyColumns.length; i++) {
                st.setString(i + 1, keys.get(i));
            }
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    DBLDSRecord row = new DBLDSRecord();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.values.put(md.getColumnLabel(c), rs.getString(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public DBLDSRecord getRootRecord() {
        return root;
    }
}
