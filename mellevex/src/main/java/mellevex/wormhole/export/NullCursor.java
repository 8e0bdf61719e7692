package mellevex.wormhole.export;

/**
 * A Cursor that is always null
 */
public class NullCursor extends Cursor {

    @Override
    public String toString() {
        return "NullCursor";
    }

	@Override
	boolean fromInfo(ExportInfo exportInfo) {
		// A NullCursor can never be restored from export info.
		return false;
	}
    
}
