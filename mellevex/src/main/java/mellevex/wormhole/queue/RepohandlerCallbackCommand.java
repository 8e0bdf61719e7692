/*
 * A queue command carrying a study, an optional mount and a dirty flag: paramsToJson and
 * jsonToParams turn these fields into a JSON string and back, and run passes them to a
 * RepohandlerCallbackClient call against the given replica device. run returns true only for an
 * "OK" result and otherwise throws a WormholeException.
 */
package mellevex.wormhole.queue;

import com.calretro.iface.wormhole.RepohandlerCallbackResponse;

import mellevex.wormhole.client.RepohandlerCallbackClient;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RepohandlerCallbackCommand extends WormholeCommand {

	String study = null;
	String mount = null;
	boolean isDirty = false;

	public RepohandlerCallbackCommand() {
		super(Command.REPOHANDLER_CALLBACK_OBJECT);
	}
	
	public RepohandlerCallbackCommand( final String study, final String mount, final boolean isDirty ) {
		super(Command.REPOHANDLER_CALLBACK_OBJECT);
		this.study = study;
		this.mount = mount;
		this.isDirty = isDirty;
	}

	
	@Override
	String paramsToJson() {
		
		// Create the JSON
		JSONObject obj = new JSONObject();
		
		// study is put even when null, while mount is left out when null.
		obj.put ( "study", study );
		if (mount != null)
			obj.put ( "mount", mount );
		// The flag is stored as the string "true" or "false" rather than a JSON boolean, matching
		// the string comparison in jsonToParams.
		if (isDirty)
			obj.put ( "dirty", "true");
		else
			obj.put ( "dirty", "false" );
		
		StringWriter out = null;
		try {
			out = new StringWriter();
			out.write(obj.toJSONString());	
			return out.toString();
		}
		finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {}
		}
	}

	@Override
	boolean jsonToParams(String params) {
		// Parse the parameters
		JSONParser parser=new JSONParser();
		Reader in = null;
		try {
			in = new StringReader ( params );
			JSONObject obj =(JSONObject)parser.parse(in);
			study = (String)obj.get("study");
			Object m = obj.get ( "mount" );
			if (m != null)
				mount = (String)m;
			// Only the string "true" sets the flag, so a JSON boolean true reads as false.
			isDirty = "true".equals(obj.get("dirty"));
			
		} catch (ParseException e) {
		} catch (IOException e) {
		}
		finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		// Parse and IO errors are swallowed, so success depends only on study being set, e.g.
		// malformed input to a fresh command returns false.
		return study != null;
	}


	@Override
	boolean run(String workerId, ReplicaDevice rd) throws Exception {

		RepohandlerCallbackResponse resp =
				new RepohandlerCallbackClient(workerId, rd, study, mount, isDirty).call(); 
		// A null or any other result falls through to the exception below.
		if ("OK".equals(resp.getResult()))
			return true;
		
		StringBuilder sb = new StringBuilder(256);
		sb.append("Calling RepositoryHandler callback study: ").append(study).append ( " , mount: "  ).append(mount);
		sb.append(" at ").append(rd.getId()).append(" failed");
		// Each error message is appended after ": " in order.
		if (resp.getErrorMessage() != null && !resp.getErrorMessage().isEmpty())
			for (String msg : resp.getErrorMessage())
				sb.append(": ").append(msg);
		throw new WormholeException(sb.toString());
	}
	
}
