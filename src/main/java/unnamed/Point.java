package unnamed;

/** A position (x, y) in page coordinates. */
public final class Point {
    public int x, y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
