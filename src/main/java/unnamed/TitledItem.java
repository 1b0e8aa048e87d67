/*
 * Serializes a node's title and an optional AttrList after the DomNode fields, and reports the
 * title as its type name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TitledItem extends DomNode
{
    public String title;
    public AttrList content;

    /**
     * Returns the title field itself, not a fixed name for the class.
     */
    public final String getTypeName()
    {
        return this.title;
    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        super.writeTo(stream);
        GeneralUtils.writeNullableUtf(stream, this.title);
        if (this.content != null) {
            stream.writeBoolean(true);
            this.content.writeTo(stream);
        } else {
            stream.writeBoolean(false);
        }
    }

    public final void readFrom(DataInputStream stream) throws IOException {
        super.readFrom(stream);
        this.title = GeneralUtils.readNullableUtf(stream);
        // A false flag means no AttrList follows; content then keeps its previous value.
        if (stream.readBoolean()) {
            this.content = new AttrList();
            this.content.readFrom(stream);
        }
    }
}
