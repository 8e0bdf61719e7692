package mellevex.taskd;

import mellevex.util.Helper;
import mellevex.util.Lock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A task script, and the runner that starts one:
 * <pre>java ... mellevex.taskd.IMScript &lt;script class&gt; &lt;arguments&gt;</pre>
 * The runner parses the arguments, holds a lock on each resource of the script while it runs, and
 * exits with its result.
 */
public abstract class IMScript {
    /** How long the runner waits for a resource that another task holds */
    static final long LOCK_TIMEOUT_MS = 60 * 1000;

    protected abstract boolean parseArguments(String[] args, Properties props);

    protected abstract String getDisplayName(Properties props);

    protected abstract List<String> getResources(Properties props);

    protected abstract int runCommand(Properties props, int nSequence, IMScriptContext ctx);

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: IMScript <script class> [<arguments>]");
            System.exit(2);
        }
        IMScript script = (IMScript) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Properties props = new Properties();
        if (!script.parseArguments(Arrays.copyOfRange(args, 1, args.length), props)) {
            System.err.println("Invalid arguments for " + args[0]);
            System.exit(1);
        }
        System.exit(script.run(props));
    }

    private int run(Properties props) {
        String name = getDisplayName(props);
        List<Lock> locks = new ArrayList<Lock>();
        try {
            for (String resource : getResources(props)) {
                Lock lock = new Lock(resource, name);
                if (!lock.lock(LOCK_TIMEOUT_MS)) {
                    Helper.ERRORLOG("IMScript", name + ": resource " + resource + " is busy");
                    return 1;
                }
                locks.add(lock);
            }
            Helper.INFOLOG("Running " + name);
            return runCommand(props, 0, new IMScriptContext());
        } finally {
            for (Lock lock : locks) {
                lock.unlock();
            }
        }
    }
}
