/*
 * Holds the state of a button node and moves it to and from a binary stream after the DomNode
 * fields. readFrom and writeTo keep the same field order: focused, dirty, caption, index, theme,
 * action, an optional normal-state Bounds2, an optional pressed-state Bounds2, then locked. The
 * background image is never written or read. Hit testing uses only the normal-state bounds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ButtonItem extends DomNode
{
    public boolean focused;
    private boolean dirty;
    public Image background;
    public String caption;
    public int index;
    public String theme;
    public Bounds2 normalState;
    public Bounds2 pressedState;
    public String action;
    public boolean locked;

    public ButtonItem()
    {
        this.focused = false;
        this.dirty = false;
        this.background = null;
        this.caption = "";
        this.index = 0;
        this.theme = "mttmore";
        this.normalState = null;
        this.pressedState = null;
        this.action = null;
        this.locked = false;
    }



    public final void readFrom(DataInputStream stream) throws IOException {
        super.readFrom(stream);
        this.focused = stream.readBoolean();
        this.dirty = stream.readBoolean();
        this.caption = GeneralUtils.readNullableUtf(stream);
        this.index = stream.readInt();
        this.theme = GeneralUtils.readNullableUtf(stream);
        this.action = GeneralUtils.readNullableUtf(stream);

        // Each optional Bounds2 is preceded by a presence flag; when the flag is false the field
        // keeps whatever value it held before the read.
        boolean hasNormalState = stream.readBoolean();
        if (hasNormalState) {
            this.normalState = new Bounds2();
            this.normalState.readFrom(stream);
        }

        boolean hasPressedState = stream.readBoolean();
        if (hasPressedState) {
            this.pressedState = new Bounds2();
            this.pressedState.readFrom(stream);
        }

        this.locked = stream.readBoolean();
        // A locked button cannot stay focused, so a stream holding both flags true yields focused
        // false.
        if (this.locked) {
            this.focused = false;
        }
    }

    public final void writeTo(DataOutputStream output) throws IOException {
        super.writeTo(output);
        output.writeBoolean(this.focused);
        output.writeBoolean(this.dirty);
        GeneralUtils.writeNullableUtf(output, this.caption);
        int indexValue = this.index;
        output.writeInt(indexValue);
        GeneralUtils.writeNullableUtf(output, this.theme);
        GeneralUtils.writeNullableUtf(output, this.action);

        // Writes true followed by the bounds, or just false, matching the flag that readFrom
        // expects.
        if (this.normalState != null) {
            output.writeBoolean(true);
            this.normalState.writeTo(output);
        } else {
            output.writeBoolean(false);
        }

        if (this.pressedState != null) {
            output.writeBoolean(true);
            this.pressedState.writeTo(output);
        } else {
            output.writeBoolean(false);
        }

        output.writeBoolean(this.locked);
    }

    public final boolean isInRange(int x, int y) {
        // Returns false when there are no normal-state bounds; the pressed-state bounds never take
        // part in this test.
        return this.normalState != null && this.normalState.getBounds().contains(x, y);
    }


}
