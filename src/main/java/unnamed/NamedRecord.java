/*
 * Extends a DomNode record with a nullable text and an optional AttrList, both written after the
 * base fields. A boolean tells the reader whether the AttrList follows, so readFrom builds one
 * only when the flag is true and otherwise leaves payload2 as it was.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NamedRecord extends DomNode {
    public String text;
    public AttrList payload2;

    public final void writeTo(final DataOutputStream stream)
            throws IOException {
        super.writeTo(stream);
        GeneralUtils.writeNullableUtf(stream, this.text);

        if (this.payload2 != null) {
            stream.writeBoolean(true);
            this.payload2.writeTo(stream);
        } else {
            stream.writeBoolean(false);
        }
    }

    public final void readFrom(final DataInputStream in)
            throws IOException {
        super.readFrom(in);
        this.text = GeneralUtils.readNullableUtf(in);

        final boolean flag = in.readBoolean();
        if (flag) {
            this.payload2 = new AttrList();
            this.payload2.readFrom(in);
        }
    }

}
