package mellevex.types.number;

/**
 * The attachment number ATNM of a Dcobject row: 0 means the object is no attachment. Each method
 * gives a parenthesised SQL condition over the Dcobject columns.
 */
public class IMTypeATNM
{
	private static final String SC_SOPCLASS = "1.2.840.10008.5.1.4.1.1.7";
	private static final String PDF_SOPCLASS = "1.2.840.10008.5.1.4.1.1.104.1";

	public static String isAttachmentClause()
	{
		return "(ATNM<>0)";
	}

	/** Attachments that are Secondary Capture images */
	public static String isSCAttachmentClause()
	{
		return "(ATNM<>0 AND SOPCLUID='" + SC_SOPCLASS + "')";
	}

	/** Attachments that are Encapsulated PDF documents */
	public static String isPDFAttachmentClause()
	{
		return "(ATNM<>0 AND SOPCLUID='" + PDF_SOPCLASS + "')";
	}
}
