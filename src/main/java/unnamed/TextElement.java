package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A link (&lt;a&gt;, ±246): its address is in <code>text</code>.
 */
public final class TextElement extends DomNode {
	public char[] text = null; // -- href
	public boolean focusable = false;
	public int flags2 = 0; // -- number of the history entry
	public String caption = null;
	public String value = null;
	public String extra = null;
	public String name = null;

	public final void writeTo(DataOutputStream stream) throws IOException {
		super.writeTo(stream);
		GeneralUtils.writeNullableUtf(stream, text == null ? null : new String(text));
		stream.writeBoolean(focusable);
		stream.writeInt(flags2);
		GeneralUtils.writeNullableUtf(stream, caption);
		GeneralUtils.writeNullableUtf(stream, value);
		GeneralUtils.writeNullableUtf(stream, extra);
		GeneralUtils.writeNullableUtf(stream, name);
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		String href = GeneralUtils.readNullableUtf(stream);
		text = href == null ? null : href.toCharArray();
		focusable = stream.readBoolean();
		flags2 = stream.readInt();
		caption = GeneralUtils.readNullableUtf(stream);
		value = GeneralUtils.readNullableUtf(stream);
		extra = GeneralUtils.readNullableUtf(stream);
		name = GeneralUtils.readNullableUtf(stream);
	}
}
