/*
 * Lists study uids from Dcstudy in pages, using keyset pagination. Each fillNextBatch reads up to
 * batchSize rows, ordered descending by date, time and uid, after an optional cursor. It returns a
 * DBCursor for the last row read, from which a later call can continue. toInfo and fromInfo carry
 * the filter settings through ExportInfo, so a resumed session rebuilds the same query.
 */
package mellevex.wormhole.export;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

/**
 * Studies from the database, newest first by study date, time and uid. The default filters leave
 * out deleted studies and studies in folders; a custom filter is an SQL condition AND-ed to the
 * where clause.
 */
class DBProvider extends ListProvider<DBCursor> {
    private static final String DEFAULT_FILTERS = " AND DELETED=0 AND FOLDER IS NULL";
    /**
     * Selects only rows whose (date, time, uid) tuple sorts strictly before the cursor, in the
     * same order as the ORDER BY. A page therefore starts right after the last row of the previous
     * one, even when many studies share a date. Example: with cursor (D, T, 1.5), the row (D, T,
     * 1.4) qualifies and (D, T, 1.5) does not. COALESCE turns a null date or time into '' so that
     * such rows still compare.
     */
    private static final String BEFORE_CURSOR = " AND (COALESCE(STUDYDATE,'')<? OR (COALESCE(STUDYDATE,'')=?"
            + " AND (COALESCE(STUDYTIME,'')<? OR (COALESCE(STUDYTIME,'')=? AND STYIUID<?))))";

    private String queryPart;
    private boolean applyDefaultFilters;

    /** For a resumed session; the fields come from fromInfo */
    DBProvider() {
        this(null, true);
    }

    DBProvider(String queryPart, boolean applyDefaultFilters) {
        this.queryPart = queryPart;
        this.applyDefaultFilters = applyDefaultFilters;
    }

    @Override
    boolean fromInfo(ExportInfo info) {
        String apply = info.get(InfoField.DB_APPLY_DEFAULT);
        // Without DB_APPLY_DEFAULT, the info was not written by this provider's toInfo; the fields
        // are left unchanged and false is returned.
        if (apply == null) {
            return false;
        }
        applyDefaultFilters = Boolean.parseBoolean(apply);
        queryPart = info.get(InfoField.DB_QUERY_PART);
        return super.fromInfo(info);
    }

    @Override
    void toInfo(ExportInfo info) {
        info.set(InfoField.PROVIDER, "Database");
        info.set(InfoField.DB_APPLY_DEFAULT, Boolean.toString(applyDefaultFilters));
        if (queryPart != null) {
            info.set(InfoField.DB_QUERY_PART, queryPart);
        }
        super.toInfo(info);
    }

    @Override
    DBCursor newCursor() {
        return new DBCursor();
    }

    @Override
    protected void initProvider() {
    }

    @Override
    protected DBCursor fillNextBatch(List<String> batch, DBCursor from) throws Exception {
        StringBuilder sql = new StringBuilder(
                "SELECT STYIUID, COALESCE(STUDYDATE,''), COALESCE(STUDYTIME,'') FROM Dcstudy WHERE 1=1");
        if (applyDefaultFilters) {
            sql.append(DEFAULT_FILTERS);
        }
        if (queryPart != null) {
            sql.append(" AND (").append(queryPart).append(')');
        }
        // A cursor without a uid means the first page, so no lower bound is added.
        if (from.getUid() != null) {
            sql.append(BEFORE_CURSOR);
        }
        // Columns 2 and 3 are the coalesced date and time, so the sort uses the same values that
        // BEFORE_CURSOR compares.
        sql.append(" ORDER BY 2 DESC, 3 DESC, STYIUID DESC");

        DBCursor last = null;
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql.toString())) {
            if (from.getUid() != null) {
                // Parameters follow the placeholders of BEFORE_CURSOR: date, date, time, time,
                // uid.
                st.setString(1, from.getDate());
                st.setString(2, from.getDate());
                st.setString(3, from.getTime());
                st.setString(4, from.getTime());
                st.setString(5, from.getUid());
            }
            st.setMaxRows(batchSize);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    batch.add(rs.getString(1));
                    last = new DBCursor(rs.getString(2), rs.getString(3), rs.getString(1));
                }
            }
        }
        // Null when the query gave no rows. Otherwise the cursor holds the last row's values as
        // selected, so the next page resumes after it.
        return last;
    }

    @Override
    protected void appendLogString(StringBuilder str) {
        str.append("Database; default filters: ").append(applyDefaultFilters ? "applied" : "not applied");
        if (queryPart != null) {
            str.append("; custom filter: ").append(queryPart);
        }
    }
}
