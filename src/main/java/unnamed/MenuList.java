/*
 * Wraps values into NamedItem messages for the MessageDispatcher base and routes each delivered
 * item to a ResultListener2. A listener registers with a category mask and a label. onMessage
 * accepts an item when its kind's category bit lies in the mask, or the mask is 0, and the label
 * is empty or equals the item's name. Accepted items are unpacked from their children and passed
 * to a callback chosen by kind, and any exception along the way is swallowed.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MenuList extends MessageDispatcher
{
	private Hashtable labels = new Hashtable(5);

	protected final void addTextItem(int id, String name, String value, String title, int type) {
		NamedItem item;
		(item = new NamedItem(id, name, value)).title = title;
		this.postMessage(item, 5);
	}

	protected final void addListItem(int id, String name, String value, Vector children, int type) {
		NamedItem item;
		(item = new NamedItem(id, name, value)).children = children;
		this.postMessage(item, 5);
	}

	protected final void addTypedListItem(int id, String name, String value, Vector children, int type) {
		NamedItem item;
		(item = new NamedItem(id, name, value)).children = children;
		this.postMessage(item, type);
	}

	public final boolean addLabeled(String label, int mask, Object listener) {
		if (label == null) {
			label = "";
		}
		
		super.addEntry(mask, listener);
		this.labels.put(listener, label);
		return true;
	}

	public final boolean removeEntry(Object listener) {
		if (listener == null) {
			return false;
		} else {
			this.labels.remove(listener);
			return super.removeEntry(listener);
		}
	}

	/**
	 * Maps a kind to one category bit: 0-499 gives 1, 500-999 gives 2, 1000-1498 gives 4, and 5000
	 * and up gives 8. Other kinds give -1 and never pass a nonzero mask.
	 */
	private static int classify(int type) {
		if (type >= 0 && type < 500) {
			return 1;
		}
		
		if (type >= 500 && type < 1000) {
			return 2;
		}
		
		if (type >= 1000 && type < 1499) {
			return 4;
		}
		
		if (type >= 5000) {
			return 8;
		}

		return -1;
	}

	public final void onMessage(int mask, Object listener, Object message) {
		if (message != null && listener != null) {
			try {
				ResultListener2 target = (ResultListener2)listener;
				NamedItem item = (NamedItem)message;
				String label = (String)this.labels.get(target);

				// A listener with a label only accepts items of the same name.
				boolean accepted;
				if (mask == 0) {
					accepted = label == null || label.equals("") || label.equals(item.name);
				} else {
					int itemCategory = classify(item.kind);
					// For example, kind 700 has bit 2, so it passes mask 6 but not mask 5.
					if (itemCategory != -1 && (itemCategory & mask) == itemCategory) {
						accepted = label == null || label.equals("") || label.equals(item.name);
					} else {
						accepted = false;
					}
				}

				if (!accepted) {
					return;
				}

				int category = classify(item.kind);
				Vector children = item.children;
				switch(item.kind) {
				case 100:
				case 101:
				case 102:
				case 104:
				case 105:
				case 106: {
					// An empty children vector throws here, and the catch drops the item.
					Object first = children.elementAt(0);
					Vector rest = new Vector(1);

					for (int i = 1; i < children.size(); ++i) {
						rest.addElement(children.elementAt(i));
					}

					target.onDataWithList(item.kind, first, rest);
					break;
				}
				case 1000: {
					String first = (String)children.elementAt(0);
					String second = (String)children.elementAt(1);
					target.onRecord(item.name, first, second);
					break;
				}
				case 1003:
					children.elementAt(0);
					break;
				case 1004: {
					String first = (String)children.elementAt(0);
					String third = (String)children.elementAt(2);
					String fourth = (String)children.elementAt(3);
					// Child 1 is skipped. The referer becomes a Referer entry only when it is
					// non-null, but supportRange is always put, so a null there throws inside
					// Hashtable.put and no callback is made.
					String referer = (String)children.elementAt(4);
					Boolean supportRange = (Boolean)children.elementAt(5);
					Hashtable params = new Hashtable();
					if (referer != null) {
						params.put("Referer", referer);
					}

					params.put("supportRange", supportRange);
					target.onRecordWithParams(first, third, fourth, params);
					break;
				}
				case 1005:
					// Pairs go through only while the showFps setting is off.
					if (!Settings.getInstance().showFps) {
						target.onPair((String)children.elementAt(0), (String)children.elementAt(1));
					}
					break;
				default:
					// Other kinds route by category: 500-999 go to onList with the raw children,
					// 5000 and up go to onMessage with the title, and the rest are dropped.
					switch(category) {
					case 2:
						target.onList(item.kind, item.children);
						break;
					case 8:
						target.onMessage(item.kind, item.title);
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
			}

		}
	}
}
