package mellevex.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Sends RFC 3164 syslog messages as UDP datagrams to the syslog port on localhost.
 */
public class Syslog {
    public static final int LOG_PID = 0x01;
    static final int PORT = 514;
    /** Facility names by their code; local0 to local7 are 16 to 23 */
    private static final List<String> FACILITIES = Arrays.asList("kern", "user", "mail", "daemon", "auth",
            "syslog", "lpr", "news", "uucp", "cron", "authpriv", "ftp", "ntp", "security", "console", "solaris-cron",
            "local0", "local1", "local2", "local3", "local4", "local5", "local6", "local7");

    private final String ident;
    private final int option;
    private final int facility;

    /**
     * @param facility a facility name such as "local4"; an unknown one gives "user"
     */
    public Syslog(String ident, int option, String facility) {
        this.ident = ident;
        this.option = option;
        int code = FACILITIES.indexOf(facility);
        this.facility = code < 0 ? 1 : code;
    }

    /**
     * Sends one message with the given severity (0 emergency to 7 debug). A failed send is logged.
     */
    public void log(int severity, String message) {
        String tag = ident;
        if ((option & LOG_PID) != 0) {
            tag += "[" + ProcessHandle.current().pid() + "]";
        }
        String line = String.format(Locale.ENGLISH, "<%d>%2$tb %2$2te %2$tT %3$s %4$s: %5$s",
                facility * 8 + (severity & 7), Calendar.getInstance(), hostName(), tag, message);
        byte[] data = line.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), PORT));
        } catch (IOException e) {
            Helper.ERRORLOG("Syslog", "Sending to the syslog port failed: " + Helper.toString(e));
        }
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }
}
