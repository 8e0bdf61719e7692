package mellevex.dicom;

import mellevex.imsession.IMEnv;

/**
 * Stand-in for the DICOM parser: only its compression flags, which others read.
 */
public class DicomParser
{
	/**
	 * A flag is set by "<NAME>=true" in self.rec, e.g. CW3THUMBS=true; it is off by default.
	 */
	public enum CompressionFlag
	{
		/** CW3 thumbnails are preferred to CW1 ones */
		CW3THUMBS;

		public boolean isSet()
		{
			return "true".equals( IMEnv.getConfigProperty( IMEnv.SELF_REC, name(), "false" ) );
		}
	}
}
