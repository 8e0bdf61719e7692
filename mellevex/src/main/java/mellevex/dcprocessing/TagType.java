package mellevex.dcprocessing;

/**
 * How streamed names are tagged: OBJECT adds the "-t" tag of the object's acquisition date and time.
 */
public enum TagType
{
	NONE, OBJECT
}
