package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The attributes of a tag: names and values in two parallel arrays.
 */
final class AttrList {
	int count = 0;
	String[] names = null;
	String[] values = null;

	AttrList() {
	}

	/**
	 * Copies the attributes of another list (the tokenizer reuses its own).
	 */
	AttrList(AttrList other) {
		for (int i = 0; i < other.count; i++) {
			add(other.names[i], other.values[i]);
		}
	}

	public final void add(String name, String value) {
		if (names == null || count == names.length) {
			String[] newNames = new String[count + 8];
			String[] newValues = new String[count + 8];
			if (names != null) {
				System.arraycopy(names, 0, newNames, 0, count);
				System.arraycopy(values, 0, newValues, 0, count);
			}
			names = newNames;
			values = newValues;
		}
		names[count] = name;
		values[count] = value;
		count++;
	}

	public final void setValue(int i, String value) {
		if (i >= 0 && i < count) {
			values[i] = value;
		}
	}

	public final String getName(int i) {
		return names[i];
	}

	public final String getValue(int i) {
		return values[i];
	}

	public final void clear() {
		for (int i = 0; i < count; i++) {
			names[i] = null;
			values[i] = null;
		}
		count = 0;
	}

	public final void writeTo(DataOutputStream stream) throws IOException {
		stream.writeInt(count);
		for (int i = 0; i < count; i++) {
			GeneralUtils.writeNullableUtf(stream, names[i]);
			GeneralUtils.writeNullableUtf(stream, values[i]);
		}
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		clear();
		int n = stream.readInt();
		for (int i = 0; i < n; i++) {
			add(GeneralUtils.readNullableUtf(stream), GeneralUtils.readNullableUtf(stream));
		}
	}
}
