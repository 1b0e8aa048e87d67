/*
 * Mutable integer rectangle with copy constructors, setters, a point hit-test and field-by-field
 * equality.
 */
package unnamed;

public final class Rect2 {
   public int x = 0;
   public int y = 0;
   public int width = 0;
   public int height = 0;

   public Rect2(Rect2 r) {
      this.x = r.x;
      this.y = r.y;
      this.width = r.width;
      this.height = r.height;
   }

   public Rect2(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
   }

   public Rect2() {
   }

   /**
    * Edges are half-open: Rect2(0, 0, 10, 5) contains (9, 4) but not (10, 4) or (0, 5).
    */
   public final boolean contains(int x, int y) {
      if (x >= this.x && x < this.x + this.width && y >= this.y && y < this.y + this.height) {
         return true;
      } else {
         return false;
      }
   }

   public final void set(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
   }

   public final void set(Rect2 other) {
      this.set(other.x, other.y, other.width, other.height);
   }

   /**
    * Equal only to another Rect2 whose four fields all match.
    */
   public final boolean equals(Object o) {
      if (o instanceof Rect2) {
         Rect2 other;
         if ((other = (Rect2)o).x == this.x && other.y == this.y && other.width == this.width && other.height == this.height) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
}
