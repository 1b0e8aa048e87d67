/*
 * Record of string fields, an int kind and a list of child strings, stored after the DomNode
 * state. writeTo and readFrom handle the fields in the same fixed order. Strings go through the
 * nullable UTF helpers, and the list is written as an int count followed by its entries. Any new
 * field must be placed identically in both methods.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class StoredItem extends DomNode {
	public String name;
	public String parentId;
	public String iconPath;
	public int kind;
	public String url;
	public String extra;
	public String value;
	public String note;
	public String tag;
	public Vector children;

	public StoredItem() {
		this.name = null;
		this.parentId = "0";
		this.iconPath = null;
		this.kind = 0;
		this.url = null;
		this.extra = null;
		this.value = "0";
		this.note = null;
		this.tag = "";
		this.children = null;
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		GeneralUtils.writeNullableUtf(out, this.name);
		GeneralUtils.writeNullableUtf(out, this.parentId);
		GeneralUtils.writeNullableUtf(out, this.iconPath);
		out.writeInt(this.kind);
		GeneralUtils.writeNullableUtf(out, this.url);
		GeneralUtils.writeNullableUtf(out, this.extra);
		GeneralUtils.writeNullableUtf(out, this.value);
		GeneralUtils.writeNullableUtf(out, this.note);
		GeneralUtils.writeNullableUtf(out, this.tag);
		int count;
		if(this.children == null) {
			out.writeInt(0);
		} else {
			out.writeInt(count = this.children.size());

			for(int i = 0; i < count; ++i) {
				// Every entry must be a String, or the cast throws.
				String child = (String)this.children.elementAt(i);
				GeneralUtils.writeNullableUtf(out, child);
			}
		}

	}

	public final void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
		this.name = GeneralUtils.readNullableUtf(in);
		this.parentId = GeneralUtils.readNullableUtf(in);
		this.iconPath = GeneralUtils.readNullableUtf(in);
		this.kind = in.readInt();
		this.url = GeneralUtils.readNullableUtf(in);
		this.extra = GeneralUtils.readNullableUtf(in);
		this.value = GeneralUtils.readNullableUtf(in);
		this.note = GeneralUtils.readNullableUtf(in);
		this.tag = GeneralUtils.readNullableUtf(in);
		int count;
		// A count of 0 or less leaves children as it was, so a reused object keeps its earlier
		// list and a fresh one keeps null. A null list and an empty list are both written as 0.
		if((count = in.readInt()) > 0) {
			this.children = new Vector(count);

			for(int i = 0; i < count; ++i) {
				String child = GeneralUtils.readNullableUtf(in);
				this.children.addElement(child);
			}
		}

	}
}
