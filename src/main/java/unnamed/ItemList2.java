/*
 * Keeps DomNode items in a Vector that can be appended to, read by index and blanked in place.
 */
package unnamed;

import java.util.Vector;

public final class ItemList2
{
	public Vector items = new Vector();

	public final DomNode getItem(int index) {
		// An empty list gives null for any index.
		return this.items != null && this.items.size() != 0 ? (DomNode)this.items.elementAt(index) : null;
	}

	public final void addItem(DomNode node) {
		this.items.addElement(node);
	}

	public final void clearItem(Object listener, int index) {
		this.items.setElementAt(null, index);
	}
}
