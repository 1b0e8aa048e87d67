package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A cached text (a stylesheet), kept in PushTask.text; url is where it came from.
 */
public final class TextRecord extends PushTask {
	public String url = null;
	public boolean keep = false;	// false: the text is handed out once

	public final int getType() {
		int i = 0;
		if (text != null) {
			i += text.length();
		}
		if (url != null) {
			i += url.length();
		}
		return i;
	}

	public final void read(DataInputStream stream) throws IOException {
		text = GeneralUtils.readNullableUtf(stream);
	}

	public final void write(DataOutputStream stream) throws IOException {
		GeneralUtils.writeNullableUtf(stream, text);
	}

	public final void end() {
		reset();
		url = null;
	}

	public final void begin() {
		text = null;
	}
}
