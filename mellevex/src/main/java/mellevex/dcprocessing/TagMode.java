package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

/**
 * The server's tagging of streamed names, set by "tagMode" (NONE or OBJECT) in herpa.cfg.
 */
public enum TagMode
{
	NONE, OBJECT;

	/**
	 * A missing setting gives NONE; an unknown one is logged and gives NONE.
	 */
	public static TagMode fromConf()
	{
		String value = IMEnv.getConfigProperty( IMEnv.ENV_CONF + "/herpa.cfg", "tagMode", "NONE" );
		try
		{
			return valueOf( value.trim() );
		}catch(IllegalArgumentException ex)
		{
			Helper.ERRORLOG( "TagMode", "Unknown tagMode " + value + " in herpa.cfg; NONE is used" );
			return NONE;
		}
	}
}
