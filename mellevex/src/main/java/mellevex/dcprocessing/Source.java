package mellevex.dcprocessing;

/**
 * Where Herpa reads derived files from: the processed folder, or the records of the study's blob.
 */
public enum Source
{
	FILE, BLOBENTRY
}
