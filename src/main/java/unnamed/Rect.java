/*
 * Holds an integer rectangle plus a flags value, with a whole-value comparison and a way to set
 * one coordinate from a length string.
 */
package unnamed;

public final class Rect {

    public int x, y, width, height;

    public short flags;

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean sameAs(Rect other) {
        // A null argument yields false, and flags must match as well as all four coordinates.
        return other != null && x == other.x && y == other.y && width == other.width
                && height == other.height && flags == other.flags;
    }

    public final void setComponent(int index, String value) {
        int[] parsed = ComputedStyle.parseLength(value);
        // Index 0 to 3 selects x, y, width or height; the field changes only when the parser's
        // first element is 2, and any other index is ignored.
        if (parsed[0] == 2) {
            switch (index) {
                case 0:
                    x = parsed[1];
                    break;
                case 1:
                    y = parsed[1];
                    break;
                case 2:
                    width = parsed[1];
                    break;
                case 3:
                    height = parsed[1];
                    break;
            }
        }
    }
}
