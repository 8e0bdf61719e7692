package mellevex.dcprocessing;

/**
 * The thumbnail kind a viewer asks for. A frame's thumbnail file in the processed folder is
 * "<image>_<frame>" plus the mode's extension.
 */
public enum ThumbnailMode
{
	NONE( "" ), CW1( ".cw1" ), CW3( ".cw3" );

	private final String m_ext;

	ThumbnailMode(String ext)
	{
		m_ext = ext;
	}

	public String getExt()
	{
		return m_ext;
	}
}
