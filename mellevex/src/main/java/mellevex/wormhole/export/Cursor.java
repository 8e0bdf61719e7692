/*
 * Base for export cursors that are restored from and written to an ExportInfo; here both steps do
 * nothing.
 */
package mellevex.wormhole.export;

public abstract class Cursor {
    
    Cursor() { }
    
    boolean fromInfo(ExportInfo info) {
        return true;
    }
    
    void toInfo(ExportInfo info) { }
}
