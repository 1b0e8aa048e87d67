package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An option of a select (±356).
 */
public final class OptionElement extends DomNode {
	public String value = null;
	public String label = null;
	public String name = null;
	public boolean selected = false;

	public final void writeTo(DataOutputStream stream) throws IOException {
		super.writeTo(stream);
		GeneralUtils.writeNullableUtf(stream, value);
		GeneralUtils.writeNullableUtf(stream, label);
		GeneralUtils.writeNullableUtf(stream, name);
		stream.writeBoolean(selected);
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		value = GeneralUtils.readNullableUtf(stream);
		label = GeneralUtils.readNullableUtf(stream);
		name = GeneralUtils.readNullableUtf(stream);
		selected = stream.readBoolean();
	}
}
