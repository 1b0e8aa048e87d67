package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A select (±111); its children are the options.
 */
public final class GroupElement extends DomNode {
	public int selectedIndex = -1;
	public int startOffset = 0; // -- the selection the page came with
	public int endOffset = -1; // -- highlighted row of the open list
	public boolean multiple = false;
	public String value = null; // -- preset value
	public String name = null;

	// -- geometry of the open list
	public int spacing = 0;
	public int x = 0;
	public int height = 0;
	public int width = 0;
	public Bounds2 style = null;

	/**
	 * Returns the text of the selected option.
	 */
	public final char[] selectedText() {
		DomNode option = getChild(selectedIndex);
		if (option == null) {
			return null;
		}
		for (DomNode node = option.firstChild; node != null; node = node.nextSibling) {
			if (node.getTypeCode() == -464) {
				return ((TextNode) node).chars;
			}
		}
		return null;
	}

	public final void writeTo(DataOutputStream stream) throws IOException {
		super.writeTo(stream);
		stream.writeInt(selectedIndex);
		stream.writeInt(startOffset);
		stream.writeBoolean(multiple);
		GeneralUtils.writeNullableUtf(stream, value);
		GeneralUtils.writeNullableUtf(stream, name);
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		selectedIndex = stream.readInt();
		startOffset = stream.readInt();
		multiple = stream.readBoolean();
		value = GeneralUtils.readNullableUtf(stream);
		name = GeneralUtils.readNullableUtf(stream);
	}
}
