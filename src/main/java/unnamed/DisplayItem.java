/*
 * Holds the text, size, link and padding data of a displayed node and serializes it after the
 * DomNode fields, with writeTo and readFrom using the same order. Images are held only in memory:
 * they are not serialized, and updateTree clears them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class DisplayItem extends DomNode {
    public String name;
    public String label;
    public String tooltip;
    public int width;
    public int height;
    public int gap;
    public Image icon;
    public Image hoverIcon;
    public boolean enabled = false;
    public String altText = null;
    public String href = null;
    public String align = null;
    /**
     * The padding values are private but still serialized, as the last two ints of the stream.
     */
    private int paddingTop = 0;
    private int paddingLeft = 0;

    /**
     * Field order must match readFrom exactly; icon, hoverIcon and align are not part of the
     * stream, so they keep their in-memory values across a read.
     */
    public void writeTo(DataOutputStream stream) throws IOException {
        super.writeTo(stream);
        GeneralUtils.writeNullableUtf(stream, this.name);
        GeneralUtils.writeNullableUtf(stream, this.label);
        GeneralUtils.writeNullableUtf(stream, this.tooltip);
        stream.writeInt(this.width);
        stream.writeInt(this.height);
        stream.writeInt(this.gap);
        stream.writeBoolean(this.enabled);
        GeneralUtils.writeNullableUtf(stream, this.altText);
        GeneralUtils.writeNullableUtf(stream, this.href);
        stream.writeInt(this.paddingTop);
        stream.writeInt(this.paddingLeft);
    }

    public void readFrom(DataInputStream stream) throws IOException {
        super.readFrom(stream);
        this.name = GeneralUtils.readNullableUtf(stream);
        this.label = GeneralUtils.readNullableUtf(stream);
        this.tooltip = GeneralUtils.readNullableUtf(stream);
        this.width = stream.readInt();
        this.height = stream.readInt();
        this.gap = stream.readInt();
        this.enabled = stream.readBoolean();
        this.altText = GeneralUtils.readNullableUtf(stream);
        this.href = GeneralUtils.readNullableUtf(stream);
        this.paddingTop = stream.readInt();
        this.paddingLeft = stream.readInt();
    }

    /**
     * Runs the superclass update first, then leaves icon and hoverIcon null.
     */
    public final void updateTree() {
        super.updateTree();
        this.clearImages();
    }

    public final void clearImages() {
        if (icon == null && hoverIcon == null) {
            return;
        }
        icon = null;
        hoverIcon = null;
    }
}
