/*
 * Holds one item record: a code, type, status, label, three extra integers and two state bytes. It
 * serializes the record as a fixed sequence of fields, and writeTo and readFrom use the same order
 * so one can read back what the other wrote.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemInfo {
	public int code = -1;
	private static byte TYPE_NONE = -1;
	public static byte TYPE_1 = 1, TYPE_2 = 2, TYPE_3 = 3, TYPE_4 = 4;
	public byte type = TYPE_NONE;
	public short status = -1;
	public String label = null;
	private int extraA, extraB, extraC;
	public static byte STATE_NONE = -1, STATE_1 = 1, STATE_2 = 2;
	public byte stateA = STATE_NONE, stateB = STATE_NONE;

	/**
	 * Sets code to a value with its low 24 bits set and status to zero. Type, label, the extra
	 * integers and the states keep their current values.
	 */
	public final void reset() {
		code = 0x00FFFFFF;
		status = 0x0000;
	}

	/**
	 * The field order must match readFrom exactly, because adding or moving a field on one side
	 * shifts every later read.
	 */
	public final void writeTo(DataOutputStream dos) throws IOException {
		dos.writeInt(code);
		dos.writeByte(type);
		dos.writeShort(status);
		GeneralUtils.writeNullableUtf(dos, label);
		dos.writeInt(extraA);
		dos.writeInt(extraB);
		dos.writeInt(extraC);

		dos.writeByte(stateA);
		dos.writeByte(stateB);
	}

	public final void readFrom(DataInputStream dis) throws IOException {
		code = dis.readInt();
		type = dis.readByte();
		status = dis.readShort();
		label = GeneralUtils.readNullableUtf(dis);
		extraA = dis.readInt();
		extraB = dis.readInt();
		extraC = dis.readInt();

		stateA = dis.readByte();
		stateB = dis.readByte();
	}

	/**
	 * Checks every serialized field except stateA and stateB. Labels match when both are null or
	 * when they are equal ignoring case.
	 */
	public final boolean sameAs(ItemInfo other) {
		if (other == null) {
			return false;
		}
		if (this.type != other.type) {
			return false;
		}
		if (this.code != other.code) {
			return false;
		}
		if (this.status != other.status) {
			return false;
		}
		if ((this.label == null && other.label == null)
				|| (this.label != null && this.label.equalsIgnoreCase(other.label))
				|| (other.label != null && other.label.equalsIgnoreCase(this.label))) {//进行文本判断
		} else {
			return false;
		}

		if (this.extraA != other.extraA) {
			return false;
		}
		if (this.extraB != other.extraB) {
			return false;
		}
		if (this.extraC != other.extraC) {
			return false;
		}

		return true;
	}
}
