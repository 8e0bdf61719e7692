package mellevex.layout.datasource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One table row of a layout entry, its columns in the table's order, with the child rows of the
 * layout's child tables.
 */
public class DBLDSRecord {
    final Map<String, String> values = new LinkedHashMap<String, String>();
    final Map<String, List<DBLDSRecord>> children = new HashMap<String, List<DBLDSRecord>>();

    public Set<String> getColidSet() {
        return values.keySet();
    }

    public String getCurrentValue(String colid, String def) {
        String value = values.get(colid);
        return value == null ? def : value;
    }

    /** The child rows from the given table, or null when the layout has no such child table */
    public List<DBLDSRecord> getChildList(String table) {
        return children.get(table);
    }
}
