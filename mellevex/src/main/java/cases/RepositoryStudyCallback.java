/*
 * When a study's storage location changes, queues a notice about it for every configured replica
 * server. parseArguments turns the -r, -t, -p and -d options into the "resource", "to", "repo" and
 * "dirty" properties, which runCommand reads back. Messages go out only when the repo is the DICOM
 * data repository and this server's own record marks it as Origin. runCommand returns 0 on success
 * and 1 if any device could not be queued or an exception occurred.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.wormhole.queue.RepohandlerCallbackCommand;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.ReplicaDeviceList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RepositoryStudyCallback extends IMScript {
    protected boolean parseArguments(String[] palArgs, Properties props) {
	boolean retValue = true;
	
	try {
	    // Every option letter is followed by a colon, so each of -r, -t, -p and -d must carry an
	    // argument.
	    GetOpt options = new GetOpt(palArgs, "r:t:p:d:");
	    String ch = null;
	    
	    while (null != (ch = options.getNextOption())) {
		if ("r".equals(ch)) {
		props.setProperty("resource", options.getArgument());
		    
		} else if ("t".equals(ch)) { 
		    props.setProperty("to", options.getArgument());

		} else if ("p".equals(ch)) { 
		    props.setProperty("repo", options.getArgument());
		    
		} else if ("d".equals(ch)) { 
		    props.setProperty("dirty", options.getArgument());
		    
		} else {
		    Helper.ERRORLOG("Invalid option:"+ ch);
		    retValue = false;
		}
	    }
	    
	    // A nonzero error from GetOpt fails parsing even when every option seen in the loop was
	    // known.
	    if (0 != options.getError()) {
		retValue = false;
	    }
	} catch(Throwable t) {
	    Helper.defaultCatch(t);
	    retValue = false;
	}
	
	return retValue;
    }
    
    protected String getDisplayName(Properties props) {
	return "Repository Handler callback for resource location change";
    }
    
    protected List<String> getResources(Properties props) {
	List<String> retList;
	
	retList = new ArrayList<String>();
	
	retList.add("System");
	
	return retList;
    }
    
    protected int runCommand(Properties props, int nSequence, IMScriptContext ctx) {
	int retVal = 0;
	String studyId;
	String toPath;
	String repo;
	boolean isDirty;

	studyId = props.getProperty("resource");
	toPath = props.getProperty("to");
	repo = props.getProperty("repo");
	// Only the exact string "true" sets the flag, so "-d TRUE" or "-d yes" gives false, as does
	// leaving -d out.
	isDirty = "true".equals(props.getProperty("dirty", "false"));

	//HERE WE SEND WORMHOLE MESSAGE TO ALL REPLICAS
	Helper.DEBUG("RepositoryStudyCallback runs, " +
		     "study: "+ studyId +
		     " , to: "+ toPath +
		     " , repo: "+ repo + 
		     " , dirty: "+ isDirty);
	
	try {
	    // The repo argument matches either the raw configured path or its canonical form, so both
	    // spellings of the same directory count.
	    String dataDir = (new File(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"))).getCanonicalPath();
	    Helper.DEBUG("RepositoryStudyCallback, data repo canonized:"+ dataDir);

	    // only send wormhole message if repo is DICOM repo and this server is an Origin
	    if ((null != repo) && 
		(repo.equals(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA")) || 
		 repo.equals(dataDir)) &&
		"yes".equals(IMEnv.getConfigProperty(IMEnv.SELF_REC, "Origin", "no"))) { 
		List<ReplicaDevice> devices;
		RepohandlerCallbackCommand wrhlCmd;
		RepositoryHandler repohandler;
		String mount;
		String id;
		
		Helper.DEBUG("I am origin, checking replica servers");

		// With no -t option the mount stays null and the command is still sent with a null mount.
		mount = null;
		
		// to path --> we have to extract the mount point
		if (null != toPath) {
		    repohandler =  new RepositoryHandler(IMEnvBase.getEnv("REPOSITORY_DICOM_DATA"));
		    mount = repohandler.getMountFromPath(toPath);
		}
		
		// create list of replicas
		devices = ReplicaDeviceList.get().getReplicaDevices();
		// A null list is the only case logged as having no replica, while an empty list logs a
		// count of 0 and sends nothing.
		if (null != devices) {
		    Helper.DEBUG("Replica servers found, num:" + devices.size());
		    
		    // create wormhole message
		    wrhlCmd = new RepohandlerCallbackCommand(studyId, mount, isDirty);
		    
		    // send it to replica devices
		    for (ReplicaDevice rd : devices) {
			id = rd.getId();
			
			Helper.DEBUG("RepositoryStudyCallback tries to send wormhole message, device: " + id +
				     " study: "+ studyId +
				     " , mount: "+ mount + 
				     " , dirty: "+ isDirty);
			
			// A failed device does not stop the loop, so the remaining replicas are still tried
			// and the overall result becomes 1.
			if (!wrhlCmd.queueFor(id)) {
			    Helper.ERRORLOG("Wormhole command couldn't be executed for device: " + id);
			    retVal = 1;
			}
		    }
		} else {
		    Helper.DEBUG("This is an Origin server, but no configured Replica found");
		}
	    }
	} catch(Exception ex) {
	    Helper.defaultCatch(ex);
	    // Any exception, such as an IOException from resolving the canonical path, makes the
	    // result 1.
	    retVal = 1;
	}

	return retVal;
    }
}
