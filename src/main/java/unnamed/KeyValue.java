/*
 * Mutable holder pairing a name and a value string with an integer count; the no-argument
 * constructor uses empty strings and zero.
 */
package unnamed;

public final class KeyValue {

	public String value;

	public String name;

	public int count;

	public KeyValue(String name, String value, int count) {
		this.value = value;
		this.name = name;
		this.count = count;
	}

	public KeyValue() {
		this.value = "";
		this.name = "";
		this.count = 0;
	}

}
