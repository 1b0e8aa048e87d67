package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A form input (-730). The inherited <code>label</code> is the image source,
 * <code>tooltip</code> a local image and <code>altText</code> the button text.
 */
public final class Control extends DisplayItem {
	// -- 0 button, 1 checkbox, 2 file, 3 hidden, 4 image, 5 password, 6 radio,
	// -- 7 reset, 8 submit, 9 text, 10 the submit standing in for a file input
	public int inputType = 9;
	public String typeName = null; // -- the type attribute
	public boolean checked = false;
	public boolean defaultChecked = false;
	public String value = null;
	public String defaultValue = null;
	public String text = null; // -- the text shown in the field
	public long size = 0L; // -- visible characters
	public long maxLength = 0L;
	public String accept = null;
	public String format = null; // -- input format mask (WML)
	public String mttOnClick = null;
	public String ref = null;
	public String accessKey = null;
	public String mode = null;
	public FormElement form = null;
	public String fileName = null;
	public int color = 0;
	public boolean showCaret = false;

	public final void writeTo(DataOutputStream stream) throws IOException {
		super.writeTo(stream);
		stream.writeInt(inputType);
		GeneralUtils.writeNullableUtf(stream, typeName);
		stream.writeBoolean(checked);
		stream.writeBoolean(defaultChecked);
		GeneralUtils.writeNullableUtf(stream, value);
		GeneralUtils.writeNullableUtf(stream, defaultValue);
		GeneralUtils.writeNullableUtf(stream, text);
		stream.writeLong(size);
		stream.writeLong(maxLength);
		GeneralUtils.writeNullableUtf(stream, format);
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		inputType = stream.readInt();
		typeName = GeneralUtils.readNullableUtf(stream);
		checked = stream.readBoolean();
		defaultChecked = stream.readBoolean();
		value = GeneralUtils.readNullableUtf(stream);
		defaultValue = GeneralUtils.readNullableUtf(stream);
		text = GeneralUtils.readNullableUtf(stream);
		size = stream.readLong();
		maxLength = stream.readLong();
		format = GeneralUtils.readNullableUtf(stream);
	}
}
