/*
 * Holds a Vector of items and has no behaviour of its own.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {
   Vector items = new Vector();
}
