/*
 * Holds one menu record: an int code, a short index, a visibility flag, a label and an arbitrary
 * payload object.
 */
package unnamed;

final class MenuEntry {
    public int code;
    public short index;
    public boolean visible;
    public String label;
    public Object payload;

    public MenuEntry(int code, short index, boolean visible, String label, Object payload) {
        this.code = code;
        this.index = index;
        this.visible = visible;
        this.label = label;
        this.payload = payload;
    }
}
