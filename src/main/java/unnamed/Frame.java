/*
 * Holds one typed entry that carries either an int value with a byte payload or a short code,
 * depending on which constructor is used.
 */
package unnamed;

final class Frame
{
	byte type = 0;
	int value = 0;
	byte[] data = null;
	short code = 0;

	public Frame(RecordStoreCache2 owner, byte type, int value, byte[] data) {
		this.type = type;
		this.value = value;
		this.data = data;
	}

	public Frame(RecordStoreCache2 owner, byte type, short code) {
		this.type = type;
		this.code = code;
	}
}
