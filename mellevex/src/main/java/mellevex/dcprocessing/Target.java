package mellevex.dcprocessing;

/**
 * What Herpa writes: the HERPA stream for a viewer, or the study's blob file.
 */
public enum Target
{
	HERPA, BLOB
}
