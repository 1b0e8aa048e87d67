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
	public int color = -1;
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
		stream.writeInt(color);
		stream.writeBoolean(terminal);
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		String text = GeneralUtils.readNullableUtf(stream);
		chars = text == null ? null : text.toCharArray();
		scripted = stream.readBoolean();
		highlighted = stream.readBoolean();
		color = stream.readInt();
		terminal = stream.readBoolean();
	}
}
