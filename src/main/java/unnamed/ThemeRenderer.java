/*
 * Draws every themed widget of the user interface (lists, tabs, buttons, text fields, check boxes,
 * drop-downs, scroll bars and focus frames) straight onto an LCDUI Graphics, taking every colour
 * from one 80-entry palette by fixed index. The constructor fills that palette and scales it once
 * with ColorPalette.scalePalette at the current level, so palette indices are the contract shared
 * by all drawing methods. Most widgets are built from the shared helpers drawFramedRect,
 * drawGradient, drawOutline and drawFocusFrame, and several methods save the clip before narrowing
 * it and restore it afterwards. Font size, alpha and spacing setters raise a dirty flag only when
 * a value changes, and differsFrom reads and clears that flag. Bitmaps are loaded through a
 * path-keyed image cache.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThemeRenderer implements Theme {
    /**
     * Colour table indexed by role; every draw method reads fixed slots, so reordering or
     * shrinking it changes or breaks all widgets.
     */
    public int[] palette;
    private byte alpha;
    private int spacing;
    private boolean enabled;
    /**
     * Raised by setAlpha, setSpacing and setFontSize only when the value really changes; cleared
     * only when differsFrom is called with this instance.
     */
    private boolean dirty;
    /**
     * Fixed size-8 font from the constructor; textFont starts as the same object and is replaced
     * by setFontSize.
     */
    private Font defaultFont;
    private Font textFont;
    /**
     * Width of the digit '1', used by drawTextField as a cheap per-character estimate of how many
     * characters fit in a field.
     */
    private int digitWidth;
    /**
     * Path-to-Image cache filled by loadImage; successful loads are reused for the life of this
     * object.
     */
    private Hashtable imageCache;
    private int fontSize;
    private int arrowSize;

    /**
     * Sets defaults (alpha 3, spacing 4, font size 8, arrow size 10), measures the digit width and
     * builds the palette before scaling it.
     */
    public ThemeRenderer() {
        this.alpha = 3;
        this.spacing = 4;
        this.enabled = true;
        this.fontSize = 8;
        this.defaultFont = Font.getFont(0, 0, 8);
        this.textFont = this.defaultFont;
        this.textFont.charWidth('\u56fd');
        this.digitWidth = this.defaultFont.charWidth('1');
        this.arrowSize = 10;
        this.defaultFont.charWidth('\u56fd');
        this.defaultFont.stringWidth("...");
        this.imageCache = new Hashtable();
        // Eight rows of ten slots: 80 entries, matching the highest index read elsewhere,
        // palette[79].
        int[] colors = new int[8 * 10];
        colors[0] = 16777215;
        colors[1] = 0;
        colors[2] = 16777215;
        colors[3] = 16119537;
        colors[4] = 94413;
        colors[5] = 0;
        colors[6] = 16777215;
        colors[7] = 10132122;
        colors[8] = 0;
        colors[9] = 14147041;
        colors[10] = 14739951;
        colors[11] = 3506875;
        colors[12] = 6134729;
        colors[13] = 16382457;
        colors[14] = 14474462;
        colors[15] = 14474462;
        colors[16] = 13619153;
        colors[17] = 0;
        colors[18] = 16777215;
        colors[19] = 8947848;
        colors[20] = 14277081;
        colors[21] = 14935011;
        colors[22] = 16777215;
        colors[23] = 94413;
        colors[24] = 16777215;
        colors[25] = 10132122;
        colors[26] = 13948116;
        colors[27] = 15066597;
        colors[28] = 16185078;
        colors[29] = 562678;
        colors[30] = 562678;
        colors[31] = 0;
        colors[32] = 943272;
        colors[33] = 1020910;
        colors[34] = 16777215;
        colors[35] = 11497414;
        colors[36] = 12502474;
        colors[37] = 16777215;
        colors[38] = 0;
        colors[39] = 16777215;
        colors[40] = 566783;
        colors[41] = 30158;
        colors[42] = 16777215;
        colors[43] = 1615967;
        colors[44] = 35584;
        colors[45] = 2782637;
        colors[46] = 0;
        colors[47] = 10132122;
        colors[48] = 94413;
        colors[49] = 15592941;
        colors[50] = 15592941;
        colors[51] = 14540253;
        colors[52] = 14474460;
        colors[53] = 11059917;
        colors[54] = 562678;
        colors[55] = 14013909;
        colors[56] = 16777215;
        colors[57] = 14013909;
        colors[58] = 16119537;
        colors[59] = 11447982;
        colors[60] = 94413;
        colors[61] = 11447982;
        colors[62] = 16777215;
        colors[63] = 13754087;
        colors[64] = 41215;
        colors[65] = 16777215;
        colors[66] = 13424348;
        colors[67] = 15791865;
        colors[68] = 16777215;
        colors[69] = 11191247;
        colors[70] = 15594744;
        colors[71] = 94413;
        colors[72] = 11517640;
        colors[73] = 16777215;
        colors[74] = 16777215;
        colors[75] = 9151931;
        colors[76] = 12502474;
        colors[77] = 1020910;
        colors[78] = 9288153;
        colors[79] = 94413;
        this.palette = colors;
        // Scaling runs once here, so later changes to ColorPalette.level reach the palette only if
        // it is rescaled elsewhere.
        ColorPalette.scalePalette(this.palette, ColorPalette.level);
    }
    
    public final int getAccentColor() {
        return this.palette[79];
    }
    
    /**
     * Stores the new alpha; the dirty flag is set only on a real change, so setting the same value
     * twice does not force a redraw.
     */
    public final void setAlpha(final byte alpha) {
        if (this.alpha != alpha) {
            this.dirty = true;
        }
        this.alpha = alpha;
    }
    
    public final byte getAlpha() {
        return this.alpha;
    }
    
    public final void setSpacing(final int spacing) {
        if (this.spacing != spacing) {
            this.dirty = true;
        }
        this.spacing = spacing;
    }
    
    public final int getSpacing() {
        return this.spacing;
    }
    
    public final int getCharWidth() {
        return this.measureCharWidth(this.getCurrentFont());
    }
    
    public final int measureCharWidth(final Font font) {
        if (font == null) {
            throw new NullPointerException("Font对象为空");
        }
        return font.charWidth('\u56fd');
    }
    
    /**
     * The download screen is always drawn with the fixed size-8 default font, so setFontSize has
     * no effect while a DownloadScreen tab is selected.
     */
    public final Font getCurrentFont() {
        if (BrowserController.getNavigator().tabs.getSelectedItem() instanceof DownloadScreen) {
            return this.defaultFont;
        }
        return this.textFont;
    }
    
    /**
     * Font height plus the configured spacing; with the defaults (size-8 font and spacing 4) a
     * line is the font height + 4.
     */
    public final int getLineHeight() {
        return this.getCurrentFont().getHeight() + this.spacing;
    }
    
    // Page scroll when no focusable element is in reach: three lines.
    public final int getScrollStep() {
        return this.getLineHeight() * 3;
    }
    
    /**
     * Returns the cached image or loads it from the resource path and caches it; on IOException
     * null is returned and nothing is stored, so a missing resource is retried on every call.
     */
    public final Image loadImage(final String key) {
        Image image = null;
        try {
            if ((image = (Image)this.imageCache.get(key)) == null) {
                image = Image.createImage(key);
                this.imageCache.put(key, image);
            }
        }
        catch (final IOException ex) {}
        return image;
    }
    
    public final String getLoadingImagePath() {
        return "/imgLoading.png";
    }
    
    public final int getFrameColor() {
        return this.palette[32];
    }
    
    /**
     * Delegates to DrawUtil.scaleImage with the target size.
     */
    public final Image scaleImage(final Image image, final int width, final int height) {
        return DrawUtil.scaleImage(image, width, height);
    }
    
    public final int getBackgroundColor() {
        return this.palette[0];
    }
    
    public final int getTextColor() {
        return this.palette[31];
    }
    
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public final boolean isEnabled() {
        return this.enabled;
    }
    
    public final int getScrollColor() {
        return this.palette[51];
    }
    
    /**
     * Draws a two-ring focus frame around the area: an outer ring two pixels out whose four sides
     * stop short of the corners, then an inner rectangle one pixel out, then four single pixels at
     * the inside corners of the area.
     */
    public final void drawFocusFrame(final int x, final int y, final int width, final int height, final Graphics graphics) {
        graphics.setColor(this.palette[29]);
        graphics.drawLine(x - 1, y - 2, x + width, y - 2);
        graphics.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
        graphics.drawLine(x - 2, y - 1, x - 2, y + height);
        graphics.drawLine(x + width + 1, y - 1, x + width + 1, y + height);
        graphics.setColor(this.palette[30]);
        // drawRect with width+1 and height+1 spans x-1..x+width and y-1..y+height, exactly one
        // pixel outside the area on each side.
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        // These four single-pixel lines set the inner corner pixels of the area itself in the
        // inner ring colour.
        graphics.drawLine(x, y, x, y);
        graphics.drawLine(x + width - 1, y, x + width - 1, y);
        graphics.drawLine(x, y + height - 1, x, y + height - 1);
        graphics.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
    }
    
    /**
     * Draws a bordered box with a four-row sheen at the top, then one String per vector element
     * from top to bottom; the colour pair depends on selected, and a null vector draws nothing.
     */
    public final void drawList(final Vector vector, final Font font, final int x, final int y, final int width, final int height, final int lineSpacing, final boolean selected, final Graphics graphics) {
        if (vector == null) {
            return;
        }
        if (selected) {
            drawFramedRect(x, y, width, height, this.palette[4], this.palette[3], graphics);
            drawGradient(x + 1, y + 1, width - 2, 4, this.palette[57], this.palette[58], 1, false, graphics);
        }
        else {
            drawFramedRect(x, y, width, height, this.palette[7], this.palette[6], graphics);
            drawGradient(x + 1, y + 1, width - 2, 4, this.palette[55], this.palette[56], 1, false, graphics);
        }
        final int textX = x + 3;
        if (selected) {
            graphics.setColor(this.palette[5]);
        }
        else {
            graphics.setColor(this.palette[8]);
        }
        // The first line starts half a line spacing below the top, and each next line moves down
        // by the font height plus half the spacing; e.g. font height 12 and lineSpacing 4 give
        // y+2, y+16, y+30.
        int textY = y + lineSpacing / 2;
        for (int i = 0; i < vector.size(); ++i) {
            // Elements are cast to String, so any other element type throws ClassCastException.
            final String line = (String)vector.elementAt(i);
            graphics.drawString(line, textX, textY, Graphics.TOP | Graphics.LEFT);
            textY += font.getHeight() + lineSpacing / 2;
        }
    }
    
    /**
     * Fills the interior one pixel in and then draws each border side one pixel short of both
     * ends, so the four corner pixels stay unpainted and the box looks cut at the corners.
     */
    public static void drawFramedRect(final int x, final int y, final int width, final int height, final int borderColor, final int fillColor, final Graphics graphics) {
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(borderColor);
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        graphics.drawLine(x, y + 1, x, y + height - 2);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }
    
    // Fills the area row by row, blending from startColor at the top towards endColor at the bottom.
    public static void drawGradient(final int x, final int y, final int width, final int height, final int startColor, final int endColor, final int step, final boolean flag, final Graphics graphics) {
        // The caller's clip is saved here and restored at the end, so the clipRect below limits
        // only the gradient rows.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
        // Each row i blends the channels linearly as (end*i + start*(height-i))/height: for a red
        // channel going from 0 to 200 over height 4, the rows get 0, 50, 100, 150, so the last row
        // never reaches endColor; a height of 0 or less draws nothing and never divides.
        for (int i = 0; i < height; ++i) {
            final int startA = startColor >>> 24;
            final int startR = startColor >> 16 & 0xFF;
            final int startG = startColor >> 8 & 0xFF;
            final int startB = startColor & 0xFF;
            final int endA = endColor >>> 24;
            final int endR = endColor >> 16 & 0xFF;
            final int endG = endColor >> 8 & 0xFF;
            final int endB = endColor & 0xFF;
            graphics.setColor((endA * i + startA * (height - i)) / height << 24 & 0xFF000000 | (endR * i + startR * (height - i)) / height << 16 & 0xFF0000 | (endG * i + startG * (height - i)) / height << 8 & 0xFF00 | (endB * i + startB * (height - i)) / height & 0xFF);
            graphics.fillRect(x, y + i, width, 1);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Maps three fixed names to scaled icons from two image files; alternate picks a different
     * cell only for "mttmore", and any other name gives null.
     */
    public Image loadIcon(final String name, final boolean alternate) {
        Image icon = null;
        if ("mttmore".equals(name)) {
            icon = WidgetRenderer.loadScaledImage("/mtt.png", alternate ? 1 : 0, 0, 12, 12);
        }
        else if ("mttsearch".equals(name)) {
            icon = WidgetRenderer.loadScaledImage("/search.png", 0, 0, 20, 20);
        }
        else if ("mtturl".equals(name)) {
            icon = WidgetRenderer.loadScaledImage("/search.png", 1, 0, 20, 20);
        }
        return icon;
    }
    
    /**
     * Returns the caption for the two keys handled by loadIcon's search entries and null for any
     * other key.
     */
    public final String getLabel(final String key) {
        String label = null;
        if ("mttsearch".equals(key)) {
            label = "Поиск";
        }
        else if ("mtturl".equals(key)) {
            label = "URL";
        }
        return label;
    }
    
    /**
     * Draws a tab header: gradient body, optional top and bottom lines, an arrow near the right
     * edge and the caption on the left, all coloured by the selected and expanded states.
     */
    public final void drawTabButton(final String text, final boolean selected, final boolean expanded, int x, final int y, final int width, final int height, final Graphics graphics) {
        int textColor = this.palette[38];
        int topLineColor = this.palette[65];
        int bottomLineColor = this.palette[66];
        int gradientStart = this.palette[67];
        int gradientEnd = this.palette[68];
        // Selection overrides the text colour, bottom line and both gradient ends; the expanded
        // state only changes the gradient end and only when the tab is not selected.
        if (selected) {
            textColor = this.palette[39];
            bottomLineColor = this.palette[64];
            gradientStart = this.palette[40];
            gradientEnd = this.palette[41];
        }
        else if (expanded) {
            gradientEnd = this.palette[42];
        }
        // An unselected tab gets a one-pixel top line and its gradient starts one row lower; a
        // selected tab's gradient starts at y, and in both cases the gradient stops one row above
        // the bottom.
        if (!selected) {
            graphics.setColor(topLineColor);
            graphics.drawLine(x, y, x + width - 1, y);
            this.drawGradient(x, y + 1, width, height - 1, gradientStart, gradientEnd, 1, false, graphics);
        }
        else {
            this.drawGradient(x, y, width, height - 1, gradientStart, gradientEnd, 1, false, graphics);
        }
        // The bottom line is left out only for an expanded tab that is not selected.
        if (!expanded || selected) {
            graphics.setColor(bottomLineColor);
            graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        }
        // With arrowSize 10 the arrow is vertically centred and starts 17 pixels left of the right
        // edge; half is 5.
        final int arrowY = y + (height - this.arrowSize) / 2;
        final int arrowX = x + width - 17;
        if (selected) {
            graphics.setColor(this.palette[37]);
        }
        else {
            graphics.setColor(this.palette[36]);
        }
        final int half = this.arrowSize / 2;
        // Expanded draws a downward triangle 10 wide and 5 tall starting 5 pixels left of arrowX
        // and 3 below arrowY; collapsed draws a right-pointing triangle 5 wide and 10 tall at
        // arrowX.
        if (expanded) {
            final int left = arrowX - 5;
            final int top = arrowY + 3;
            graphics.fillTriangle(left, top, left + (half << 1), top, left + half, top + half);
        }
        else {
            graphics.fillTriangle(arrowX, arrowY, arrowX + half, arrowY + half, arrowX, arrowY + (half << 1));
        }
        final Font currentFont = this.getCurrentFont();
        // Centres the font vertically and then moves it one pixel down; e.g. height 20 and font
        // height 14 give an offset of 4.
        final int textOffset = (height - currentFont.getHeight()) / 2 + 1;
        graphics.setColor(textColor);
        graphics.setFont(currentFont);
        x += 2;
        drawText(text, x, y + textOffset, Graphics.TOP | Graphics.LEFT, graphics);
    }
    
    /**
     * Clears the area with the background colour, draws an optional icon vertically centred two
     * pixels in, then the caption after it; focus adds a rounded outline plus an inner rectangle.
     */
    public final void drawImageButton(final String text, final Image image, final boolean focused, final int x, final int y, final int width, final int height, final Graphics graphics) {
        graphics.setColor(this.palette[0]);
        graphics.fillRect(x, y, width, height);
        int offset = 2;
        if (image != null) {
            graphics.drawImage(image, x + offset, y + (height - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            // The caption starts two pixels after the icon, so a 16-pixel icon moves the text to x
            // + 20.
            offset += image.getWidth() + 2;
        }
        final Font currentFont = this.getCurrentFont();
        final int color = this.palette[38];
        int textOffset = (height - currentFont.getHeight()) / 2;
        ++textOffset;
        graphics.setColor(color);
        graphics.setFont(currentFont);
        drawText(text, x + offset, y + textOffset, Graphics.TOP | Graphics.LEFT, graphics);
        if (focused) {
            graphics.setColor(this.palette[29]);
            graphics.drawRoundRect(x + 1, y - 1, width - 3, height + 2, 4, 4);
            graphics.drawRect(x + 2, y, width - 5, height);
        }
    }
    
    /**
     * Draws a two-tone button, with gradients for the upper and lower halves, a double outline and
     * a centred caption, then restores the caller's colour.
     */
    public final void drawMenuItem(final boolean selected, final int x, final int y, final int width, final int height, final String text, final Graphics graphics) {
        // Highlighting needs both selected and an enabled scene from Engine.getScene(), which
        // register() sets to this instance; otherwise the item is drawn plain.
        final boolean highlighted = selected & Engine.getScene().isEnabled();
        final int oldColor = graphics.getColor();
        // Unsigned shift halves the height; each half-gradient is one row shorter than the half,
        // leaving a one-pixel border row.
        final int halfHeight = height >>> 1;
        this.drawGradient(x + 1, y + 1, width - 2, halfHeight - 1, this.palette[13], this.palette[14], 1, false, graphics);
        this.drawGradient(x + 1, y + halfHeight, width - 2, halfHeight - 1, this.palette[15], this.palette[16], 1, false, graphics);
        if (highlighted) {
            drawOutline(x + 2, y + 2, width - 5, height - 5, this.palette[50], graphics);
            drawOutline(x + 1, y + 1, width - 3, height - 3, this.palette[48], graphics);
            this.drawFocusFrame(x, y, width, height, graphics);
            graphics.setColor(this.palette[46]);
        }
        else {
            drawOutline(x + 2, y + 2, width - 5, height - 5, this.palette[49], graphics);
            drawOutline(x + 1, y + 1, width - 3, height - 3, this.palette[47], graphics);
            graphics.setColor(this.palette[17]);
        }
        // The caption is centred using the font already set on the Graphics, not this theme's
        // fonts.
        drawText(text, x + width / 2, y + (height - graphics.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP, graphics);
        graphics.setColor(oldColor);
    }
    
    /**
     * The check box is a fixed 16 by 16 square; focus adds a frame around it before the box itself
     * is drawn.
     */
    public final void drawCheckBox(final boolean focused, final boolean checked, final int x, final int y, final Graphics graphics) {
        if (focused) {
            this.drawFocusFrame(x, y, 16, 16, graphics);
        }
        this.drawCheckMark(focused, checked, x, y, graphics);
    }
    
    /**
     * Draws a filled box with a rounded border, an optional dimmed icon on the left and the label
     * truncated to the width; the colour set switches on focused.
     */
    public final void drawRoundedButton(final String label, final int x, final int y, final int width, final int height, final int caret, final boolean selected, final boolean showCaret, final boolean flag, final boolean editing, final boolean focused, final Image image, final Graphics graphics) {
        int backgroundColor = this.palette[74];
        int textColor = this.palette[76];
        int borderColor = this.palette[72];
        final Font textFont = this.textFont;
        if (focused) {
            backgroundColor = this.palette[73];
            textColor = this.palette[75];
            borderColor = this.palette[71];
        }
        graphics.setColor(backgroundColor);
        graphics.fillRect(x, y, width, height);
        if (focused) {
            // The focus frame is drawn one pixel larger than the box, and a plain rectangle in the
            // frame's inner colour is added over the box edge.
            this.drawFocusFrame(x, y, width + 1, height + 1, graphics);
            graphics.drawRect(x, y, width, height);
        }
        graphics.setColor(borderColor);
        graphics.drawRoundRect(x, y, width, height, 6, 6);
        int textX = x + 3;
        if (image != null) {
            final int imageWidth = image.getWidth();
            final int imageHeight = image.getHeight();
            graphics.drawImage(image, textX, y + (height - imageHeight) / 2, Graphics.TOP | Graphics.LEFT);
            // Dims the icon according to the current brightness level.
            DrawUtil.fillTiled(graphics, textX, y + (height - imageHeight) / 2, image.getWidth(), image.getHeight(), (255 * (10 - ColorPalette.SCALE_STEPS[ColorPalette.level]) / 10 << 24));
            textX = textX + imageWidth + 3;
        }
        // A null label is drawn as an empty string.
        String text = label;
        if (label == null) {
            text = "";
        }
        final String truncated = GraphicsClip.truncateText(text, textFont, width);
        textFont.stringWidth(truncated.substring(0, truncated.length()));
        final int textAreaWidth = width - 6;
        final int textHeight = textFont.getHeight();
        graphics.setColor(textColor);
        // Clip is saved before narrowing it to the text area (width - 6 from textX) and restored
        // after the text, so overflow does not spill past the right border.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(textX, y, textAreaWidth, height);
        graphics.clipRect(textX, y, textAreaWidth, height);
        final Font previousFont = graphics.getFont();
        graphics.setFont(textFont);
        drawText(truncated, textX, y + (height - textHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
        graphics.setFont(previousFont);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws an input box: a frame and sheen picked by selected, the text cut to fit (from the
     * right when not editing, from the left before the caret while editing), an optional caret
     * line and the text left- or right-aligned by its measured width.
     */
    public final void drawTextField(String text, final Font font, final int x, final int y, final int width, final int height, int caret, final boolean selected, final boolean showCaret, final boolean flag, final boolean editing, final Image image, final Graphics graphics) {
        final int fontHeight = font.getHeight();
        if (selected) {
            drawFramedRect(x, y, width, height, this.palette[4], this.palette[3], graphics);
            this.drawGradient(x + 1, y + 1, width - 2, 4, this.palette[57], this.palette[58], 1, false, graphics);
        }
        else {
            drawFramedRect(x, y, width, height, this.palette[7], this.palette[6], graphics);
            this.drawGradient(x + 1, y + 1, width - 2, 4, this.palette[55], this.palette[56], 1, false, graphics);
        }
        final int textX = x + 3;
        if (text == null) {
            text = "";
        }
        if (!editing) {
            // Outside editing the text is truncated to the width and caret moves to its end, so
            // stringWidth below measures the whole visible text.
            text = text.substring(0, (caret = (text = GraphicsClip.truncateText(text, font, width)).length()));
        }
        else if (text.length() > width / this.digitWidth - 1) {
            // Drops leading characters until the text before the caret fits.
            int textWidth = font.stringWidth(text.substring(0, caret));
            int skipped = 0;
            String visible = "";
            if (textWidth > width) {
                for (; textWidth > width; textWidth = font.stringWidth(visible)) {
                    ++skipped;
                    visible = text.substring(skipped, caret);
                }
                // After trimming, text holds only the characters before the caret, and caret is
                // moved back by the number dropped so it points at the end of that text.
                text = visible;
                caret -= skipped;
            }
        }
        // Everything later is decided by the width of the text before the caret, compared with the
        // inner width of width - 6.
        final int stringWidth = font.stringWidth(text.substring(0, caret));
        final int textAreaWidth = width - 6;
        // The caret line is shown only when all three flags hold; if the text before it is wider
        // than the inner area, the caret is pinned three pixels from the right edge.
        if (showCaret && editing && selected) {
            graphics.setColor(this.palette[5]);
            if (stringWidth <= textAreaWidth) {
                graphics.drawLine(textX + stringWidth, y + 2, textX + stringWidth, y + height - 3);
            }
            else {
                graphics.drawLine(x + width - 3, y + 2, x + width - 3, y + height - 3);
            }
        }
        if (selected) {
            graphics.setColor(this.palette[5]);
        }
        else {
            graphics.setColor(this.palette[8]);
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // The caller's clip is saved above and narrowed here, so text wider than the inner area is
        // cut off rather than drawn over the border.
        graphics.clipRect(textX, y, textAreaWidth, height);
        // Text that fits is left-aligned after a three-pixel inset; wider text is right-anchored
        // three pixels from the right edge, so its end, where the caret sits, stays visible.
        if (stringWidth <= textAreaWidth) {
            drawText(text, textX, y + (height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
        }
        else {
            drawText(text, x + width - 3, y + (height - fontHeight) / 2, Graphics.TOP | Graphics.RIGHT, graphics);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Null text is skipped, so callers may pass null captions.
     */
    private static void drawText(final String text, final int x, final int y, final int anchor, final Graphics graphics) {
        if (text != null) {
            graphics.drawString(text, x, y, anchor);
        }
    }
    
    /**
     * Draws the characters from index 0 for the given length, anchored at their top-left.
     */
    private static void drawCharsAt(final char[] chars, final int offset, final int length, final int x, final int y, final int anchor, final Graphics graphics) {
        graphics.drawChars(chars, 0, length, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Takes a 48 by 16 strip of three 16-pixel cells from the option image (the row is chosen by
     * ColorPalette mode 2), lays the highlight cell at offset 32 underneath, then the selected
     * (16) or unselected (0) cell, then dims the result by the brightness level.
     */
    public final void drawOptionIcon(final int x, final int y, final boolean selected, final boolean highlighted, final Graphics graphics) {
        final int row = (ColorPalette.getMode() == 2) ? 1 : 0;
        final Image icons;
        if ((icons = WidgetRenderer.loadScaledImage("/option.png", 0, row, 48, 16)) != null) {
            if (highlighted) {
                WidgetRenderer.drawClippedImage(icons, x, y, 32, 0, 16, 16, Graphics.TOP | Graphics.LEFT, graphics);
            }
            if (selected) {
                WidgetRenderer.drawClippedImage(icons, x, y, 16, 0, 16, 16, Graphics.TOP | Graphics.LEFT, graphics);
            }
            else {
                WidgetRenderer.drawClippedImage(icons, x, y, 0, 0, 16, 16, Graphics.TOP | Graphics.LEFT, graphics);
            }
            DrawUtil.fillTiled(graphics, x, y, 16, 16, (255 * (10 - ColorPalette.SCALE_STEPS[ColorPalette.level]) / 10 << 24));
        }
    }
    
    /**
     * Draws a width by height window of an image whose source top-left is (srcX, srcY) at (x, y):
     * the image is shifted by the source offset and clipped to the window; the caller's clip is
     * restored afterwards, and a null image draws nothing.
     */
    public static void drawImagePart(final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height, final int anchor, final Graphics graphics) {
        if (image == null) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int drawX = x - srcX;
        final int drawY = y - srcY;
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Chooses a text colour: when focused, a frame colour wins if selectable, showFrame and
     * frameEnabled all hold; otherwise the override, the alternate colour or the frame colour is
     * used, and pressed replaces it. When not focused, a non-zero defaultColor, then the override,
     * then the text colour. -1 marks no override.
     */
    public int selectColor(final int defaultColor, final int overrideColor, final boolean focused, final boolean alternate, final boolean pressed, final boolean selectable, final boolean showFrame, final boolean frameEnabled) {
        int color;
        if (focused) {
            if (selectable && showFrame && frameEnabled) {
                color = this.palette[34];
            }
            else {
                int base;
                if (overrideColor != -1) {
                    base = overrideColor;
                }
                else if (alternate) {
                    base = this.palette[35];
                }
                else {
                    base = this.palette[32];
                }
                color = base;
                if (pressed) {
                    color = this.palette[43];
                }
            }
        }
        else if (defaultColor != 0) {
            color = defaultColor;
        }
        else if (overrideColor != -1) {
            color = overrideColor;
        }
        else {
            color = this.palette[31];
        }
        return color;
    }
    
    /**
     * Returns -1, the same marker selectColor treats as no override, unless the item is focused,
     * selectable, has showFrame and the theme is enabled; in that case it returns one of two focus
     * colours chosen by alternate.
     */
    public final int selectFocusColor(final boolean focused, final boolean alternate, final boolean selectable, final boolean showFrame) {
        int color = -1;
        if (focused && this.enabled && selectable && showFrame) {
            if (alternate) {
                color = this.palette[44];
            }
            else {
                color = this.palette[33];
            }
        }
        return color;
    }
    
    /**
     * Draws a one-pixel outline with cut corners just outside the rectangle from (x, y) to
     * (x+width, y+height), then sets the four corner pixels of that rectangle itself.
     */
    private static void drawOutline(final int x, final int y, final int width, final int height, final int color, final Graphics graphics) {
        graphics.setColor(color);
        graphics.drawLine(x, y - 1, x + width, y - 1);
        graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
        graphics.drawLine(x - 1, y, x - 1, y + height);
        graphics.drawLine(x + width + 1, y, x + width + 1, y + height);
        graphics.drawLine(x, y, x, y);
        graphics.drawLine(x + width, y, x + width, y);
        graphics.drawLine(x, y + height, x, y + height);
        graphics.drawLine(x + width, y + height, x + width, y + height);
    }
    
    /**
     * Draws one line of characters vertically centred, truncating it first if it is wider than
     * width; when selected a highlight band two pixels taller than the font is filled behind it;
     * the caller's colour is restored.
     */
    public final void drawCharsField(char[] chars, final boolean selected, final int x, final int y, final int width, final int height, final Graphics graphics) {
        final int oldColor = graphics.getColor();
        final int fontHeight = graphics.getFont().getHeight();
        if (graphics.getFont().charsWidth(chars, 0, chars.length) > width) {
            chars = GraphicsClip.truncateText(String.valueOf(chars), graphics.getFont(), width).toCharArray();
        }
        if (selected) {
            this.fillHighlight(x, y + (height - fontHeight - 2) / 2, width, fontHeight + 2, graphics);
            graphics.setColor(this.palette[2]);
        }
        else {
            graphics.setColor(this.palette[1]);
        }
        drawCharsAt(chars, 0, chars.length, x + 1, y + (height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT, graphics);
        graphics.setColor(oldColor);
    }
    
    /**
     * Plain fill in the highlight colour, shared by the char field and the check item.
     */
    public final void fillHighlight(final int x, final int y, final int width, final int height, final Graphics graphics) {
        graphics.setColor(this.palette[54]);
        graphics.fillRect(x, y, width, height);
    }
    
    /**
     * Draws a filled and framed drop-down box with a downward arrow 10 wide and 5 tall near the
     * right edge; the text is truncated to width - 17 so it does not run under the arrow. The
     * caller's colour is restored.
     */
    public final void drawDropdown(char[] chars, final boolean focused, final int x, final int y, final int width, final int height, final Graphics graphics) {
        final int oldColor = graphics.getColor();
        graphics.setColor(this.palette[24]);
        graphics.fillRect(x, y, width, height);
        drawFramedRect(x, y, width, height, this.palette[25], this.palette[24], graphics);
        if (focused) {
            this.drawFocusFrame(x, y, width, height, graphics);
        }
        graphics.setColor(this.palette[1]);
        graphics.fillTriangle(x + width - 15, y + 7, x + width - 5, y + 7, x + width - 10, y + 7 + 5);
        final int length = chars.length;
        final Font font = graphics.getFont();
        if (font.charsWidth(chars, 0, length) > width - 17) {
            chars = GraphicsClip.truncateText(String.valueOf(chars), font, width - 17).toCharArray();
        }
        graphics.setColor(this.palette[1]);
        graphics.drawChars(chars, 0, chars.length, x + 2, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(oldColor);
    }
    
    /**
     * Framed bar whose three top inner rows are painted in three successive palette colours to
     * form a shaded top edge.
     */
    public final void drawHeaderBar(final int x, final int y, final int width, final int height, final Graphics graphics) {
        drawFramedRect(x, y, width, height, this.palette[25], this.palette[24], graphics);
        graphics.setColor(this.palette[26]);
        graphics.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        graphics.setColor(this.palette[27]);
        graphics.drawLine(x + 1, y + 2, x + width - 2, y + 2);
        graphics.setColor(this.palette[28]);
        graphics.drawLine(x + 1, y + 3, x + width - 2, y + 3);
    }
    
    /**
     * Draws a 16-pixel check box at (x+2, y+4) followed by its label; focus fills a highlight band
     * behind the label, starting four pixels after the box and width - 22 wide.
     */
    public final void drawCheckItem(final char[] chars, final boolean checked, final boolean focused, final int x, final int y, final int width, final int height, final int lineSpacing, final Graphics graphics) {
        graphics.setColor(this.palette[33]);
        final int boxY = y + 4;
        final int boxX = x + 2;
        this.drawCheckMark(focused, checked, boxX, boxY, graphics);
        final int labelX = boxX + 16;
        final int gap = 4;
        if (focused) {
            final int top = boxY - gap;
            this.fillHighlight(labelX + gap, top + lineSpacing / 2, width - 16 - 6, height, graphics);
            graphics.setColor(this.palette[2]);
        }
        else {
            graphics.setColor(this.palette[1]);
        }
        // The label starts four pixels after the box and two pixels lower than the band top.
        drawCharsAt(chars, 0, chars.length, labelX + 2 + 2, boxY - gap + 2, Graphics.TOP | Graphics.LEFT, graphics);
    }
    
    /**
     * Draws a 16 by 16 box: a five-row gradient top, a solid lower fill, a single border when
     * focused or a double border otherwise, and a tick when checked.
     */
    private void drawCheckMark(final boolean focused, final boolean checked, final int x, final int y, final Graphics graphics) {
        final int color = this.palette[18];
        this.drawGradient(x + 1, y + 1, 14, 5, this.palette[21], this.palette[22], 1, false, graphics);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 6, 14, 9);
        if (focused) {
            graphics.setColor(this.palette[60]);
            graphics.drawRect(x, y, 15, 15);
        }
        else {
            graphics.setColor(this.palette[20]);
            graphics.drawRect(x + 1, y + 1, 13, 13);
            graphics.setColor(this.palette[19]);
            graphics.drawRect(x, y, 15, 15);
        }
        if (checked) {
            graphics.setColor(this.palette[23]);
            // Three pairs of lines each shifted one row down form a three-pixel-thick tick whose
            // lowest point is at x+7, from the short stroke starting at x+5 to the long stroke
            // ending at x+11.
            graphics.drawLine(x + 5, y + 7, x + 7, y + 7 + 2);
            graphics.drawLine(x + 7 + 4, y + 7 - 2, x + 7, y + 7 + 2);
            graphics.drawLine(x + 5, y + 7 + 1, x + 7, y + 7 + 3);
            graphics.drawLine(x + 7 + 4, y + 7 - 1, x + 7, y + 7 + 3);
            graphics.drawLine(x + 5, y + 7 + 2, x + 7, y + 7 + 4);
            graphics.drawLine(x + 7 + 4, y + 7, x + 7, y + 7 + 4);
        }
    }
    
    /**
     * Draws only the thumb of a vertical scroll bar, sized as visible²/total with a 14-pixel
     * minimum; nothing is drawn when everything already fits, which also keeps the divisor total -
     * visible + 1 at least 2.
     */
    public final void drawVerticalScroll(final int offset, final int total, final int x, final int y, final int visible, final Graphics graphics) {
        if (total <= visible) {
            return;
        }
        int height;
        if ((height = visible * visible / total) < 14) {
            height = 14;
        }
        // E.g. visible 100, total 400 gives a 25-pixel thumb; at offset 300 it sits 75*300/301 =
        // 74 pixels down, near the bottom.
        final int thumbY = y + (visible - height) * offset / (total - visible + 1);
        graphics.setColor(this.palette[78]);
        graphics.fillRoundRect(x, thumbY, 4, height, 4, 4);
    }
    
    /**
     * Draws a four-pixel-wide track and a thumb for position out of count steps; out-of-range
     * positions, a count below 0 or a count of 1 (which would divide by zero below) draw nothing.
     */
    public final void drawSlider(final int position, final int count, final int unused, final int x, final int y, final int trackHeight, final Graphics graphics) {
        if (position < 0 || position > count - 1 || count == 1 || count < 0) {
            return;
        }
        graphics.setColor(this.palette[52]);
        graphics.fillRect(x, y, 4, trackHeight);
        graphics.setColor(this.palette[53]);
        graphics.drawRect(x, y, 4, trackHeight);
        // The thumb is trackHeight/count tall, kept between 14 and 42; e.g. a track of 100 and a
        // count of 5 give 20, and position 4 puts it at y + 80*4/4 = y + 80, flush with the
        // bottom.
        int height = trackHeight / count;
        if (height < 14) {
            height = 14;
        }
        else if (height > 42) {
            height = 42;
        }
        final int thumbY = y + (trackHeight - height) * position / (count - 1);
        graphics.setColor(this.palette[11]);
        graphics.fillRect(x, thumbY, 4, height);
    }
    
    /**
     * Rebuilds the text font at the new size each time; the dirty flag is raised only when the
     * size actually changes.
     */
    public final void setFontSize(final int fontSize) {
        if (this.fontSize != fontSize) {
            this.dirty = true;
        }
        this.fontSize = fontSize;
        this.textFont = Font.getFont(0, 0, this.fontSize);
        this.textFont.charWidth('\u56fd');
    }
    
    public final int getFontSize() {
        return this.fontSize;
    }
    
    /**
     * Two nested rectangles around the area, pulled in vertically by half the spacing at the top
     * and by the rest of it at the bottom, so the line spacing is left outside the selection.
     */
    public final void drawSelection(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(this.palette[33]);
        graphics.drawRect(x - 2, y + this.spacing / 2 - 2, width + 3, height - this.spacing + 3);
        graphics.setColor(this.palette[34]);
        graphics.drawRect(x - 1, y + this.spacing / 2 - 1, width + 1, height - this.spacing + 1);
    }
    
    /**
     * Paints a gradient from the left edge 0 over width + 2 pixels and height - 2 rows, then two
     * one-pixel lines in different colours along the bottom two rows.
     */
    public final void drawBottomLine(final int x, final int y, final int width, final int height, final Graphics graphics) {
        final int gradientStart = this.palette[62];
        final int gradientEnd = this.palette[63];
        final int upperLineColor = this.palette[69];
        final int lowerLineColor = this.palette[70];
        this.drawGradient(0, y, width + 2, height - 2, gradientStart, gradientEnd, 1, false, graphics);
        graphics.setColor(upperLineColor);
        graphics.drawLine(0, y + height - 2, width + 2, y + height - 2);
        graphics.setColor(lowerLineColor);
        graphics.drawLine(0, y + height - 1, width + 2, y + height - 1);
    }
    
    public boolean isHighlighted() {
        return false;
    }
    
    /**
     * Passing this instance reports whether a setter changed anything since the last such call and
     * clears the flag; any other theme is compared only by font size, alpha and spacing.
     */
    public final boolean differsFrom(final Theme theme) {
        boolean dirty;
        if (theme == this) {
            dirty = this.dirty;
            this.dirty = false;
        }
        else if (this.fontSize != theme.getFontSize() || this.alpha != theme.getAlpha() || this.spacing != theme.getSpacing()) {
            dirty = true;
        }
        else {
            dirty = false;
        }
        return dirty;
    }
    
    /**
     * Makes this theme the scene returned by Engine.getScene(), which drawMenuItem consults for
     * isEnabled.
     */
    public final void register() {
        Engine.setScene(this);
    }
    
    /**
     * Draws a box like drawList's, with a two-tone tab holding a fixed label at its right end and
     * the title on the left, truncated so it stops before that tab.
     */
    public final void drawSectionHeader(final boolean selected, final int x, final int y, final int width, final int height, final String title, final Graphics graphics) {
        final Font font = TextRenderer.fontPlain;
        if (selected) {
            drawFramedRect(x, y, width, height, this.palette[4], this.palette[3], graphics);
            this.drawGradient(x + 1, y + 1, width - 2, 4, this.palette[57], this.palette[58], 1, false, graphics);
        }
        else {
            drawFramedRect(x, y, width, height, this.palette[7], this.palette[6], graphics);
            this.drawGradient(x + 1, y + 1, width - 2, 4, this.palette[55], this.palette[56], 1, false, graphics);
        }
        final String label = "Обзор";
        final int rectW = 10;
        final int halfHeight = height >>> 1;
        final int stringWidth = font.stringWidth(label);
        // The tab spans the label width plus 10 from the right edge; as in drawMenuItem its upper
        // and lower halves get separate gradients, followed by a vertical separator line at its
        // left side.
        this.drawGradient(x + width - stringWidth - 10, y + 1, stringWidth + rectW - 1, halfHeight - 1, this.palette[13], this.palette[14], 1, false, graphics);
        this.drawGradient(x + width - stringWidth - 10, y + halfHeight, stringWidth + rectW - 1, halfHeight - 1, this.palette[15], this.palette[16], 1, false, graphics);
        graphics.setColor(this.palette[7]);
        graphics.drawLine(x + width - stringWidth - 10, y, x + width - stringWidth - 10, y + height - 1);
        final int textOffset = (height - font.getHeight()) / 2;
        if (selected) {
            graphics.setColor(this.palette[5]);
        }
        else {
            graphics.setColor(this.palette[8]);
        }
        graphics.drawString(label, x + width - stringWidth - 5, y + textOffset, Graphics.TOP | Graphics.LEFT);
        String text = title;
        if (title == null) {
            text = "";
        }
        if (selected) {
            graphics.setColor(this.palette[5]);
        }
        else {
            graphics.setColor(this.palette[8]);
        }
        // A null title is drawn as empty text, truncated to the width left of the tab.
        graphics.drawString(GraphicsClip.truncateText(text, font, width - stringWidth - 10), x + 2, y + textOffset, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }
    
    public final String getImageType() {
        return "PIC";
    }
}
