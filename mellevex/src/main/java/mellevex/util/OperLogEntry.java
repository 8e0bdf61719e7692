package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

/**
 * One line of the operation log: the component, the level and every field that is set, e.g.
 * "whexport STUDY: STUDY=1.2.3; PATIENTNAME=Doe^John; ...; MESSAGE=exported to r1".
 */
public class OperLogEntry {
    public enum LEVEL {
        STUDY
    }

    public enum FIELD {
        STUDY, PATIENTNAME, PATIENTID, ACCESSIONNUMBER, USER, HOST, MESSAGE
    }

    private final LEVEL level;
    private final String component;
    private final Map<FIELD, String> fields = new EnumMap<FIELD, String>(FIELD.class);

    public OperLogEntry(LEVEL level, String component) {
        this.level = level;
        this.component = component;
    }

    public void setField(FIELD field, String value) {
        fields.put(field, value);
    }

    /**
     * Adds the patient name, patient id and accession number of the study; a study that is not in
     * the database adds none.
     */
    public void setBasicStudyFields(IMSession session, String uid) {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(
                "SELECT PATNAME, PATID, ACCNUMBER FROM Dcstudy WHERE STYIUID=?")) {
            st.setString(1, uid);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    setField(FIELD.PATIENTNAME, rs.getString(1));
                    setField(FIELD.PATIENTID, rs.getString(2));
                    setField(FIELD.ACCESSIONNUMBER, rs.getString(3));
                }
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("OperLogEntry", "Reading study " + uid + " failed: " + Helper.toString(e));
        }
    }

    public void log(Syslog syslog, int severity) {
        StringBuilder line = new StringBuilder(256).append(component).append(' ').append(level).append(':');
        String sep = " ";
        for (Map.Entry<FIELD, String> e : fields.entrySet()) {
            if (e.getValue() != null) {
                line.append(sep).append(e.getKey()).append('=').append(e.getValue());
                sep = "; ";
            }
        }
        syslog.log(severity, line.toString());
    }
}
