package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Box of a laid-out node in page coordinates. innerLeft is where the first
 * line starts, innerRight where the last line ends (-1 on a break).
 */
public final class Bounds2 {
    public int left, top, right, bottom;
    public int innerLeft, innerRight;

    public Bounds2() {
    }

    public Bounds2(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** The box as x, y, width, height. */
    public final Rect2 getBounds() {
        return new Rect2(left, top, right - left, bottom - top);
    }

    /** True for a box on one line: its inner edges are its outer edges. */
    public final boolean isEmptyFlag() {
        return innerLeft == left && innerRight == right;
    }

    public final void readFrom(DataInputStream in) throws IOException {
        left = in.readInt();
        top = in.readInt();
        right = in.readInt();
        bottom = in.readInt();
        innerLeft = in.readInt();
        innerRight = in.readInt();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(left);
        out.writeInt(top);
        out.writeInt(right);
        out.writeInt(bottom);
        out.writeInt(innerLeft);
        out.writeInt(innerRight);
    }
}
