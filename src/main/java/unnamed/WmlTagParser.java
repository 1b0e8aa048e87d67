/*
 * Builds a node tree for a document from tag events. handleTag receives each start, end or
 * self-closing tag, turns the tag name into a numeric code and calls the builder for that code.
 * Each builder makes a node, fills its fields or its byte-array attribute slots from the tag's
 * attributes, attaches it under the node being built and pushes it on the shared stack, so later
 * tags nest inside it. At every start tag the stack top is reread as the parent, and every end tag
 * pops the top. Some builders also add nodes to the owning document's field, element, anchor or
 * event lists, or set its root and title.
 */
package unnamed;

/**
 * Tag parser for WML. Relies on an instance of the Document class it is
 * feeding nodes to.
 */

public final class WmlTagParser extends HtmlTokenizer {

	/**
	 * Keeps the document so builders can set its root and title and add nodes to its lists;
	 * handleTag drops every tag while it is null or closed.
	 */
	public WmlTagParser(Document parentDoc) {
		super();
		context = parentDoc;
	}

	/**
	 * Used for tags whose attributes are not kept; the caller picks the type code, e.g. both code
	 * 67 and code 265 give type -67. The node becomes current and the stack top, so following tags
	 * nest inside it.
	 */
	private void addBareElement(short classID) {
		DomNode child = new DomNode();
		child.setTypeCode(classID);
		if (current != null) {
			current.appendChild(child);
		}
		current = child;
		stack.push(child);
	}

	private void addTypedElement(int id, AttrList attrs) {
		// Only code 0x240 (576) gets the first type code; handleTag also sends 456 here, and that
		// gets the second. Slot 1 starts as false and is not changed here; slot 0 stays unset
		// unless the matching attribute appears.
		DomNode child = new DomNode(id == 0x240 ? (short) 0xFDC0 : (short) 0xFE38, 2);
		child.attributes[1] = GeneralUtils.booleanToBytes(false);
		if (attrs != null) {
			// When an attribute name repeats, the later value overwrites the earlier one, as in
			// the other attribute loops below.
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 0x00D7: {
						child.attributes[0] = GeneralUtils.stringToBytes(attrs
					            .getValue(i));
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		current = child;
		stack.push(child);
	}

	private void addTextElement(AttrList attrs) {
		TextElement child = new TextElement();
		child.setTypeCode((short) 0xFF0A);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 0x044B: {
						String urlDest = attrs.getValue(i);
						// The URL is resolved against lang before it is kept as the node's
						// characters; a null result leaves the text null.
						urlDest = UrlUtils.resolveUrlForRequest(urlDest, lang);
						child.text = urlDest == null ? null : urlDest.toCharArray();
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		// Only pushed, not made current; handleTag rereads the stack top before the next start
		// tag, so the node still becomes the parent of nested tags.
		stack.push(child);
	}

	private void addAttributeElement(AttrList attrs) {
		// Slots 0 and 1 take the string bytes of two attributes and slot 2 holds a false flag set
		// up front; a third attribute goes to styleName instead of a slot.
		DomNode child = new DomNode((short) 0xFF22, 3);
		child.attributes[2] = GeneralUtils.booleanToBytes(false);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				int attrNameId = TypeNames.codeOf(attrName);
				switch (attrNameId) {
					case 0x112: {
						child.attributes[0] = GeneralUtils.stringToBytes(attrs
							    .getValue(i));
							break;
					}
					case 0x01A9: {
						child.attributes[1] = GeneralUtils.stringToBytes(attrs
							    .getValue(i));
							break;
					}
					case 0x0149: {
						child.styleName = attrs.getValue(i);
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		stack.push(child);
	}

	private void addGetElement(AttrList attrs) {
		// Defaults are set first, so a tag without them still has a false flag in slot 1 and the
		// method GET in slot 2; the method attribute below overrides slot 2.
		DomNode child = new DomNode((short) -497, 3);
		child.attributes[1] = GeneralUtils.booleanToBytes(false);
		child.attributes[2] = GeneralUtils.stringToBytes("GET");
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 0x044B: {
						String urlDest = attrs.getValue(i);
						urlDest = UrlUtils.resolveUrlDecoded(urlDest, lang);
						child.attributes[0] = GeneralUtils.stringToBytes(urlDest);
						break;
					}
					case 0x13C:
						child.attributes[2] = GeneralUtils.stringToBytes(attrs
						            .getValue(i));
						break;
					case 0x38: {
						String value = attrs.getValue(i);
						// Only a case-insensitive "true" sets the flag; any other value stores
						// false.
						if (GeneralUtils.equalsIgnoreCaseSafe(value, "true")) {
							child.attributes[1] = GeneralUtils
							            .booleanToBytes(true);
						} else {
							child.attributes[1] = GeneralUtils
							            .booleanToBytes(false);
						}
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		stack.push(child);
	}

	private void addImageElement(AttrList attrs) {
		DisplayItem child = new DisplayItem();
		child.setTypeCode((short) -568);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 93: {
						// backslashes in the source are turned into forward slashes
						attrs.setValue(i, attrs.getValue(i).replace('\\', '/'));
						child.label = UrlUtils.resolveUrlDecoded(attrs.getValue(i), lang);
						break;
					}
					case 218: {
						child.href = attrs.getValue(i);
						break;
					}
					case 223: {
						child.altText = attrs.getValue(i);
						break;
					}
					case 421: {
						// A value that is not a plain integer, such as "50%" or "", is ignored and
						// height keeps its previous value; width below works the same way.
						try {
							child.height = Integer.parseInt(attrs.getValue(i));
						} catch (NumberFormatException e) {
						}
						break;
					}
					case 650: {
						try {
							child.width = Integer.parseInt(attrs.getValue(i));
						} catch (NumberFormatException e) {
						}
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		// Only images whose source resolved to a non-null label go into the document's element
		// list.
		if (child.label != null) {
			context.elements.addItem(child);
		}
		stack.push(child);
	}

	private void addEventElement(AttrList attrs) {
		Control child = new Control();
		child.setTypeCode((short) -730);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 24: {
						try {
							child.size = Long.parseLong(attrs.getValue(i));
						} catch (NumberFormatException e) {
						}
						break;
					}
					case 93: {
						child.label = UrlUtils.resolveUrlDecoded(attrs.getValue(i), lang);
						break;
					}
					case 166: {
						child.format = attrs.getValue(i);
						break;
					}
					case 215: {
						child.name = attrs.getValue(i);
						break;
					}
					case 223: {
						child.altText = attrs.getValue(i);
						break;
					}
					case 274: {
						// typeName keeps the raw text; inputType is set only when that text maps
						// to one of the listed codes, otherwise it keeps its previous value.
						child.typeName = attrs.getValue(i);
						// map the type attribute to the field's numeric kind
						switch (TypeNames.codeOf(child.typeName)) {
							case 71:
								child.inputType = 0;
								break;
							case 164:
								child.inputType = 2;
								break;
							case 221:
								child.inputType = 3;
								break;
							case 321:
								child.inputType = 8;
								break;
							case 365:
								child.inputType = 7;
								break;
							case 423:
								child.inputType = 1;
								break;
							case 464:
								child.inputType = 9;
								break;
							case 543:
								child.inputType = 5;
								break;
							case 560:
								child.inputType = 4;
								break;
							case 580:
								child.inputType = 6;
								break;
						}
						break;
					}
					case 329: {
						child.styleName = attrs.getValue(i);
						break;
					}
					case 415: {
						// This case stores the entity-decoded value and the next stores the raw
						// one; whichever attribute comes later in the tag wins. altText is
						// likewise written by two different codes.
						child.value = MarkupUtils.decodeEntities(attrs.getValue(i));
						break;
					}
					case 507: {
						child.value = attrs.getValue(i);
						break;
					}
					case 617: {
						child.altText = attrs.getValue(i);
						break;
					}
					case 764: {
						// Any Exception is caught, not only number format errors, so a bad length
						// leaves maxLength unchanged.
						try {
							child.maxLength = Long.parseLong(attrs.getValue(i));
						} catch (Exception e) {
						}
						break;
					}
					case 873: {
						child.mode = attrs.getValue(i);
						break;
					}
				}
			}
		}
		// When no text was set, the value doubles as the text; e.g. value "Go" with empty text
		// gives text "Go".
		if ((child.text == null || child.text.length() == 0) && child.value != null) {
			child.text = child.value;
		}
		if (current != null) {
			current.appendChild(child);
		}
		// Every such control goes into the document's field list, whatever its attributes.
		context.fields.addItem(child);
		stack.push(child);
	}

	private void addOptionElement(AttrList attrs) {
		OptionElement child = new OptionElement();
		child.setTypeCode((short) -356);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 215: {
						child.name = attrs.getValue(i);
						break;
					}
					case 415: {
						child.value = attrs.getValue(i);
						break;
					}
					case 496: {
						child.label = attrs.getValue(i);
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		stack.push(child);
		DomNode parent;
		// a selected option makes the latest option the selection of its select
		if (child.selected && (parent = child.getParent()).getTypeCode() == -111) {
			GroupElement select = (GroupElement) parent;
			select.selectedIndex = select.getChildCount() - 1;
		}
	}

	private void addVarElement(AttrList attrs) {
		DomNode child = new DomNode((short) -326, 2);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 49: {
						child.attributes[1] = GeneralUtils.stringToBytes(attrs.getValue(i));
						break;
					}
					case 475: {
						child.attributes[0] = GeneralUtils.stringToBytes(attrs.getValue(i));
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		stack.push(child);
	}

	private void addPrevElement(AttrList attrs) {
		DomNode child = new DomNode((short) -369, 1);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 329: {
						child.styleName = attrs.getValue(i);
						break;
					}
					case 415: {
						child.attributes[0] = GeneralUtils.stringToBytes(attrs.getValue(i));
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		stack.push(child);
	}

	private void addSelectElement(AttrList attrs) {
		GroupElement child = new GroupElement();
		child.setTypeCode((short) -111);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 133: {
						// equalsIgnoreCase is called on the literal, so a null value gives false
						// rather than an exception.
						child.multiple = "true".equalsIgnoreCase(attrs.getValue(i));
						break;
					}
					case 215: {
						child.name = attrs.getValue(i);
						break;
					}
					case 329: {
						child.styleName = attrs.getValue(i);
						break;
					}
					case 415: {
						child.value = attrs.getValue(i);
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		// Select nodes join the document's field list just as the controls built by
		// addEventElement do.
		context.fields.addItem(child);
		stack.push(child);
	}

	private void addGoElement(AttrList attrs) {
		// Same shape as the prev and noop builders: one slot filled from one attribute, plus a
		// style name.
		DomNode child = new DomNode((short) -235, 1);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 329: {
						child.styleName = attrs.getValue(i);
						break;
					}
					case 415: {
						child.attributes[0] = GeneralUtils.stringToBytes(attrs.getValue(i));
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		stack.push(child);
	}

	private void addNoopElement(AttrList attrs) {
		DomNode child = new DomNode((short) -391, 1);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 329: {
						child.styleName = attrs.getValue(i);
						break;
					}
					case 415: {
						child.attributes[0] = GeneralUtils.stringToBytes(attrs.getValue(i));
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		stack.push(child);
	}

	private void addRouteElement(AttrList attrs) {
		ButtonItem child = new ButtonItem();
		child.setTypeCode((short) 0x0084);
		// The node is locked when the navigator's selected tab is a DownloadScreen.
		if (BrowserController.getNavigator().tabs.getSelectedItem() instanceof DownloadScreen) {
			child.locked = true;
		}
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 0x00EF: {
						child.action = attrs.getValue(i);
						break;
					}
					case 0x1AD: {
						child.caption = attrs.getValue(i);
						break;
					}
					case 0x0112: {
						child.theme = attrs.getValue(i);
						break;
					}
					case 0x0204: {
						// Compared exactly, so "TRUE" leaves focused false, unlike the
						// case-insensitive checks in the other builders.
						if (attrs.getValue(i).equals("true")) {
							child.focused = true;
						} else {
							child.focused = false;
						}
						break;
					}
				}
			}
		}
		// When the document is hidden the node is built but neither attached, pushed nor added to
		// the anchors.
		if (!context.hidden) {
			current.appendChild(child);
			stack.push(child);
			if (context != null) {
				context.anchors.addElement(child);
			}
		}
	}

	private void addTextInputElement(AttrList attrs) {
		TextNode child = new TextNode((short) 83, 0);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 0x1AD: {
						String value = attrs.getValue(i);
						child.chars = value == null ? null : value.toCharArray();
						break;
					}
				}
			}
		}
		// Marked terminal; the node keeps only the characters of one attribute.
		child.terminal = true;
		// Needs an open parent, since current is used without a null check.
		current.appendChild(child);
		stack.push(child);
	}

	private void addMusicElement(AttrList attrs) {
		// Four slots: two strings defaulting to empty and two longs defaulting to 0.
		DomNode child = new TextNode((short) 0x02FB, 4);
		child.attributes[0] = GeneralUtils.stringToBytes("");
		child.attributes[1] = GeneralUtils.stringToBytes("");
		child.attributes[2] = GeneralUtils.longToBytes(0L);
		child.attributes[3] = GeneralUtils.longToBytes(0L);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 0x22E: {
						child.attributes[1] = GeneralUtils.stringToBytes(attrs.getValue(i));
						break;
					}
					case 0x165: {
						// Long.parseLong is not guarded here, so a non-numeric value ends the
						// builder with an exception before the node is attached.
						child.attributes[2] = GeneralUtils.longToBytes(Long.parseLong(attrs.getValue(i)));
						break;
					}
					case 0x01E2: {
						child.tagName = attrs.getValue(i);
						break;
					}
				}
			}
		}
		// With no parent open the node becomes the document root.
		if (current == null) {
			context.setRoot(child);
		} else {
			current.appendChild(child);
		}
		stack.push(child);
		String url = GeneralUtils.bytesToString(child.attributes[1]);
		// Stops once the node is in the tree when slot 1 is empty; otherwise that text is written
		// to a fixed record of the record store and the store is reopened.
		if (url == null || url.equals(""))
			return;
		try {
			RecordStore2 pDatabase = RecordStoreCache2.getDb4();
			byte[] rec = GeneralUtils.stringToBytes(url);
			int DB_RECORD = 2097154;
			// Any failure in writing or reopening is caught and ignored, so the node stays in the
			// tree either way.
			pDatabase.writeBytes(DB_RECORD, rec, true);
			RecordStoreCache2.getDb4().reopen();
		} catch (Exception e) {
			// storing the value is best effort
		}
	}

	private void addShareElement(AttrList attrs) {
		DomNode child = new DomNode((short) 0x03E8, 6);
		// Matches attribute names by case-insensitive string comparison, not by code. Slots 3 to 5
		// start as int-encoded zeros; a width, height or id attribute replaces them with the
		// string bytes of its text, e.g. width "120" is stored as text, not as the int 120.
		child.attributes[4] = GeneralUtils.intToBytes(0);
		child.attributes[3] = GeneralUtils.intToBytes(0);
		child.attributes[5] = GeneralUtils.intToBytes(0);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				if (attrName.equalsIgnoreCase("url")) {
					child.attributes[0] = GeneralUtils.stringToBytes(attrs
				            .getValue(i));
				} else if (attrName.equalsIgnoreCase("title")) {
					child.attributes[1] = GeneralUtils.stringToBytes(attrs
				            .getValue(i));
				} else if (attrName.equalsIgnoreCase("imgsrc")) {
					child.attributes[2] = GeneralUtils.stringToBytes(attrs
				            .getValue(i));
				} else if (attrName.equalsIgnoreCase("width")) {
					child.attributes[3] = GeneralUtils.stringToBytes(attrs
				            .getValue(i));
				} else if (attrName.equalsIgnoreCase("height")) {
					child.attributes[4] = GeneralUtils.stringToBytes(attrs
				            .getValue(i));
				} else if (attrName.equalsIgnoreCase("id")) {
					child.attributes[5] = GeneralUtils.stringToBytes(attrs
				            .getValue(i));
				}
			}
		}
		if (current == null) {
			context.setRoot(child);
		} else {
			current.appendChild(child);
		}
		stack.push(child);
	}

	private void addInputFieldElement(AttrList attrs) {
		TextNode child = new TextNode((short) 196, 3);
		// Slot 0 holds a short bit mask that decides below whether the node is kept; it defaults
		// to 0.
		child.attributes[0] = GeneralUtils.intToBytes(0);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 0x0012: {
						child.attributes[2] = GeneralUtils.stringToBytes(attrs
				            .getValue(i));
						break;
					}
					// This code and the one above both write slot 2, so the later attribute wins.
					case 0x019F: {
						child.attributes[2] = GeneralUtils.stringToBytes(attrs
				            .getValue(i));
						break;
					}
					case 0x01FB: {
						String value = attrs.getValue(i);
						child.chars = value == null ? null : value.toCharArray();
						break;
					}
					case 0x0201: {
						child.attributes[0] = GeneralUtils
			            .shortToBytes(Short.parseShort(attrs.getValue(i)));
						break;
					}
				}
			}
		}
		RequestLoader loader = RequestLoader.getInstance();
		// The node joins the tree only when retryCount shares a set bit with the mask: retryCount
		// 5 (binary 101) and mask 4 (100) give 4, so it is added; mask 2 (010) gives 0, so it is
		// dropped. Without the attribute the mask stays 0 and the node is never added.
		if ((loader.retryCount &
				GeneralUtils.readShort(child.attributes[0], 0)) != 0) {
			current.appendChild(child);
			stack.push(child);
		}
	}

	private void addCardElement(AttrList attrs) {
		DomNode child = new DomNode((short) -39, 9);
		// Nine slots; slots 2 and 3 start as false flags and the rest stay unset unless their
		// attribute appears.
		child.attributes[2] = GeneralUtils.booleanToBytes(false);
		child.attributes[3] = GeneralUtils.booleanToBytes(false);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 194: {
						child.attributes[4] = GeneralUtils.stringToBytes(UrlUtils.resolveUrlDecoded(attrs.getValue(i), lang));
						break;
					}
					case 195: {
						child.attributes[5] = GeneralUtils.stringToBytes(UrlUtils.resolveUrlDecoded(attrs.getValue(i), lang));
						break;
					}
					case 215: {
						String title = attrs.getValue(i);
						child.attributes[1] = GeneralUtils.stringToBytes(title);
						// the first one seen becomes the document title
						if (context.getTitle() == null) {
							context.setTitle(title);
						}
						break;
					}
					case 245: {
						child.attributes[7] = GeneralUtils.stringToBytes(attrs.getValue(i));
						break;
					}
					case 357: {
						child.attributes[6] = GeneralUtils.stringToBytes(UrlUtils.resolveUrlDecoded(attrs.getValue(i), lang));
						break;
					}
					case 482: {
						child.attributes[0] = GeneralUtils.stringToBytes(attrs.getValue(i));
						// The id is kept raw in slot 0 and also as tagName with a leading "#",
						// e.g. id "main" gives "#main".
						child.tagName = "#" + attrs.getValue(i);
						break;
					}
					case 499: {
						child.attributes[8] = GeneralUtils.stringToBytes(UrlUtils.resolveUrlDecoded(attrs.getValue(i), lang));
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		// Every node built here goes into the document's event list.
		context.eventNodes.addItem(child);
		stack.push(child);
	}

	private void addMetaElement(AttrList attrs) {
		DomNode child = new DomNode((short) -74, 3);
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				switch (TypeNames.codeOf(attrName)) {
					case 32: {
						child.attributes[1] = GeneralUtils.stringToBytes(attrs.getValue(i));
						break;
					}
					case 329: {
						child.attributes[0] = GeneralUtils.stringToBytes(attrs.getValue(i));
						break;
					}
					case 705: {
						child.attributes[2] = GeneralUtils.stringToBytes(attrs.getValue(i));
						break;
					}
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		stack.push(child);
	}

	private void addRawElement(AttrList attrs) {
		NamedRecord child = new NamedRecord();
		child.setTypeCode((short) -224);
		// Keeps the current lang and a copy of the attribute list instead of reading single
		// attributes, and becomes current like a bare element.
		child.text = lang;
		child.payload2 = new AttrList(attrs);
		if (current != null) {
			current.appendChild(child);
		}
		current = child;
		stack.push(child);
	}

	private void addTimerElement(AttrList attrs) {
		DomNode child = new DomNode((short) -527, 3);
		// Slots 0 and 1 always hold the fixed event names "ontimer" and "onenterforward"; only
		// slot 2 comes from an attribute.
		child.attributes[0] = GeneralUtils.stringToBytes("ontimer");
		child.attributes[1] = GeneralUtils.stringToBytes("onenterforward");
		if (attrs != null) {
			for (int i = 0; i < attrs.count; i++) {
				String attrName = attrs.getName(i);
				if (TypeNames.codeOf(attrName) == 274) {
					child.attributes[2] = GeneralUtils.stringToBytes(attrs.getValue(i));
				}
			}
		}
		if (current != null) {
			current.appendChild(child);
		}
		stack.push(child);
		context.eventNodes.addItem(child);
	}

	private void addDocumentElement() {
		DomNode child = new DomNode((short) -548, 1);
		// The root is set before the node is attached, so it becomes the root even when a parent
		// is open.
		context.setRoot(child);
		if (current != null) {
			current.appendChild(child);
		}
		stack.push(child);
	}

	/**
	 * Calls different methods according to the tag parsed.
	 * 
	 * @param sName
	 *            tag name.
	 * @param attrs
	 *            set of tag attributes.
	 * @param tokenType
	 *            token type (start/end/single tag)
	 */
	public final void handleTag(String sName, AttrList attrs, short tokenType) {
		// Tags arriving with no document or after it is closed are dropped without touching the
		// stack.
		if (context == null || context.closed) {
			return;
		}
		// All tree changes for one tag are made while holding lock.
		synchronized (lock) {
			int type = TypeNames.codeOf(sName);
			// tokenType is a bit set: bit 1 marks a start and bit 2 an end, so a self-closing tag
			// with both bits (3) builds its node and then pops it at once.
			if ((tokenType & 1) > 0) { // a start tag token type
				if (!stack.empty()) {
					// The new node's parent is the stack top; an empty stack leaves current as it
					// was.
					current = (DomNode) stack.peek();
				}
				switch (type) {
					case 39:
						addCardElement(attrs);
						break;
					case 67:
						addBareElement((short) -67);
						break;
					case 74:
						addMetaElement(attrs);
						break;
					case 83:
						addTextInputElement(attrs);
						break;
					case 111:
						addSelectElement(attrs);
						break;
					case 132:
						addRouteElement(attrs);
						break;
					case 138:
						addBareElement((short) -138);
						break;
					case 196:
						addInputFieldElement(attrs);
						break;
					case 213:
					// Codes 213 and 730 both build the same control node.
					case 730:
						addEventElement(attrs);
						break;
					case 220:
						addBareElement((short) -220);
						break;
					case 222:
						addAttributeElement(attrs);
						break;
					case 224:
						addRawElement(attrs);
						break;
					case 235:
						addGoElement(attrs);
						break;
					case 246:
						addTextElement(attrs);
						break;
					case 265:
						// Code 265 reuses type -67, the same as code 67.
						addBareElement((short) -67);
						break;
					case 266:
						addBareElement((short) -266);
						break;
					case 281:
						addBareElement((short) -281);
						break;
					case 326:
						addVarElement(attrs);
						break;
					case 356:
						addOptionElement(attrs);
						break;
					case 369:
						addPrevElement(attrs);
						break;
					case 391:
						addNoopElement(attrs);
						break;
					case 456:
					case 576:
						// Both codes come here; addTypedElement tells them apart by the code it is
						// passed.
						addTypedElement(type, attrs);
						break;
					case 471:
						addBareElement((short) -471);
						break;
					case 497:
						addGetElement(attrs);
						break;
					case 527:
						addTimerElement(attrs);
						break;
					case 547:
						addBareElement((short) -547);
						break;
					case 548:
						addDocumentElement();
						break;
					case 568:
						addImageElement(attrs);
						break;
					case 661:
						addBareElement((short) -661);
						break;
					case 763:
						addMusicElement(attrs);
						break;
					case 924:
						addBareElement((short) -924);
						break;
					case 937:
						addBareElement((short) -937);
						break;
					default:
						// Names with no known code are checked against four special names,
						// ignoring case; anything else becomes a generic node that keeps the tag
						// name and a copy of its attributes and opens as the new parent.
						if (sName.equalsIgnoreCase("mttsnapshot")) {
							addShareElement(attrs);
							break;
						}
						if (sName.equalsIgnoreCase("mttbmnum")) {
							// Passes the bookmark count as a string to appendText instead of
							// building a node.
							appendText(String.valueOf(BookmarkScreen.bookmarkCount()));
							break;
						}
						if (sName.equalsIgnoreCase("mttreadhist")) {
							showHistory(attrs);
							break;
						}
						if (sName.equalsIgnoreCase("mttpush")) {
							sendAction(attrs);
							break;
						}
						DomNode child = new TitledItem();
						child.setTypeCode((short) 0x02FD);
						((TitledItem) child).title = sName;
						((TitledItem) child).content = new AttrList(attrs);
						if (current != null) {
							current.appendChild(child);
						}
						current = child;
						stack.push(child);
				}
			}
			if ((tokenType & 2) > 0) { // an end tag token type
				// The stack is also locked here. The bottom entry is never popped, so extra end
				// tags cannot empty it, and the top is popped whatever tag pushed it.
				synchronized (stack) {
					if (stack.size() > 1) {
						stack.pop();
					}
				}
				// The end tag with code 548, the tag whose start builds the root, stops parsing
				// and calls closeCurrent.
				if (TypeNames.codeOf(sName) == 548) {
					parsing = false;
					closeCurrent();
				}
			}
		}
	}

}
