package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A run of text (-464), and the WML mtt leaves 83, 196 and 763.
 */
public final class TextNode extends DomNode {
	public char[] chars = null;
	public boolean scripted = false; // -- text inside a scripted element
	public Vector lineRanges = null; // -- int[]{start, count, x, width} per line
	public boolean keepHeight = false;
	public boolean highlighted = false; // -- text of a link
	public int color = 0; // -- 0 = none: Theme.selectColor takes the default text colour
	public boolean active = false; // -- visited link
	public boolean terminal = false;

	public TextNode() {
	}

	public TextNode(short typeCode, int maxAttributes) {
		super(typeCode, maxAttributes);
	}

	public final void writeTo(DataOutputStream stream) throws IOException {
		super.writeTo(stream);
		GeneralUtils.writeNullableUtf(stream, chars == null ? null : new String(chars));
		stream.writeBoolean(scripted);
		stream.writeBoolean(highlighted);
		stream.writeBoolean(active);
		stream.writeInt(color);
		stream.writeBoolean(terminal);
		// -- the wrapped lines, so that a restored page keeps its layout (C)
		int lines = lineRanges == null ? 0 : lineRanges.size();
		stream.writeShort(lines);
		for (int i = 0; i < lines; i++) {
			int[] range = (int[]) lineRanges.elementAt(i);
			for (int j = 0; j < 4; j++) {
				stream.writeInt(range[j]);
			}
		}
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		String text = GeneralUtils.readNullableUtf(stream);
		chars = text == null ? null : text.toCharArray();
		scripted = stream.readBoolean();
		highlighted = stream.readBoolean();
		active = stream.readBoolean();
		color = stream.readInt();
		terminal = stream.readBoolean();
		int lines = stream.readShort();
		lineRanges = lines == 0 ? null : new Vector(lines);
		for (int i = 0; i < lines; i++) {
			int[] range = new int[4];
			for (int j = 0; j < 4; j++) {
				range[j] = stream.readInt();
			}
			lineRanges.addElement(range);
		}
	}
}
