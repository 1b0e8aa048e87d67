package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable list of label/key pairs. Editable items show their key in a
 * small box, and the selected one shows a blinking caret.
 */
public final class PairListView extends ScrollableList
        implements PushListener {

    /** When true, text is rendered with the highlighted color palette entry. */
    private boolean highlighted = false;

    /** Items before this index are editable label/key pairs. */
    public int editableCount = 0;

    /** Cursor blink phase counter; incremented each paint to animate the caret. */
    private int blinkCounter = 0;

    /**
     * Creates a pair list view bound to {@code data}, a vector of
     * {@code String[]} {label, key} pairs.
     *
     * @param data         backing data vector (not copied)
     * @param highlighted  true to render items with the highlight color
     */
    public PairListView(Vector data, boolean highlighted) {
        items = data;

        this.highlighted = highlighted;
    }

    public final void notifyListener() {
    }

    public final Vector getItems() {
        return items;
    }

    /**
     * Replaces the current character in a selected editable item.
     * Swaps characters within the list to prevent duplicate assignments.
     *
     * @param keyCode character code of the key typed
     */
    public final void typeChar(int keyCode) {
        // Keys stay unique among editable rows. Example: row 0 has "a", row 2 has "b"; typing "b"
        // on row 0 gives row 2 "a" and row 0 "b". A space is never swapped, so several rows may
        // hold it. Non-editable rows or an unchanged key do nothing.
        String s = String.valueOf((char) keyCode);

        String s1 = ((String[]) items.elementAt(selectedIndex))[1];
        if (selectedIndex < editableCount && !s.equals(s1)) {
            if (!s.equals(" "))
                for (int i1 = 0; i1 < editableCount; i1++) {
                    if (s.equals(((String[]) items.elementAt(i1))[1])) {
                        ((String[]) items.elementAt(i1))[1] = s1;
                        break;
                    }

                }

            ((String[]) items.elementAt(selectedIndex))[1] = s;
            onStart();
        }
    }

    /**
     * Only rows from topIndex to topIndex+visibleCount-1 are drawn. Each row is clipped to its
     * text column, then the clip is reset to bounds; the caller's clip is restored at the end.
     */
    public final void paint(Graphics scr) {
        int clipX = scr.getClipX();

        int clipY = scr.getClipY();

        int clipW = scr.getClipWidth();

        int clipH = scr.getClipHeight();

        scr.setFont(TextRenderer.fontPlain);

        int itemCount = items.size();

        int lineH = TextRenderer.fontPlain.getHeight();

        int keyColumnW = lineH * 2;

        for (int i = 0; i < itemCount; i++) {
            if (i < topIndex) {
                continue;
            }

            if (i - topIndex >= visibleCount) {
                continue;
            }

            int row = i - topIndex;

            String text[] = (String[]) items.elementAt(i);

            int x = bounds.x;

            int y = WidgetRenderer.tabHeight + offsetX + row * itemHeight;

            int w = bounds.width - (padding << 1) - 4;

            int h = itemHeight;

            int rightColW = w - keyColumnW;

            int textX = x + padding + keyColumnW + 2;

            int textY = y + 1 + (h - lineH) / 2;

            int textColor = ColorPalette.palette[highlighted ? 1 : 10];

            if (i < editableCount) {
                scr.setColor(ColorPalette.palette[10]);

                scr.drawString("#", textX - padding - keyColumnW * 3 / 4, textY, 17);

                if (selectedIndex == i) {
                    DrawUtil.drawFrame(bounds.x + 2 + keyColumnW / 2, textY, keyColumnW / 2, lineH, ColorPalette.palette[29], scr);

                    // Counts up only while a selected editable row is painted; the caret shows on
                    // odd counts, so it toggles on each repaint.
                    if (blinkCounter++ % 2 != 0) {
                        scr.setColor(ColorPalette.palette[13]);

                        int cursorX = bounds.x + 2 + keyColumnW - 3;

                        // A blank key moves the caret left by one '#' width.
                        if (text[1].equals(" ")) {
                            cursorX -= scr.getFont().stringWidth("#");
                        }

                        scr.drawLine(cursorX, textY + 2, cursorX, textY + lineH - 3);
                    }
                } else {
                    // Unselected editable rows get a fixed base color scaled by
                    // ColorPalette.level.
                    scr.setColor(ColorPalette.scaleColor(10592673, (byte) ColorPalette.level));

                    scr.drawRect(bounds.x + 2 + keyColumnW / 2, textY, keyColumnW / 2, lineH);
                }

                scr.setColor(ColorPalette.palette[1]);

                scr.drawString(text[1], textX - padding - keyColumnW / 4, textY, 17);

                scr.setColor(textColor);

                scr.setClip(textX, y, rightColW, h);

                String line = text[0];

                line = GraphicsClip.truncateText(line, TextRenderer.fontPlain, rightColW);

                TextRenderer.drawText(line, textX + 7, textY, 20, scr);
            } else {
                scr.setColor(ColorPalette.palette[10]);

                scr.drawString(text[1], (bounds.x + keyColumnW + padding) / 2, textY, 17);

                scr.setColor(textColor);

                scr.setClip(textX, y, rightColW, h);

                String line = text[0];

                line = GraphicsClip.truncateText(line, TextRenderer.fontPlain, rightColW);

                TextRenderer.drawText(line, textX + 7, textY, 20, scr);
            }

            scr.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        WidgetRenderer.drawScrollbar(selectedIndex, itemCount, visibleCount, bounds.width - 5, WidgetRenderer.tabHeight, bounds.height, scr);

        scr.setClip(clipX, clipY, clipW, clipH);
        // Re-registers this view with the scheduler after every paint; the caret only changes when
        // paint runs again.
        Scheduler.getInstance().schedule(5, 500L, this);
    }

    public final void onSelect(int i) {
        onStart();
    }
}
