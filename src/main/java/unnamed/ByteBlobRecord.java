/*
 * Stores an optional byte payload that is serialized as a nullable byte array, reports the
 * inherited text length plus the payload length from getType, and clears the payload in begin and
 * end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ByteBlobRecord extends PushTask {
	public byte[] data = null;
	public final int getType() {
		int i = 0;
		if (text != null) {
			i += text.length();
		}
		if (data != null) {
			i += data.length;
		}
		return i;
	}

	public final void read(DataInputStream stream) throws IOException {
		data = GeneralUtils.readNullableBytes(stream);
	}

	public final void write(DataOutputStream stream) throws IOException {
		GeneralUtils.writeNullableBytes(stream, data);
	}

	public final void end() {
		reset();
		data = null;
	}

	public final void begin() {
		data = null;
	}
}
