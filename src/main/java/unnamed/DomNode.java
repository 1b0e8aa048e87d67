/*
 * Models a node of a document tree whose children form a singly linked list through firstChild and
 * nextSibling, with parent links back up. Each node carries a type code, layout bounds, a shared
 * computed style, byte-array attributes and bit flags for enabled, selected and a cached
 * needsValue result. writeTo and readFrom serialize a whole subtree recursively, and createByType
 * builds the right node class for each child type code read back. Computed styles are deduplicated
 * through the static POOL, so clearPool must run before a write pass and before the matching read
 * pass for style indices to line up on both sides.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Класс, представляющий собой элемент DOM - дерева.
 */
public class DomNode {
	/**
     * Reference to parent DomNode item.
     */
	public DomNode parent = null;
	
	/**
	 *    Ссылка на следующий за текущим узел
	 */
	public DomNode nextSibling = null;
	
	/**
	 *    Ссылка на первый вложенный узел.
	 */
	public DomNode firstChild = null;
	
	/**
	 * Список слов, полученных методом splitWords().
	 */
	public Vector words = null;
	
	public String tagName = null;
	
	/**
	 * Наименование стиля.
	 */
	public String styleName = null;
	
	/**
	 * Рамки отображения узла.
	 */
	Bounds2 scope = null;
	
	/**
	 * Числовой код типа узла.
	 */
	public short typeCode = 765;
	
	/**
	 * Ссылка на элемент общего пула стилей. Может быть <code>null</code>.
	 */
	public ComputedStyle poolEntry = null;
	
	/**
	 *  Determines if DomNode item is enabled.
	 */
	private static byte FLAG_ENABLED = 0x01;
	
	/**
	 *  Determines if DomNode is selected.
	 */
	private static byte FLAG_SELECTED = 0x02;
	
	/**
	 * Флаг, хранящий результат метода needsValue().
	 */
	private static byte FLAG_CACHED = 0x04;
	
	/**
	 * Флаг, определяющий произведенный вызов needsValue
	 * для данного узла.
	 */
	private static byte FLAG_COMPUTED = 0x08;
	
	/**
	 * Битовые флаги узла.
	 */
	private byte flags = 0;
	
	/**
	 * Пул комплектов стиля.
	 */
	private static Vector POOL = null;
	
	/**
	 * Массив аттрибутов DomNode
	 */
	public byte[][] attributes = null;
	
	/**
	 * Значение поля "jsnode".
	 */
	public String scriptText;
	
	/**
	 * Значение поля "pd".
	 */
	public String payload;
	
	public DomNode() {
	}
	
	/**
	 * Creates a node with the given type code and an attribute array of maxAttributes empty slots,
	 * which createByType then fills with per-type defaults; the no-argument constructor leaves
	 * attributes null and typeCode at its default of 765.
	 */
	public DomNode(short typeCode, int maxAttributes) {
		this();
		this.typeCode = typeCode;
		attributes = new byte[maxAttributes][];
	}
    
    /**
     * Stores a named value: "jsnode" goes to scriptText and "pd" to payload; any other name,
     * including null, is ignored.
     */
    public final void setField(String name, String value) {
    	if ("jsnode".equals(name)) {
    		scriptText = value;
    	}
    	else if ("pd".equals(name)) {
    		this.payload = value;
    	}
    }
	
	/**
	 * Returns <code>true</code> if the enabled flag is set.
	 */
	public final boolean isEnabled() {
		// Masks one bit out of the flags byte; the same byte also holds the needsValue cache bits
		// and is written and read whole by writeTo and readFrom.
		return (flags & FLAG_ENABLED) == FLAG_ENABLED;
	}
	
	/**
	 * Returns <code>false</code> if the style of this node or of any
	 * of its parents makes it unreachable.
	 */
	public final boolean isReachable() {
		// A node is unreachable when its own computed style has floating equal to 1; nodes without
		// a pool entry pass this test.
		if ((poolEntry != null) && (poolEntry.floating == 1)) {
        		return false;
        	}
		// Recurses up the parent chain, so the cost grows with depth and one floating ancestor
		// makes every descendant unreachable.
		if ((parent != null) && (parent.isReachable() == false)) {
			return false;
		}
		return true;		
	}
	
	/**
	 * Sets or clears the enabled flag.
	 * @param enabled <code>true</code> to set the flag.
	 */
	public final void setEnabled(boolean enabled) {
		if (enabled) {
			flags |= FLAG_ENABLED;
		}
		else {
			// ~FLAG_ENABLED promotes to int, and the compound assignment narrows the result back
			// to byte, clearing only the 0x01 bit.
			flags &= ~FLAG_ENABLED;
		}
	}
	
	/**
     * Returns <code>true</code> if the selected flag is set.
	 */
	public final boolean isSelected() {
		return (flags & FLAG_SELECTED) == FLAG_SELECTED;
	}
	
	/**
	 * Sets or clears the selected flag.
	 * @param selected <code>true</code> to set the flag.
	 */
	public final void setSelected(boolean selected) {
		if (selected) {
			flags |= FLAG_SELECTED;
		}
		else {
			flags &= ~FLAG_SELECTED;
		}
	}
	
	/**
	 * Определяет по типу узла, нужно ли сохранять его значение.
	 * Результат запоминается во флагах узла.
	 */
	public final boolean needsValue() {
		// Only a cached true short-circuits; a false result leaves FLAG_CACHED clear, so the
		// switch runs again on each later call.
		if ((flags & FLAG_CACHED) == FLAG_CACHED) {
			return true;
		}
		boolean res = false;
		
		switch (typeCode) {
			case -576:
			case -456:
			case -111:
			case 83:
			case 111:
			case 132:
			case 196:
			case 493:
			case 1000:
				res = true;
				break;
			// These codes must be TextElement instances, as createByType builds for both; the node
			// qualifies only if it has text or scriptText and also at least one child.
			case 246:
			case -246:
				res = ((TextElement)this).text != null || ((TextElement)this).scriptText != null;
				res &= this.firstChild != null;
				break;
			// Requires a non-null parent; the node qualifies unless that parent has type code 246
			// or -246.
			case 568:
			case -568:
				res = !((parent.typeCode == -246 || parent.typeCode == 246));
				break;				
			// Requires a Control instance; every input type except 3 qualifies.
			case -730:
				res = ((Control)this).inputType != 3;
				break;
			// Uses the scriptText field, which setField fills from "jsnode" and readFrom restores.
			case -464:
				res = this.scriptText != null;
				break;			
			default:
				res = false;
				break;
		}
		// Stores the result in FLAG_CACHED and marks FLAG_COMPUTED; both live in flags, so they
		// travel with the node through writeTo and readFrom.
		if (res) {
			flags |= FLAG_CACHED;
		}
		else {
			flags &= ~FLAG_CACHED;
		}
		flags |= FLAG_COMPUTED;
		return res;
	}
	
	/**
	 * Sets scope value.
	 * @param obj Bounds2 item. May not be <code>null</code>, it will
	 * cause <code>NullPointerException</code>.
	 */
	public final void setScope(Bounds2 obj) {
		// The explicit check makes a missing bounds object fail here rather than later in
		// assignScope or isInRange.
		if (obj == null) {
			throw new NullPointerException();
		}
		scope = obj;
	}
	
	/**
	 * Sets scope to this node and carries its larger bottom bound
	 * up to the scopes of the parents.
	 */
	public final void assignScope(Bounds2 arg) {
		// Walks upward from this node, growing each ancestor's bottom edge to cover its child.
		// Example: if this node's bottom is 50, its parent's is 40 and the grandparent's is 60,
		// the parent's bottom becomes 50, then the walk stops at the grandparent because 60 is not
		// less than 50.
		DomNode domNode = this;
		Bounds2 domNodeScope = arg;
		
		while (domNode != null) {
			// On later passes this reassigns the parent's own scope object, so it changes nothing
			// but keeps the loop uniform.
			domNode.setScope(domNodeScope);
			
			if (domNode.parent != null) {
				Bounds2 parentScope = domNode.parent.scope;
				// The walk ends at the root, at the first ancestor without a scope, or at one
				// whose bottom already reaches the child's.
				if (parentScope != null) {
					if (parentScope.bottom < domNode.scope.bottom) {
						parentScope.bottom = domNode.scope.bottom;
						domNode = domNode.parent;
						domNodeScope = parentScope; 
					}
					else {
						domNode = null;
					}
				}
				else {
					domNode = null;
				}
			}
			else {
				domNode = null;
			}
		}
	}
	
	/**
	 * Returns Bounds2 object assigned to this subNode.
	 */
	public final Bounds2 getScope() {
		return scope;
	}
	
	/**
	 * Returns <code>true</code> if the specified coordinates are in the
	 * bounds of the subnode.
	 *
	 */
	public boolean isInRange(int x, int y) {
		// A node with no scope reports no hit for any point.
		if (scope != null) {			
			return scope.getBounds().contains(x, y);
		}
		else {
			return false;
		}
	}
	
	public final DomNode getParent() {
		return parent;
	}
	
	/**
	 * Appends DomNode to the end of the children list.
	 * 
	 * @param item Item to add to children list.
	 */
	public void appendChild(DomNode item) {
		// Reparents the item and walks to the end of the sibling chain, so appending takes time
		// linear in the number of children.
		if (item == null) {
			throw new NullPointerException();
		}
		item.parent = this;
		
		if (firstChild == null) {
        		firstChild = item;
        	} else {
        	    	DomNode currentNode = firstChild;
        		while (currentNode.nextSibling != null) {
        		    	currentNode = currentNode.nextSibling;
        		}
        		currentNode.nextSibling = item;
        	}
        // Clearing nextSibling cuts off any chain the item still carried, so only the item itself
        // joins this list.
        item.nextSibling = null;	
	}
	
	/**
	 * Remove subitem from the list of subNodes.
	 * 
	 * <b>NB: Removes the item only from the direct children of this node.</b>
	 * 
	 * @param childNode - subNode to remove.
	 * 
	 * @return subNode that was removed (the same as the one received) or null .
	 */
	public final DomNode removeChild(DomNode childNode) {
		// Searches only this node's direct child list by identity; returns null when there are no
		// children or the node is not among them.
		if (childNode == null) {
			throw new NullPointerException();
		}
		if (this.firstChild == null) {
			return null;
		}
		DomNode result;
		// Removing the head just advances firstChild to the second child.
		if (firstChild == childNode) {
			firstChild = firstChild.nextSibling;
			return childNode;
		}
		DomNode currentChild = firstChild;
		DomNode childPrev = firstChild;
		// childPrev trails currentChild by one so a match can be unlinked by pointing its
		// predecessor past it.
		for (currentChild = firstChild.nextSibling; currentChild != null; 
		    	currentChild = currentChild.nextSibling) {
		    	
			if (currentChild == childNode) {
				childPrev.nextSibling = currentChild.nextSibling;
				currentChild.nextSibling = null;
				result = childNode;
				return result;
			} else {
				childPrev = currentChild;
			}
		}
		return null;
	}
	
	
	/**
	 * Unlinks all children of this node.
	 */
	public final void removeAllChildren() {
		// Saves each next pointer before clearing the current node's link, so the walk can
		// continue while every sibling link is broken.
		DomNode deletingItem = this.firstChild;
		DomNode deletedItem = null;
		while (deletingItem != null) {
			deletedItem = deletingItem;
			deletingItem = deletingItem.nextSibling;
			deletedItem.nextSibling = null;
		}
		firstChild = null;
	}
	
	/**
	 * Returns a number of subitems for a specific element.
	 * 
	 * @return number of direct children.
	 */
	public int getChildCount() {
		// Counts direct children only, by walking the sibling chain; zero when firstChild is null.
		int count = 0;
		DomNode item = firstChild;
		while (item != null) {
			item = item.nextSibling;
			count++;
		}

		return count;
	}
	
	/**
	 * Returns a subNode with specified index.
	 * @param i index of a desired child. Counting starts from zero.
	 * @return DomNode item with specified index.
	 */
	public DomNode getChild(int i) {
		// Negative indexes return null, and an index at or past the child count also returns null
		// because the walk runs out of siblings. Example: with three children, getChild(2) returns
		// the last and getChild(3) returns null.
		if (i < 0) {
			return null;
		}
		DomNode result = null;
		DomNode item = firstChild;
		int currentNumber = 0;
		while (item != null && currentNumber < i) {
			item = item.nextSibling;
			currentNumber++;
		}
		result = item;
		return result;
	}
	
	public final void setTypeCode(short typeCode) {
		this.typeCode = typeCode;
	}
	
	public final int getTypeCode() {
		return typeCode;
	}
	
	/**
	 * Returns the name of the type of this node.
	 * 
	 * @return name of the node.
	 */
	public String getTypeName() {
		// Uses the absolute value, so a code and its negation, such as 246 and -246, share one
		// name.
		return TypeNames.getName(Math.abs(typeCode));
	}
	
    	/**
    	 * Appends the whitespace-separated words of text to words, creating the Vector on first
    	 * use and keeping earlier words; a null text throws NullPointerException.
    	 */
    	public final void splitWords(String text) {
    		StringBuffer symbol = new StringBuffer();
    		String word = null;
    		char c = ' ';
    		for (int i = 0; i < text.length(); i++) {
    			c = text.charAt(i);
    			switch (c) {
    				case '\r':
    				case '\n':
    				case '\t':
    				case ' ':
    					// word is null while non-whitespace characters are being gathered, so only
    					// the first whitespace after a run flushes it and further whitespace in a
    					// row is skipped. Example: "ab  c" gives "ab" and "c".
    					if (word == null) {
    						word = symbol.toString().trim(); 						
    						if (word.length() > 0) {
    							if (words == null) {
									words = new Vector(1);
    							}
    							words.addElement(word);
    						}
							symbol.setLength(0);
    					}
    					break;
    				default:
    					word = null;
    					symbol.append(c); 					
    					break;
    			}    			
    		}
    		// Flushes a trailing word that has no whitespace after it.
    		if (symbol.length() > 0) {
    				word = symbol.toString().trim();
    				if (word.length() > 0) {
    					if (words == null) {
    						words = new Vector(1);
    					}
    					words.addElement(word);
    				}
    				symbol.setLength(0);
    		}
    	}
    	
    	
	/**
	 * Creates the shared style pool or empties it, so style indices start at zero for the next
	 * write or read pass.
	 */
	public static void clearPool() {
		if (POOL == null) {
			POOL = new Vector();
		}
		else {
			POOL.removeAllElements();
		}		
	}
	
	/**
	 * Drops the pool entirely; clearPool must run again before a readFrom or writeTo that meets a
	 * style.
	 */
	public static void releasePool() {
		if (POOL != null) {
			POOL.removeAllElements();
			POOL = null;
		}
	}
	
	/**
	 * Reads the layout produced by writeTo in the same field order: type code, tag name, flags,
	 * style name, optional bounds, style reference, children, scriptText, payload, attributes.
	 */
	public void readFrom(DataInputStream di) throws IOException {
		typeCode = di.readShort();
		
		tagName = GeneralUtils.readNullableUtf(di);
		
		flags = di.readByte();
		
		styleName = GeneralUtils.readNullableUtf(di);
		
		boolean isScopeDefined = false;
		if (isScopeDefined = di.readBoolean()) {
			scope = new Bounds2();
			scope.readFrom(di);
		}
		short poolEntryRef = (short)0;
		// The style reference is -1 for a style stored inline, which is then appended to POOL; a
		// positive n means POOL entry n-1; 0 means no style. Example: the first distinct style
		// arrives as -1 and lands at index 0, and a later equal one arrives as 1 and reuses it.
		if ((poolEntryRef = di.readShort()) < 0) {
			poolEntry = new ComputedStyle();
			poolEntry.readFrom(di);
			POOL.addElement(poolEntry);
		}
		else if (poolEntryRef > 0) {
			poolEntry = (ComputedStyle) POOL.elementAt(poolEntryRef - 1);
		}
		else {
			poolEntry = null;
		}

		DomNode lastChild = null;
		boolean isFirst = true;
		boolean hasField = false;
		boolean hasSubField = false;
		// A leading boolean tells whether any children follow; each child is preceded by its type
		// code and followed by a boolean saying whether another sibling comes after it.
		if (hasField = di.readBoolean()) {
			do {
				try {
					short fieldType = (short)0;
					// createByType picks the node class for the code; the child's readFrom then
					// reads the type code again, because writeTo writes it both before the child
					// and as the child's first field.
					DomNode ce = createByType(fieldType = di.readShort());
					
					if (ce != null) {
						ce.readFrom(di);
						
						// Children are linked in stream order by tracking the last one, and the
						// first one read becomes firstChild.
						if (lastChild != null) {
							lastChild.nextSibling = ce;
						}
						lastChild = ce;
						lastChild.parent = this;
						
						if (isFirst) {
							firstChild = lastChild;
							isFirst = false;
						}
						
						if (hasSubField = di.readBoolean()) {
							hasField = true;
						}
						else {
							hasField = false;
						}
					}
				}
				catch (Exception ex) {
					// Any failure while reading a child, including a runtime exception, reaches
					// the caller as an IOException carrying the original exception's text.
					throw new IOException("Exception " + ex.toString());
				}
			}
			while (hasField);
		}
		
		scriptText = GeneralUtils.readNullableUtf(di);
		payload = GeneralUtils.readNullableUtf(di);
		
		byte leng = 0;
		// Attributes are a byte count, then for each slot an int length and that many bytes; a
		// zero length leaves the slot null. A positive count replaces any defaults createByType
		// set, while a count of 0 keeps them.
		if ((leng = di.readByte()) > 0) {
			attributes = new byte[leng][];
			int al = 0;
			for (int i = 0; i < leng; i++) {
				if ((al = di.readInt()) > 0) {
					attributes[i] = new byte[al];
					di.readFully(attributes[i]);
				}
			}
		}
	}
        
	/**
	 * Записывает в выходной поток данные объекта. 
	 * @param do1 output stream to write data to.
	 * @throws IOException
	 */
	public void writeTo(DataOutputStream do1) throws IOException {
		// Writes the subtree depth-first; readFrom must consume the fields in exactly this order.
		do1.writeShort(typeCode);
		
		GeneralUtils.writeNullableUtf(do1, tagName);

		do1.writeByte(flags);
		
		GeneralUtils.writeNullableUtf(do1, styleName);
		
		// A boolean tells the reader whether bounds follow.
		if (scope != null) {
			do1.writeBoolean(true);
			scope.writeTo(do1);
		}
		else {
			do1.writeBoolean(false);
		}
		if (poolEntry != null) {
			Object[] entryInfo = null;
			Boolean isPresent;
			
			// findOrAddPoolEntry matches the style against POOL with isSameAs; a new style is
			// written inline after -1 and added to the pool, and a known one is written as its
			// index plus 1, keeping 0 free for no style.
			if ((entryInfo = findOrAddPoolEntry(POOL, poolEntry)) != null) {
				if ((isPresent = (Boolean)entryInfo[1]) == false) {
					do1.writeShort(-1);
					poolEntry.writeTo(do1);
				}
				else {
					do1.writeShort(((Integer)entryInfo[2]).shortValue() + 1);					
				}
			}
		}
		else {
			do1.writeShort((short)0);
		}
		
		DomNode domNode = null;
		boolean isLeaf = true;
		// Each child is written as its type code, its full subtree, and a boolean that is true
		// while more siblings follow; a node without children writes a single false.
		if ((domNode = firstChild) != null) {
			do1.writeBoolean(true);
			while (domNode != null) {
				do1.writeShort(domNode.typeCode);
				domNode.writeTo(do1);
				if (domNode.nextSibling != null) {
					do1.writeBoolean(true);
				}
				else {
					do1.writeBoolean(false);
				}
				if (domNode.firstChild != null) {
					isLeaf = false;
				}
				domNode = domNode.nextSibling;
			}
		}
		else {
			do1.writeBoolean(false);			
			this.parent = null;
		}
		
		if (isLeaf) {
			firstChild = null;
		}

		// Strings go through writeNullableUtf so readNullableUtf can restore a null as null.
		GeneralUtils.writeNullableUtf(do1, scriptText);
		GeneralUtils.writeNullableUtf(do1, payload);
		
		// A null or empty attribute array is written as count 0; null or empty slots are written
		// as length 0 and come back null.
		if (attributes == null || attributes.length == 0) {
			do1.writeByte((byte)0);
		}
		else {
			// The count is cast to byte, so it round-trips only for arrays of up to 127 slots;
			// createByType allocates at most 16.
			do1.writeByte((byte)attributes.length);
			for (int i = 0; i < attributes.length; i++) {
				if (attributes[i] == null || attributes[i].length == 0) {
					do1.writeInt(0);
				}
				else {
					do1.writeInt(attributes[i].length);
					do1.write(attributes[i], 0, attributes[i].length);
				}
			}
		}
	}
	
	/**
	 * Ищет в пуле равный стиль и добавляет его, если он не найден.
	 * @return массив: найденный или добавленный элемент, признак того,
	 * что он уже был в пуле, и его индекс.
	 */
	public static Object[] findOrAddPoolEntry(Vector pool, ComputedStyle entry) {
		// Returns an array of three: the pooled style, a Boolean telling whether it was already
		// present, and its index as an Integer.
		Object[] result = new Object[3];
		
		if (entry != null && pool != null) {
			ComputedStyle tempEntry = null;
			int i = 0;
			// Linear search from index 0, so the first equal entry wins and an equal style is
			// never added twice.
			for (i = 0; i < pool.size(); i++) {
				tempEntry = (ComputedStyle) pool.elementAt(i); 
				if (tempEntry.isSameAs(entry)) {
					result[0] = tempEntry;
					result[1] = new Boolean(true);
					result[2] = new Integer(i);
					return result;
				}
			}
			// Reached only when no match was found, so i equals the old size, which becomes the
			// new entry's index. Example: with two entries and no match, the style is added at
			// index 2.
			if (i == pool.size()) {
				pool.addElement(entry);
				result[0] = entry;
				result[1] = new Boolean(false);
				result[2] = new Integer(i);	
			}	
		}
		else {
			// With a null entry or pool, only slot 0 is set and the Boolean and index stay null.
			result[0] = entry;
		}
		return result;
	}
	
	
	/**
	 * Рекурсивно обновляет дочерние элементы дерева.
	 */
	public void updateTree() {
		// Visits every child recursively; the base class does nothing else per node, so any
		// per-node work comes from subclasses that override this method.
		DomNode node = firstChild;
		while (node != null) {
			node.updateTree();
			node = node.nextSibling;
		}
	}
	
	/**
	 * Creates a node for the given type code, or returns <code>null</code>
	 * for an unknown code.
	 */
	public static DomNode createByType(int type) {
		// Returns a fresh node for a type code, or null for an unknown code. Codes in the first
		// group get a plain DomNode with the default type code 765 and no attributes, relying on
		// readFrom to read the real type code. Other codes get a subclass, or a DomNode with a
		// fixed number of attribute slots, some preset to defaults encoded by GeneralUtils.
		DomNode result = null;
		switch (type) {
			case -937:
			case -924:
			case -661:
			case -547:
			case -471:
			case -281:
			case -266:
			case -220:
			case -138:
			case -67:
			case 12:
			case 17:
			case 29:
			case 34:
			case 53:
			case 67:
			case 69:
			case 107:
			case 108:
			case 127:
			case 138:
			case 187:
			case 192:
			case 197:
			case 201:
			case 202:
			case 203:
			case 212:
			case 215:
			case 217:
			case 220:
			case 224:
			case 243:
			case 266:
			case 281:
			case 313:
			case 320:
			case 326:
			case 389:
			case 392:
			case 427:
			case 435:
			case 462:
			case 484:
			case 547:
			case 552:
			case 661:
			case 743:
				result = new DomNode();
				break;
			case -730:
				result = new Control();
				break;
			case -576:
				result = new DomNode((short)-576, 2);
				result.attributes[1] = GeneralUtils.booleanToBytes(false);
				break;
			case -568:
				result = new DisplayItem();
				break;
			case -548:
				result = new DomNode((short)-548, 1);
				break;
			case -527:
				result = new DomNode((short)-527, 3);
				result.attributes[0] = GeneralUtils.stringToBytes("ontimer");
				result.attributes[1] = GeneralUtils.stringToBytes("onenterforward");
				break;
			case -497:
				result = new DomNode((short)-497, 3);
				result.attributes[1] = GeneralUtils.booleanToBytes(false);
				result.attributes[2] = GeneralUtils.stringToBytes("GET");
				break;
			case -464:
			case 464:
				result = new TextNode();
				break;
			case -456:
				result = new DomNode((short)-576, 2);
				break;
			case -391:
				result = new DomNode((short)-391, 1);
				break;
			case -369:
				result = new DomNode((short)-369, 1);
				break;
			case -356:
				result = new OptionElement();
				break;
			case -326:
				result = new DomNode((short)-326, 2);
				break;
			case -246:
				result = new TextElement();
				break;
			case -235:
				result = new DomNode((short)-235, 1);
				break;
			case -224:
				result = new NamedRecord();
				break;
			case -222:
				result = new DomNode((short)-222, 3);
				result.attributes[2] = GeneralUtils.booleanToBytes(false);
				break;
			case -111:
				result = new GroupElement();
				break;
			case -74:
				result = new DomNode((short)-74, 3);
				break;
			case -39:
				result = new DomNode((short)-39, 9);
				result.attributes[2] = GeneralUtils.booleanToBytes(false);
				result.attributes[3] = GeneralUtils.booleanToBytes(false);
				break;
			case 74:
				result = new DomNode((short)74, 2);
				break;
			case 83:
				result = new TextNode((short)83, 0);
				break;
			case 111:
				result = new GroupElement();
				break;
			case 112:
				result = new DomNode((short)112, 16);
				result.attributes[1] = GeneralUtils.intToBytes(1);
				result.attributes[2] = GeneralUtils.intToBytes(1);
				result.attributes[3] = GeneralUtils.intToBytes(0);
				result.attributes[4] = GeneralUtils.intToBytes(0);
				result.attributes[5] = GeneralUtils.intToBytes(0);
				result.attributes[6] = GeneralUtils.intToBytes(0);
				result.attributes[9] = GeneralUtils.stringToBytes("#ffffff");
				result.attributes[10] = GeneralUtils.stringToBytes("#000000");
				result.attributes[11] = GeneralUtils.intToBytes(0);
				result.attributes[12] = GeneralUtils.intToBytes(0);
				result.attributes[13] = GeneralUtils.intToBytes(0);
				result.attributes[14] = GeneralUtils.booleanToBytes(false);
				result.attributes[15] = GeneralUtils.booleanToBytes(false);
				break;
			case 132:
				result = new ButtonItem();
				break;
			case 149:
				result = new DomNode((short)149, 4);
				result.attributes[3] = GeneralUtils.booleanToBytes(false);
				break;
			case 158:
				result = new DomNode((short)158, 1);
				break;
			case 177:
				result = new DomNode((short)177, 2);
				result.attributes[1] = GeneralUtils.intToBytes(0);
				break;
			case 180:
				result = new DomNode((short)180, 3);
				break;
			case 196:
				result = new TextNode((short)196, 3);
				result.attributes[0] = GeneralUtils.intToBytes(0);
				break;
			case 207:
				result = new DomNode((short)207, 1);
				break;
			case 242:
				result = new DomNode((short)242, 2);
				result.attributes[0] = GeneralUtils.booleanToBytes(false);
				result.attributes[1] = GeneralUtils.intToBytes(1);
				break;
			case 244:
				result = new DomNode((short)244, 1);
				break;
			case 246:
				result = new TextElement();
				break;
			case 259:
				result = new FormElement();
				break;
			case 282:
				result = new DomNode((short)282, 2);
				result.attributes[1] = GeneralUtils.intToBytes(-1);
				break;
			case 284:
				result = new DomNode((short)284, 5);
				break;
			case 295:
				result = new DomNode((short)295, 2);
				break;
			case 325:
				result = new DomNode((short)325, 3);
				break;
			case 343:
				result = new DomNode((short)343, 2);
				break;
			case 356:
				result = new OptionElement();
				break;
			case 424:
				result = new DomNode((short)424, 2);
				break;
			case 425:
				result = new DomNode((short)425, 1);
				break;
			case 474:
				result = new DomNode((short)474, 2);
				break;
			case 493:
				result = new StoredItem();
				break;
			case 568:
				result = new DisplayItem();
				break;
			case 636:
				result = new DomNode((short)636, 10);
				break;
			case 690:
				result = new DomNode((short)690, 9);
				break;
			case 763:
				result = new TextNode((short)763, 4);
				result.attributes[0] = GeneralUtils.stringToBytes("");
				result.attributes[1] = GeneralUtils.stringToBytes("");
				result.attributes[2] = GeneralUtils.longToBytes(0L);
				result.attributes[3] = GeneralUtils.longToBytes(0L);
				break;
			case 765:
				result = new TitledItem();
				break;
			case 1000:
				result = new DomNode((short)1000, 6);
				result.attributes[3] = GeneralUtils.intToBytes(0);
				result.attributes[4] = GeneralUtils.intToBytes(0);
				result.attributes[5] = GeneralUtils.intToBytes(0);
				break;
			case 1001:
				// This code also reads the URL and label of the page view in the currently
				// selected tab, so it needs a navigator whose selected tab is a ScreenController.
				result = new DomNode((short)1001, 9);
				ViewController vc = 
					((ScreenController)BrowserController.getNavigator().
						tabs.getSelectedItem()).pageView;
				String link = vc.getUrl();
				String title = vc.getLabel();
				result.attributes[0] = GeneralUtils.intToBytes(0);
				result.attributes[1] = GeneralUtils.intToBytes(0);
				result.attributes[2] = GeneralUtils.stringToBytes("");
				result.attributes[3] = GeneralUtils.shortToBytes((short)0);
				result.attributes[4] = GeneralUtils.intToBytes(0);
				result.attributes[5] = GeneralUtils.stringToBytes("");
				result.attributes[6] = GeneralUtils.stringToBytes("");
				result.attributes[7] = GeneralUtils.stringToBytes(link);
				result.attributes[8] = GeneralUtils.stringToBytes(title);
				break;
			default:
				break;
		}
		return result;
	}
	
}
