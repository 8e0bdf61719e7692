/*
 * Exports studies from this server to a replica device in batches, keeping each export session's
 * progress in an info file under WORMHOLE_VAR so that a stopped export can be resumed. main builds
 * the instance, and processArgv then does one of three things: it lists sessions and exits, it
 * reloads an existing session from its info file, or it creates a new session with a list provider
 * chosen by the source option. run then takes batches from the provider and hands each to
 * exportStudies; a failed batch is retried after a wait, and a successful one has its position
 * saved. The fields replica, batchSize, sleeper, listProvider and exportInfo are filled in by
 * processArgv and read by run, so processArgv must run first.
 */
package mellevex.wormhole.export;

import com.calretro.iface.wormhole.ImportStudiesResponse;
import com.calretro.iface.wormhole.ImportStudiesResponse.ImportResult;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;
import mellevex.wormhole.client.ImportStudiesClient;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;
import mellevex.wormhole.replica.WormholeException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportStudies {

    /**
     * Session info files are named PREFIX + sessionId + SUFFIX, and each sessionId begins with the
     * replica id, so the filters below can select the sessions of one replica by file name alone.
     */
    static final String PREFIX = "export.";
    static final String SUFFIX = ".info";

    /**
     * Default number of studies per batch, used when -b is absent and, on resume, when the stored
     * value cannot be parsed.
     */
    static final int DEFAULT_BATCH_SIZE = 20;
    /**
     * Passed to Sleeper.get; the value is a number followed by a unit, as the usage text
     * describes.
     */
    static final String DEFAULT_WAIT_TIME = "1m";

    /**
     * DB covers both -d and -q: -d leaves arg null, while -q sets arg to the SQL condition.
     */
    enum Source {
        DB, FILE, SIMPLE
    };

    /**
     * Remains null until -L, -C or a study source option is seen; each source option sets NEW.
     */
    enum Mode {
        NEW, CONTINUE, LIST
    }

    String appPath;  // used for path in messages
    String appName;  // used in messages
    ReplicaDevice replica;
    /**
     * Null means -b was not given. A new session then uses DEFAULT_BATCH_SIZE, and a resumed
     * session uses the stored value.
     */
    Integer batchSize = null;
    /**
     * Null means -w was not given. A new session then uses DEFAULT_WAIT_TIME, and a resumed
     * session uses the stored wait time.
     */
    Sleeper sleeper = null;

    File sessionFile;
    /**
     * The source of study uids and the owner of the saved position; run uses it to fetch each
     * batch and to persist progress.
     */
    ListProvider<?> listProvider;
    /**
     * Session state that is saved to, or loaded from, the session's info file; run deletes it once
     * the export finishes.
     */
    ExportInfo exportInfo;
    /**
     * operLogger and logSession are created in run and used by exportStudies to write one
     * operations-log entry per study.
     */
    Syslog operLogger;
    IMSession logSession;

    /**
     * path comes from a system property. When it is null, both names fall back to the class's
     * simple name; otherwise appName is the last path element, so "/opt/bin/whexport" gives
     * "whexport".
     */
    ExportStudies(String path) {
        if (path == null) {
            appPath = getClass().getSimpleName();
            appName = appPath;
        } else {
            appPath = path;
            appName = new File(appPath).getName();
        }
        exportInfo = null;
    }

    void usage() {
        System.out.println("Usage:");
        System.out.println();
        System.out.println("Get help:");
        System.out.println("\t" + appName + " [-h]");
        System.out.println();
        System.out.println("List current exports");
        System.out.println("\t\t-L [-r <replica>]");
        System.out.println();
        System.out.println("Continue (resume) export");
        System.out.println("\t\t-C <export> [-b <batchSize>] [-w <wait>]");
        System.out.println();
        System.out.println("Start new export");
        System.out
                .println("\t\t[-f] -r <replica> [-b <batchSize>] [-w <wait>] [-n] { -d | -q <queryFilter> | -f < file>"
                        + " | -c } [<study> ...]");
        System.out.println();
        System.out.println("Generic options:");
        System.out.println("\t-h              : prints this help");
        System.out
                .println("\t-r <replica>    : the replica device to export the studies to");
        System.out
                .println("\t                  with -L lists only the exports to the particular replica device");
        System.out
                .println("\t-b <batchSize>  : the number of studies to send in a single batch. Default: "
                        + DEFAULT_BATCH_SIZE);
        System.out
                .println("\t-w <wait>       : wait time when the replica is busy. Default: " + DEFAULT_WAIT_TIME
                        + " (1 minute)");
        System.out.println("\t                  format: <N><t>, where");
        System.out.println("\t                       <N> is an integer number");
        System.out.println(
                "\t                       <t> is the time unit (ms: millisecond, s: second, m: minute, h: hour)");
        System.out.println("Export session options:");
        System.out
                .println("\t-L              : lists current (running or failed) export session");
        System.out
                .println("\t-C              : continue (resume) an already existing export session");
        System.out
                .println("\t-F              : force starting a new session even if there is already an active export "
                        + "session to the replica device");
        System.out.println("Study source options:");
        System.out
                .println("\t-n              : do not apply default filters when exporting studies from the database"
                        + " (using -d or -q)");
        System.out
                .println("\t                  the default filters exclude deleted studies and studies in folders");
        System.out
                .println("\t-d              : export all the studies from the database, starting from the most resent"
                        + " ones and moving backward in time");
        System.out
                .println("\t-q <queryPart>  : export selected studies from the database, starting from the most resent"
                        + " ones and moving backward in time");
        System.out
                .println("\t                  <queryPart> is an SQL condition 'AND'-ed to the 'where' clause of the sql queries");
        System.out
                .println("\t-f < file>       : export the studies listed in < file>");
        System.out
                .println("\t                  < file> expected to contain one uid per line, the studies will "
                        + "be sent in the same order as listed in the file");
        System.out
                .println("\t-c              : export studies listed on the command line");
        System.out
                .println("\t                  trailing non-option arguments expected to be the study uids to send");
        System.out
                .println("\t                  ignores batchSize, studies listed on the command line will be sent in a single batch");
    }

    /**
     * System.exit(1) ends the JVM, so callers do not continue after a conflict.
     */
    private void failConflictingSources() {
        System.err.println("Conflicting options: -c, -d, -f and -q");
        System.exit(1);
    }

    /**
     * Linear search by id. An unknown id prints an error and exits with status 1, so the trailing
     * return is only there for the compiler.
     */
    private ReplicaDevice lookupReplica(List<ReplicaDevice> replicaDevices, String id) {
        for (ReplicaDevice replica : replicaDevices) {
            if (id.equals(replica.getId())) {
                return replica;
            }
        }
        System.err.println("Replica device " + id + " was not found");
        System.exit(1);
        return null;
    }

    // the runtime name has the form <pid>@<host>
    private String getPid() {
        // For a name such as "4242@host", element 0 of the split is "4242".
        return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }

    /**
     * Validates the environment, parses the options, and leaves the instance ready for run. Any
     * problem is reported and the process exits with status 1, except for -h and an empty argument
     * list, which exit with status 0.
     */
    private void processArgv(String argv[]) throws SQLException {
        // A missing property reads as "no", so the tool refuses to run unless Origin mode is set
        // explicitly.
        if (!"yes".equals(IMEnv.getConfigProperty(IMEnv.SELF_REC, "Origin", "no"))) {
            System.err.println("The server is not running in Origin mode.");
            System.exit(1);
        }
        List<ReplicaDevice> replicaDevices = ReplicaDeviceList.get().getReplicaDevices();
        if (replicaDevices == null || replicaDevices.isEmpty()) {
            System.err.println("There are no replica devices");
            System.exit(1);
        }

        if (argv.length < 1) {
            usage();
            System.exit(0);
        }

        try {
            // Letters followed by a colon take an argument: b, C, f, q, r and w.
            GetOpt opt = new GetOpt(argv, "Ab:C:cdFf:hLnq:r:w:");

            Source source = null;
            Mode mode = null;
            String arg = null;
            String session = null;
            boolean applyDefaultFilters = true;
            boolean forceNew = false;
            String flag;

            while (null != (flag = opt.getNextOption())) {

                // (1) Generic options
                if ("h".equals(flag)) {
                    usage();
                    System.exit(0);

                } else if ("r".equals(flag)) {
                    String replicaId = opt.getArgument();
                    // The duplicate check comes before the lookup, so a second -r fails even when
                    // it names the same replica.
                    if (replica != null) {
                        System.err.println("Multiple -r <replica> options were specified");
                        System.exit(1);
                    }
                    replica = lookupReplica(replicaDevices, replicaId);

                } else if ("b".equals(flag)) {
                    try {
                        int n = Integer.parseInt(opt.getArgument());
                        // Zero, negative and non-numeric values all reach the catch; for example
                        // "-b 0" prints "Invalid batch size: '0'" and exits.
                        if (n <= 0) {
                            throw new Exception();
                        }
                        batchSize = n;
                    } catch (Throwable t) {
                        System.err.println("Invalid batch size: '" + opt.getArgument() + "'");
                        System.exit(1);
                    }

                } else if ("w".equals(flag)) {
                    // This local variable shadows the field. The field is assigned only after
                    // Sleeper.get has returned a non-null value.
                    Sleeper sleeper = Sleeper.get(opt.getArgument());
                    if (sleeper == null) {
                        System.err.println("Invalid wait time: '" + opt.getArgument() + "'");
                        System.exit(1);
                    }
                    this.sleeper = sleeper;

                } // (2) Export session options
                else if ("L".equals(flag)) {
                    // Repeating -L is allowed; -L is rejected only after -C or a study source
                    // option.
                    if (mode != null && mode != Mode.LIST) {
                        System.err.println(
                                "Conflicting options: -L was provided after either a -C or a study source option");
                        System.exit(1);
                    }
                    mode = Mode.LIST;

                } else if ("C".equals(flag)) {
                    if (mode != null && mode != Mode.CONTINUE) {
                        System.err.println(
                                "Conflicting options: -C was provided after either a -L or a study source option");
                        System.exit(1);
                    }
                    // If -C is repeated, the last session id wins.
                    mode = Mode.CONTINUE;
                    session = opt.getArgument();

                } else if ("F".equals(flag)) {
                    forceNew = true;

                } // (3) Study source options
                else if ("n".equals(flag)) {
                    applyDefaultFilters = false;
                } else if ("f".equals(flag)) {
                    // Source options are checked in two ways: a second source is a conflict, and
                    // so is a source that follows -L or -C.
                    if (source != null) {
                        failConflictingSources();
                    }
                    // A source option is rejected after -L or -C.
                    if (mode != null && mode != Mode.NEW) {
                        System.err.println(
                                "Conflicting options: a study source option was provided after an -L or -C");
                        System.exit(1);
                    }
                    mode = Mode.NEW;
                    source = Source.FILE;
                    arg = opt.getArgument();

                } else if ("d".equals(flag)) {
                    if (source != null) {
                        failConflictingSources();
                    }
                    if (mode != null && mode != Mode.NEW) {
                        System.err.println(
                                "Conflicting options: a study source option was provided after an -L or -C");
                        System.exit(1);
                    }
                    mode = Mode.NEW;
                    source = Source.DB;

                } else if ("q".equals(flag)) {
                    if (source != null) {
                        failConflictingSources();
                    }
                    if (mode != null && mode != Mode.NEW) {
                        System.err.println(
                                "Conflicting options: a study source option was provided after an -L or -C");
                        System.exit(1);
                    }
                    mode = Mode.NEW;
                    source = Source.DB;
                    arg = opt.getArgument();

                } else if ("c".equals(flag)) {
                    if (source != null) {
                        failConflictingSources();
                    }
                    if (mode != null && mode != Mode.NEW) {
                        System.err.println(
                                "Conflicting options: a study source option was provided after an -L or -C");
                        System.exit(1);
                    }
                    mode = Mode.NEW;
                    source = Source.SIMPLE;

                } else {
                    System.err.println("Unrecognized option: '-" + flag + "'");
                    System.exit(1);
                }
            }

            if (0 != opt.getError()) {
                System.err.println("Error processing command line options: " + opt.getError());
                System.exit(1);
            }

            /// COLLECT REQUIRED INFORMATION

            if (mode == Mode.LIST) {
                listSessions();
                return;
            }

            // On resume, the replica stored in the session file replaces any -r value.
            if (mode == Mode.CONTINUE) {
                resumeSession(session, replicaDevices, forceNew);
                return;
            }

            if (replica == null) {
                System.err.println("Missing mandatory option: provide replica using option -r");
                System.exit(1);
            }

            if (source == null) {
                System.err.println(
                        "Missing mandatory option: provide the list of studies using option -c, -d, -f, or -q");
                System.exit(1);
            }

            // Any info file for this replica counts as an active session, whether or not its
            // process is still alive; -F skips the check.
            if (!forceNew && hasActiveSession()) {
                System.err.println("There is already an active export session to " + replica.getId());
                System.out.println("The following command can be used to list active export sessions to "
                        + replica.getId() + ":");
                System.out.println();
                System.out.println(String.format("\t%s -L -r %s", appPath, replica.getId()));
                System.exit(1);
            }

            if (batchSize == null) {
                batchSize = DEFAULT_BATCH_SIZE;
            }
            if (sleeper == null) {
                sleeper = Sleeper.get(DEFAULT_WAIT_TIME);
            }

            /// CREATE A NEW SESSION

            String tag = getPid();
            // For replica "R1", pid 4242 and a millisecond clock of 123456, the id is
            // "R1.4242.123456" and the file is WORMHOLE_VAR/export.R1.4242.123456.info.
            String sessionId = replica.getId() + "." + tag + "." + System.currentTimeMillis();
            File sessionFile = new File(IMEnvBase.getEnv("WORMHOLE_VAR") + "/" + PREFIX + sessionId + SUFFIX);
            exportInfo = new ExportInfo(sessionId, sessionFile);
            exportInfo.set(InfoField.BATCH_SIZE, batchSize.toString());
            exportInfo.set(InfoField.WAIT_TIME, sleeper.toString());
            exportInfo.set(InfoField.REPLICA, replica.getId());
            exportInfo.set(InfoField.PID, getPid());

            // FILE reads uids from the file named by -f, DB queries the database with the optional
            // -q condition, and SIMPLE sends the command-line uids.
            switch (source) {
            case FILE:
                listProvider = new FileProvider(arg);
                break;
            case DB:
                listProvider = new DBProvider(arg, applyDefaultFilters);
                break;
            case SIMPLE:
                List<String> simpleList = new ArrayList<>();
                String param = null;
                while (null != (param = opt.getNextParameter())) {
                    simpleList.add(param);
                }
                // -c with no trailing uids would give an empty list, so it is rejected here.
                if (simpleList.isEmpty()) {
                    System.err.println("No studies provided on command line for option -c");
                    System.exit(1);
                }
                listProvider = new SimpleProvider(simpleList);
                break;
            }

            // The provider writes its state into the session info before the start time is
            // recorded.
            listProvider.toInfo(exportInfo);
            // %tF %tT formats the current time as year-month-day followed by hour:minute:second.
            exportInfo.set(InfoField.STARTED, String.format("%1$tF %1$tT", Calendar.getInstance()));
            Helper.INFOLOG("Start exporting studies to " + replica.getId() + " [" + sessionId + "]: "
                    + listProvider.toLogString(false) + "; Batch Size: " + batchSize + "; WaitTime: "
                    + sleeper.toString());

        } catch (Throwable t) {
            System.err.println("Error processing command line options");
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Matches every export info file, for -L without -r.
     */
    private static FilenameFilter getFilter() {
        return new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(PREFIX) && name.endsWith(SUFFIX);
            }
        };
    }

    private static FilenameFilter getFilter(String replica) {
        // The trailing dot keeps replica "R1" from matching the sessions of "R10": the prefix
        // "export.R1." does not match "export.R10.55.7.info".
        final String prefix = PREFIX + replica + ".";
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(SUFFIX);
            }
        };
    }

    /**
     * Same per-replica filter, but it leaves out the named file, so a resumed session does not
     * count as a conflict with itself.
     */
    private static FilenameFilter getFilter(String replica, String filename) {
        final String prefix = PREFIX + replica + ".";
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.equals(filename) && name.startsWith(prefix) && name.endsWith(SUFFIX);
            }
        };
    }

    /**
     * True when at least one info file for the current replica exists in WORMHOLE_VAR.
     */
    private boolean hasActiveSession() {
        File wormholeVar = new File(IMEnvBase.getEnv("WORMHOLE_VAR"));
        File[] files = wormholeVar.listFiles(getFilter(replica.getId()));
        return files.length > 0;
    }

    private boolean hasActiveSession(String filename) {
        File wormholeVar = new File(IMEnvBase.getEnv("WORMHOLE_VAR"));
        File[] files = wormholeVar.listFiles(getFilter(replica.getId(), filename));
        return files.length > 0;
    }

    /**
     * Rebuilds the session state from export.<id>.info. Options given on the command line (-b, -w)
     * override the stored values and are written back into the info; absent ones are read from it.
     * The replica always comes from the file. The method refuses to run if the session is marked
     * running, or (without -F) if another session exists for the same replica.
     */
    private void resumeSession(String id, List<ReplicaDevice> replicaDevices, boolean forceNew) throws Exception {
        String filename = PREFIX + id + SUFFIX;
        File existing = new File(IMEnvBase.getEnv("WORMHOLE_VAR") + "/" + filename);
        exportInfo = new ExportInfo(id, existing);
        exportInfo.load();

        if (batchSize != null) {
            exportInfo.set(InfoField.BATCH_SIZE, batchSize.toString());
        } else {
            try {
                // A missing or unparsable stored value falls back to DEFAULT_BATCH_SIZE rather
                // than failing.
                batchSize = Integer.parseInt(exportInfo.get(InfoField.BATCH_SIZE));
            } catch (Throwable t) {
                batchSize = DEFAULT_BATCH_SIZE;
            }
        }

        if (sleeper != null) {
            exportInfo.set(InfoField.WAIT_TIME, sleeper.toString());
        } else {
            // If the info has no wait time, DEFAULT_WAIT_TIME is used.
            sleeper = Sleeper.get(exportInfo.get(InfoField.WAIT_TIME, DEFAULT_WAIT_TIME));
        }

        String replicaId = exportInfo.get(InfoField.REPLICA);
        // A session cannot be resumed without its replica, so a missing REPLICA field is fatal.
        if (replicaId == null) {
            throw new Exception("Invalid export info file, missing " + InfoField.REPLICA + " attribute");
        }

        replica = lookupReplica(replicaDevices, replicaId);
        if (replica == null) {
            System.err.println("Missing mandatory option: provide replica using option -r");
            System.exit(1);
        }

        // isRunning can return null; only TRUE blocks the resume, and FALSE or null both allow it.
        Boolean inProgress = exportInfo.isRunning();
        if (inProgress != null && inProgress) {
            System.err.println("There export session " + id + " to " + replica.getId() + " is still running");
            System.exit(1);
        }

        if (!forceNew && hasActiveSession(filename)) {
            System.err.println("There is already an active session to " + replica.getId());
            System.exit(1);
        }

        // The provider, including its saved position, is rebuilt from the loaded info.
        listProvider = exportInfo.toListProvider();
        exportInfo.set(InfoField.LAST_RESUMED, String.format("%1$tF %1$tT", Calendar.getInstance()));
        // The session now belongs to this process, so the stored PID is replaced.
        exportInfo.set(InfoField.PID, getPid());
        Helper.INFOLOG("Resume exporting studies to " + replica.getId() + " [" + id + "]: "
                + listProvider.toLogString(true) + "; Batch Size: " + batchSize + "; WaitTime: "
                + sleeper.toString());
    }

    /**
     * Prints every matching session file with its info and resume hint, then exits with status 0.
     */
    private void listSessions() {

        File wormholeVar = new File(IMEnvBase.getEnv("WORMHOLE_VAR"));
        // Group 1 is the session id: "export.R1.4242.9.info" gives "R1.4242.9".
        Pattern fnPattern = Pattern.compile("export\\.(.*)\\.info");

        File candidates[] = null;
        if (replica != null) {
            candidates = wormholeVar.listFiles(getFilter(replica.getId()));
        } else {
            candidates = wormholeVar.listFiles(getFilter());
        }

        for (File f : candidates) {
            Matcher matcher = fnPattern.matcher(f.getName());
            // The filter alone would accept "export.info", because the prefix and suffix overlap,
            // but the pattern needs two dots around the id, so such a name is skipped.
            if (!matcher.matches()) {
                continue;
            }

            System.out.println(String.format("%s (%s)", matcher.group(1), f.toString()));

            ExportInfo currentInfo;
            try {
                currentInfo = new ExportInfo(matcher.group(1), f);
                currentInfo.load();
                currentInfo.print(System.out, "\t");
                System.out.println();

                // No status line is printed when isRunning is null; TRUE prints RUNNING, and FALSE
                // prints the -C command needed to resume.
                Boolean inProgress = currentInfo.isRunning();
                if (inProgress != null) {
                    if (inProgress) {
                        System.out.println("\t[Still RUNNING]");
                    } else {
                        System.out.println("\tUse the command below to resume this export session:");
                        System.out.println();
                        System.out.println(String.format("\t\t%s -C %s",
                                appPath, matcher.group(1)));
                    }
                }
            } catch (IOException e) {
                // A file that fails to load is reported, and the loop moves on to the next file.
                System.out.println("\tLoading session inforamtion failed");
            }
        }
        System.exit(0);
    }

    /**
     * Sends one batch to the replica. A null response, or a result of "OK", counts as success and
     * is logged per study. Otherwise the method throws: ReplicaBusyException when the load status
     * is HIGH, and WormholeException in every other case. run treats both exceptions the same way:
     * it waits, then retries.
     */
    void exportStudies(List<String> studies)
            throws WormholeException, ReplicaBusyException {
        ImportStudiesClient importStudies = new ImportStudiesClient(null, replica, studies);
        ImportStudiesResponse response = importStudies.call();

        if (response == null || "OK".equals(response.getResult())) {

            // Studies that the client skipped failed on this server; each gets a level 3 entry.
            if (!importStudies.getSkippedStudies().isEmpty()) {

                for (String uid : importStudies.getSkippedStudies()) {
                    OperLogEntry le = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "whexport");
                    le.setField(OperLogEntry.FIELD.STUDY, uid);
                    le.setBasicStudyFields(logSession, uid);
                    le.setField(OperLogEntry.FIELD.USER, "system");
                    le.setField(OperLogEntry.FIELD.HOST, replica.getId());
                    le.setField(OperLogEntry.FIELD.MESSAGE, "export to " + replica.getId() + " failed at local (origin) server");
                    le.log(operLogger, 3);
                }
            }

            // A null response has no per-study results, so only the skipped studies are logged.
            if (response == null) {
                return;
            }

            List<ImportResult> importResults = response.getImportResult();
            if (importResults != null) {
                for (ImportResult r : importResults) {
                    String uid = r.getUid();

                    OperLogEntry le = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "whexport");
                    le.setField(OperLogEntry.FIELD.STUDY, uid);
                    le.setBasicStudyFields(logSession, uid);
                    le.setField(OperLogEntry.FIELD.USER, "system");
                    le.setField(OperLogEntry.FIELD.HOST, replica.getId());
                    // Successes are logged at level 6 and remote failures at level 3.
                    if (r.isImportStatus()) {
                        le.setField(OperLogEntry.FIELD.MESSAGE, "exported to " + replica.getId());
                        le.log(operLogger, 6);
                    } else {
                        le.setField(OperLogEntry.FIELD.MESSAGE,
                                "export to " + replica.getId() + " failed at remote (replica) server");
                        le.log(operLogger, 3);
                    }
                }
            }
            return;
        }

        // The HIGH check is case-insensitive.
        if ("HIGH".equalsIgnoreCase(response.getLoadStatus())) {
            listProvider.logInfoMessage(
                    "Invoking ImportStudies at " + replica.getId() + " failed: replica is busy - retry later");
            throw new ReplicaBusyException();
        }

        // errorsLogged ensures that at least one error line is logged even when the response
        // carries no error messages.
        boolean errorsLogged = false;
        if (null != response.getErrorMessage()) {
            for (String err : response.getErrorMessage()) {
                listProvider.logErrorMessage("Invoking ImportStudies at " + replica.getId() + " returned error: " + err);
                errorsLogged = true;
            }
        }

        if (!errorsLogged) {
            listProvider.logErrorMessage("Invoking ImportStudies at " + replica.getId() + " failed");
        }

        throw new WormholeException("Invoking ImportStudies at " + replica.getId() + " failed");
    }

    /**
     * Requires a prior processArgv. The provider is initialised with the session info and the
     * batch size, and batches are processed until nextBatch returns null.
     */
    void run() throws Exception {

        listProvider.init(exportInfo, batchSize);
        List<String> studies = null;
        operLogger = new Syslog("ExportStudies", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
        logSession = new IMSession("@system");

        while (null != (studies = listProvider.nextBatch())) {

            Helper.INFOLOG(
                    "Exporting studies to " + replica.getId() + " [" + exportInfo.getSessionId() + "] next batch: "
                            + studies.size());

            try {
                exportStudies(studies);
            } catch (Exception e) {
                try {
                    sleeper.sleep();
                } catch (InterruptedException e1) {
                    // ignore
                }
                continue;
            }

            // Runs only after a successful export. It saves the new position to the info file, so
            // a resume starts after this batch.
            listProvider.batchCompleted();
        }

        Helper.INFOLOG("Exporting studies to " + replica.getId() + " [" + exportInfo.getSessionId() + "] finished: "
                + listProvider.toLogString(false));

        // delete session info
        exportInfo.delete();
    }

    /**
     * The system property supplies the command path shown in messages and hints; it may be absent.
     */
    public static void main(String argv[]) throws Exception {
        ExportStudies client = new ExportStudies(System.getProperty("com.calretro.wormhole.export"));
        client.processArgv(argv);
        client.run();
    }

}
