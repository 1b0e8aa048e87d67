/*
 * Draws themed widgets straight onto a Graphics: header and title bars, a footer with side labels
 * and an optional clock, a scrollbar, a pop-up menu, frames, text fields, download progress rows,
 * image windows and 20 × 20 icon scaling. Colours come from fixed indices into
 * ColorPalette.palette, and gradients come from ThemeRenderer.drawGradient. Bar heights derive
 * from the plain font height, read once at class load. Methods that narrow the clip first save it,
 * in savedClip or in GraphicsClip's shared buffer, and put it back before returning, so a nested
 * save into the same buffer would overwrite it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WidgetRenderer {

    /**
     * Both bars are the plain font height plus 4 px, fixed at class load, which leaves a 2 px
     * margin when text is centred in them.
     */
    public static final int tabHeight = TextRenderer.fontPlain.getHeight() + 4;
    public static final int footerHeight = TextRenderer.fontPlain.getHeight() + 4;
    private static int fontHeight = TextRenderer.fontPlain.getHeight();
    /**
     * Width of one digit, used by drawTextField as a per-character estimate of how many characters
     * fit.
     */
    private static int digitWidth = TextRenderer.fontPlain.charWidth('1');
    public static final int cjkWidth = TextRenderer.fontPlain.charWidth('国');

    static {
        TextRenderer.fontPlain.stringWidth("...");
    }

    /**
     * drawTitleBar left-aligns on 0 and centres on alignCenter's value; any other value
     * right-aligns.
     */
    public static int alignLeft = 0;
    public static int alignCenter = 1;

    private static Rect2 savedClip = new Rect2();
    /**
     * When true, drawBottomBar also draws a centred clock in the footer.
     */
    private static boolean showNetwork = true;
    private static int[] tempSlots = new int[4];

    public static boolean getShowNetwork() {
        return showNetwork;
    }

    public static void setShowNetwork(boolean show) {
        showNetwork = show;
    }

    public static void drawHeaderLabel(int x, int y, String text, Graphics gfx, Font font) {
        // Draws a divider across the clip width starting at x, then the text 2 px right of and
        // below it; the font is restored, but the colour is left at palette[105].
        int width = gfx.getClipWidth();
        Font prevFont = gfx.getFont();
        gfx.setFont(font);
        gfx.setColor(ColorPalette.palette[107]);
        gfx.drawLine(x, y, x + width, y);
        gfx.setColor(ColorPalette.palette[105]);
        TextRenderer.drawText(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT, gfx);
        gfx.setFont(prevFont);
    }

    public static void drawBottomBar(Rect2 bounds, String left, String right, Graphics gfx) {
        int textColor = ColorPalette.palette[4];
        int upperLineColor = ColorPalette.palette[68];
        int lowerLineColor = ColorPalette.palette[69];
        int gradFrom = ColorPalette.palette[70];
        int gradTo = ColorPalette.palette[71];
        gfx.setFont(TextRenderer.fontPlain);
        int fontH = TextRenderer.fontPlain.getHeight();
        // The footer takes the last footerHeight rows of bounds: two 1 px lines, then a gradient
        // over the remaining footerHeight - 2 rows; textY comes to lineY + 2 because footerHeight
        // is the font height plus 4.
        int lineY = bounds.y + bounds.height - footerHeight;
        int barTop = lineY + 2;
        int barH = footerHeight - 2;
        int textY = lineY + (footerHeight - fontH) / 2;
        gfx.setColor(upperLineColor);
        gfx.drawLine(bounds.x, lineY, bounds.x + bounds.width, lineY);
        gfx.setColor(lowerLineColor);
        gfx.drawLine(bounds.x, lineY + 1, bounds.x + bounds.width, lineY + 1);
        ThemeRenderer.drawGradient(bounds.x, barTop, bounds.width, barH, gradFrom, gradTo, 1, false, gfx);
        gfx.setColor(textColor);
        // Side labels are placed at x 2, and right-anchored at bounds.width - 2, both measured
        // from 0 rather than from bounds.x.
        if (left != null) {
            TextRenderer.drawText(left, 2, textY, Graphics.TOP | Graphics.LEFT, gfx);
        }
        if (right != null) {
            TextRenderer.drawText(right, bounds.width - 2, textY, Graphics.TOP | Graphics.RIGHT, gfx);
        }
        if (showNetwork) {
            String time = GeneralUtils.formatClock(TrafficHelper.getElapsedMillis());
            // The clock appears only when formatClock returns a non-null string.
            if (time != null) {
                gfx.setColor(textColor);
                int cx = bounds.x + bounds.width / 2;
                TextRenderer.drawText(time, cx, textY, Graphics.HCENTER | Graphics.TOP, gfx);
            }
        }
    }

    public static void drawScrollbar(int current, int total, int page, int x, int y, int height, Graphics gfx) {
        // Draws nothing when everything fits in one page or the index is out of range; passing
        // requires current in 0..total-1 with total not 1, so total is at least 2 and total - 1 is
        // never zero below.
        if (current < 0 || current > total - 1 || total == 1 || total <= page) return;
        gfx.setColor(ColorPalette.palette[46]);
        gfx.fillRect(x, y, 3, height);
        gfx.setColor(ColorPalette.palette[47]);
        gfx.drawRect(x, y, 3, height);
        int minH = 14;
        // Thumb height is height / total clamped to 14..42 px, and its top moves linearly from y
        // to y + height - thumbH; e.g. height 100, total 10, current 9: thumb 14, track 86, top at
        // y + 86.
        int thumbH = height / total;
        if (thumbH < minH) thumbH = minH;
        else if (thumbH > 42) thumbH = 42;
        int track = height - thumbH;
        int thumbY = y + track * current / (total - 1);
        gfx.setColor(ColorPalette.palette[24]);
        gfx.fillRect(x, thumbY, 3, thumbH);
    }

    public static void drawMenu(String[] items, Font font, int selected, int x, int y, int width, Graphics gfx) {
        if (items == null || items.length == 0) return;
        // Each row is the font height plus 4 px, and the background fill is one pixel taller than
        // the outline; the selected row gets an inset fillBox highlight and palette[2] text
        // instead of palette[1].
        int rowH = font.getHeight() + 4;
        int h = items.length * rowH + 1;
        gfx.setColor(ColorPalette.palette[26]);
        gfx.fillRect(x, y, width, h + 1);
        gfx.setColor(ColorPalette.palette[27]);
        gfx.drawRect(x, y, width - 1, h);
        gfx.setFont(font);
        for (int i = 0; i < items.length; i++) {
            if (selected == i) {
                fillBox(x + 2, y + rowH * i + 2, width - 4, rowH - 2, gfx);
                gfx.setColor(ColorPalette.palette[2]);
            } else {
                gfx.setColor(ColorPalette.palette[1]);
            }
            TextRenderer.drawText(items[i], x + 4, y + 2 + rowH * i, Graphics.TOP | Graphics.LEFT, gfx);
        }
    }

    public static void drawFrame(int x, int y, int width, int height, Graphics gfx) {
        // An outer ring 2 px outside the area stops short of the diagonal corner pixels, a
        // rectangle sits 1 px outside, and single pixels mark each inside corner.
        gfx.setColor(ColorPalette.palette[28]);
        gfx.drawLine(x - 1, y - 2, x + width, y - 2);
        gfx.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
        gfx.drawLine(x - 2, y - 1, x - 2, y + height);
        gfx.drawLine(x + width + 1, y - 1, x + width + 1, y + height);
        gfx.setColor(ColorPalette.palette[29]);
        gfx.drawRect(x - 1, y - 1, width + 1, height + 1);
        gfx.drawLine(x, y, x, y);
        gfx.drawLine(x + width - 1, y, x + width - 1, y);
        gfx.drawLine(x, y + height - 1, x, y + height - 1);
        gfx.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
    }

    public static void fillBox(int x, int y, int w, int h, Graphics gfx) {
        // Selection highlight colour, also used by drawMenu.
        gfx.setColor(ColorPalette.palette[48]);
        gfx.fillRect(x, y, w, h);
    }

    public static void drawTextInRect(String text, Rect2 bounds, int align, Graphics gfx) {
        // bounds.height is not used; the bar is always tabHeight rows tall.
        drawTitleBar(text, bounds.x, bounds.y, bounds.width, align, gfx);
    }

    public static void drawTitleBar(String text, int x, int y, int width, int align, Graphics gfx) {
        int topLine = ColorPalette.palette[78];
        int midLine = ColorPalette.palette[79];
        int gradFrom = ColorPalette.palette[80];
        int gradTo = ColorPalette.palette[81];
        int textColor = ColorPalette.palette[67];
        int fontH = TextRenderer.fontPlain.getHeight();
        int textY = (tabHeight - fontH) / 2;
        // Layer order: a line at y + 1, a gradient from y + 2 over tabHeight - 3 rows, then edge
        // lines at y and y + tabHeight - 1, so the bar fills exactly tabHeight rows.
        gfx.setColor(midLine);
        gfx.drawLine(x, y + 1, x + width, y + 1);
        ThemeRenderer.drawGradient(x, y + 2, width, tabHeight - 3, gradFrom, gradTo, 1, false, gfx);
        gfx.setColor(topLine);
        gfx.drawLine(x, y, x + width, y);
        gfx.drawLine(x, y + tabHeight - 1, x + width, y + tabHeight - 1);
        gfx.setColor(textColor);
        gfx.setFont(TextRenderer.fontPlain);
        if (align == 0) {
            TextRenderer.drawText(text, x + 4, y + textY, Graphics.TOP | Graphics.LEFT, gfx);
        } else if (align == alignCenter) {
            int cx = x + width / 2;
            TextRenderer.drawText(text, cx, y + textY, Graphics.HCENTER | Graphics.TOP, gfx);
        } else {
            int rx = x + width - 4;
            TextRenderer.drawText(text, rx, y + textY, Graphics.TOP | Graphics.RIGHT, gfx);
        }
    }

    public static void drawLabel(String text, Font font, int x, int y, int width, int height, int cursor, boolean selected, boolean focused, Graphics gfx) {
        // Always draws at x 5 as a selected, focused, non-full field with cursor 0 and no icon,
        // whatever is passed for x, cursor, selected and focused.
        drawTextField(text, font, 5, y, width, height, 0, true, true, true, false, null, gfx);
    }

    public static void drawTextField(String text, Font font, int x, int y, int width, int height, int cursor, boolean selected, boolean focused, boolean clip, boolean full, Image icon, Graphics gfx) {
        Font prevFont = gfx.getFont();
        gfx.setFont(font);
        int fontH = font.getHeight();
        int borderColor = ColorPalette.palette[14];
        int bgColor = ColorPalette.palette[15];
        int barFrom = ColorPalette.palette[49];
        int barTo = ColorPalette.palette[50];
        int textColor = ColorPalette.palette[16];
        if (selected) {
            borderColor = ColorPalette.palette[11];
            bgColor = ColorPalette.palette[12];
            barFrom = ColorPalette.palette[51];
            barTo = ColorPalette.palette[52];
            textColor = ColorPalette.palette[13];
        }
        ThemeRenderer.drawFramedRect(x, y, width, height, borderColor, bgColor, gfx);
        ThemeRenderer.drawGradient(x + 1, y + 1, width - 2, 4, barFrom, barTo, 1, false, gfx);
        // The text area starts 3 px inside the frame and is width - 6 wide.
        x += 3;
        int maxW = width - 6;
        if (text == null) text = "";
        // In non-full mode the text is shortened with an ellipsis to fit, and the cursor moves to
        // its end.
        if (!full) {
            text = GraphicsClip.truncateText(text, font, maxW);
            cursor = text.length();
        } else if (text.length() > maxW / digitWidth - 1) {
            int textW = font.stringWidth(text.substring(0, cursor));
            int skipped = 0;
            String subtext = "";
            if (textW > maxW) {
                // drop leading characters until the text before the cursor fits
                for (; textW > maxW; textW = font.stringWidth(subtext)) {
                    skipped++;
                    subtext = text.substring(skipped, cursor);
                }
                // Text after the cursor is dropped as well, so the caret ends at the visible right
                // edge; e.g. 12 chars of 6 px, cursor 12, maxW 60: widths 72, 66, 60 stop after
                // skipping 2, leaving 10 chars and cursor 10.
                text = subtext;
                cursor -= skipped;
            }
        }
        int textW = font.stringWidth(text.substring(0, cursor));
        // The caller's clip is saved before the text area is clipped and is restored afterwards;
        // the caret is drawn before clipping, so it is not limited to the text area.
        savedClip.set(gfx.getClipX(), gfx.getClipY(), gfx.getClipWidth(), gfx.getClipHeight());
        gfx.setColor(textColor);
        if (focused && full && selected) {
            gfx.drawLine(x + textW, y + 2, x + textW, y + height - 3);
        }
        gfx.clipRect(x, y, maxW, height);
        TextRenderer.drawText(text, x, y + (height - fontH) / 2, Graphics.TOP | Graphics.LEFT, gfx);
        GraphicsClip.restoreClip(savedClip, gfx);
        gfx.setFont(prevFont);
    }

    public static void drawProgressItem(Graphics gfx, String file, int cur, int total, boolean selected, int rowY, int rowWidth, int rowHeight, Image icon, DownloadTask task) {
        SlideView scroller = Engine.getRenderer().getScroller();
        // Row content is shifted to the scroller's lastImageX minus 6, never below 0.
        int scrollX = scroller.lastImageX - 6;
        if (scrollX < 0) scrollX = 0;
        Font displayFont = TextRenderer.fontPlain;
        int rowFrom, rowTo, textColor;
        if (selected) {
            rowFrom = ColorPalette.palette[83];
            rowTo = ColorPalette.palette[84];
            textColor = ColorPalette.palette[85];
        } else {
            rowFrom = ColorPalette.palette[87];
            rowTo = ColorPalette.palette[88];
            textColor = ColorPalette.palette[86];
        }
        gfx.setColor(rowTo);
        // Status -1 and -2 rows are drawn as headings with a gradient, a label carrying
        // task.priority and a triangle, whose direction comes from FileListView.showFoldersFirst
        // for -1 and showDirectories for -2.
        if (task.status == -1 || task.status == -2) {
            ThemeRenderer.drawGradient(scrollX, rowY, rowWidth, rowHeight, rowFrom, rowTo, 1, false, gfx);
            gfx.setColor(textColor);
            gfx.setFont(displayFont);
            boolean pointDown = FileListView.showFoldersFirst;
            if (task.status == -1) {
                gfx.drawString("Загружается (" + task.priority + ")", scrollX + 2, rowY + 6, 0);
            } else {
                pointDown = FileListView.showDirectories;
                gfx.drawString("Загружено (" + task.priority + ")", scrollX + 2, rowY + 6, 0);
            }
            gfx.setColor(ColorPalette.palette[91]);
            gfx.drawLine(scrollX, rowY + rowHeight - 1, rowWidth, rowY + rowHeight - 1);
            // Both read the current colour, palette[91], so the triangle has that colour whether
            // or not the row is selected.
            int selectedColor = gfx.getColor();
            int normalColor = gfx.getColor();
            int trSize = 10;
            int trMargin = trSize / 2;
            int trX = scrollX + rowWidth - 16;
            int trY = rowY + 8;
            if (selected) {
                gfx.setColor(selectedColor);
            } else {
                gfx.setColor(normalColor);
            }
            // With size 10, the downward triangle is shifted 5 left and 3 down, with a 10 px base
            // and its apex 5 below; otherwise it is 10 tall with its tip 5 px to the right.
            if (pointDown) {
                trX -= trMargin;
                trY += 3;
                gfx.fillTriangle(trX, trY, trX + trSize, trY, trX + trMargin, trY + trMargin);
            } else {
                gfx.fillTriangle(trX, trY, trX + trMargin, trY + trMargin, trX, trY + trSize);
            }
            return;
        }
        if (cur < total) {
            int doneFrom = ColorPalette.palette[89];
            int doneTo = ColorPalette.palette[90];
            // Statuses 2 and 0 use the alternate bar colours 108 and 109, and a finished transfer
            // draws no bar.
            if (task.status == 2 || task.status == 0) {
                doneFrom = ColorPalette.palette[108];
                doneTo = ColorPalette.palette[109];
            }
            // Computed in long because cur * 100 overflows int above about 21 MB; e.g. cur 512000,
            // total 1024000, rowWidth 200 gives 50 percent, then 100 px.
            int width = (int) ((long) cur * 100 / total);
            width = width * rowWidth / 100;
            ThemeRenderer.drawGradient(scrollX, rowY, width, rowHeight, doneFrom, doneTo, 1, false, gfx);
        }
        if (selected) {
            gfx.setColor(ColorPalette.palette[83]);
            // Three offset rectangles give the selected row a thicker border.
            gfx.drawRect(scrollX, rowY, rowWidth - 1, rowHeight - 1);
            gfx.drawRect(scrollX + 1, rowY, rowWidth - 2, rowHeight - 2);
            gfx.drawRect(scrollX + 1, rowY + 1, rowWidth - 3, rowHeight - 1 - 3);
        }
        gfx.setColor(ColorPalette.palette[91]);
        gfx.drawLine(scrollX, rowY + rowHeight - 1, rowWidth, rowY + rowHeight - 1);
        rowY += 2;
        int maxNameW = rowWidth << 1;
        maxNameW /= 3;
        // task.note caches the displayed name and is built only while empty; a too-wide name keeps
        // its extension while its base shrinks from length - 3 chars down to 1 until the result is
        // narrower than two thirds of the row, leaving the 1-char form if none fits. A base of 3
        // chars or fewer leaves note empty, so the work repeats on the next draw.
        if (task.note.equals("")) {
            if (displayFont.stringWidth(file) > maxNameW) {
                String[] pair = FileUtil.splitExtension(file);
                int clipLen = pair[0].length() - 3;
                int i = clipLen;
                while (i > 0) {
                    task.note = pair[0].substring(0, i) + "..." + pair[1];
                    int w = displayFont.stringWidth(task.note);
                    if (w < maxNameW) break;
                    --i;
                }
            } else {
                task.note = file;
            }
        }
        gfx.setFont(displayFont);
        gfx.setColor(ColorPalette.palette[86]);
        int iconW = icon != null ? icon.getWidth() : 0;
        gfx.drawString(task.note, scrollX + 8 + iconW, rowY, 0);
        int secondY = rowY + 5 + displayFont.getHeight();
        int lineH = displayFont.getHeight() + 2;
        if (icon != null) {
            int imgW = icon.getWidth();
            int imgH = icon.getHeight();
            // The icon sits above the second line by half the spare row height and is then covered
            // by an alpha-only fill of 10 - SCALE_STEPS[level] tenths; e.g. step 7 gives alpha 255
            // * 3 / 10 = 76.
            int imgY = secondY - (rowHeight - imgH) / 2;
            gfx.drawImage(icon, scrollX + 4, imgY, 0);
            int overlay = 10 - ColorPalette.SCALE_STEPS[ColorPalette.level];
            int alpha = 255 * overlay / 10;
            int argb = alpha << 24;
            DrawUtil.fillTiled(gfx, scrollX + 4, imgY, imgW, imgH, argb);
        }
        gfx.setColor(ColorPalette.palette[86]);
        secondY += (lineH - displayFont.getHeight()) / 2 - 4;
        int curKb = cur / 1024;
        int totKb = total / 1024;
        String sizeStr;
        // Above 1024 bytes sizes show truncated kilobytes, otherwise bytes, and the current size
        // shows only while incomplete; e.g. cur 1536, total 4096 gives 1K/4K, and a finished total
        // of exactly 1024 gives 1024B.
        if (total > 1024) {
            if (cur == total) sizeStr = totKb + "K";
            else sizeStr = curKb + "K/" + totKb + "K";
        } else if (cur == total) sizeStr = total + "B";
        else sizeStr = cur + "B/" + total + "B";
        int textX = scrollX + 8 + iconW;
        gfx.setFont(displayFont);
        gfx.drawString(sizeStr, textX, secondY, 0);
        gfx.drawString(task.getStatusText(), scrollX + rowWidth - 4, secondY, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws a viewW × viewH window of src starting at source pixel (srcX, srcY), placed at dest as
     * centred, top-centred or, for any other anchor, top-left. The image is shifted so the window
     * lands there and the clip hides the rest; e.g. top-left, dest (10, 20), src (30, 0) draws the
     * image at (-20, 20), clipped from (10, 20).
     */
    public static void drawClippedImage(Image src, int destX, int destY, int srcX, int srcY, int viewW, int viewH, int anchor, Graphics gfx) {
        if (src == null) {
            return;
        }
        Rect2 clip = GraphicsClip.saveClip(gfx);
        int bx, by;
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)) {
            bx = destX - srcX - viewW / 2;
            by = destY - srcY - viewH / 2;
            gfx.clipRect(destX - viewW / 2, destY - viewH / 2, viewW, viewH);
        } else if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
            bx = destX - srcX - viewW / 2;
            by = destY - srcY;
            gfx.clipRect(destX - viewW / 2, destY, viewW, viewH);
        } else {
            bx = destX - srcX;
            by = destY - srcY;
            gfx.clipRect(destX, destY, viewW, viewH);
        }
        gfx.drawImage(src, bx, by, Graphics.TOP | Graphics.LEFT);
        gfx.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    // The target size is always 20x20; newW and newH are not used.
    public static Image resizeImage(Image icon, int newW, int newH) {
        // Scales in two nearest-neighbour passes, widths into 20 × oldH and then heights into 20 ×
        // 20, one clipped column or row at a time. The 16.16 fixed-point positions start half a
        // step in: oldW 40 gives step 2.0 and source columns 1, 3, 5, while oldW 10 gives step 0.5
        // and columns 0, 0, 1, 1.
        int oldW = icon.getWidth();
        int oldH = icon.getHeight();
        if (oldW == 20 && oldH == 20) return icon;

        Image stretched = Image.createImage(20, oldH);
        Graphics gfx = stretched.getGraphics();
        int xstep = (oldW << 16) / 20;
        int xpos = xstep / 2;
        for (int i = 0; i < 20; ++i) {
            gfx.setClip(i, 0, 1, oldH);
            gfx.drawImage(icon, i - (xpos >> 16), 0, Graphics.TOP | Graphics.LEFT);
            xpos += xstep;
        }

        Image scaled = Image.createImage(20, 20);
        gfx = scaled.getGraphics();
        int ystep = (oldH << 16) / 20;
        int ypos = ystep / 2;
        for (int i = 0; i < 20; ++i) {
            gfx.setClip(0, i, 20, 1);
            gfx.drawImage(stretched, 0, i - (ypos >> 16), Graphics.TOP | Graphics.LEFT);
            ypos += ystep;
        }
        return scaled;
    }

    public static Image loadScaledImage(String path, int x, int y, int width, int height) {
        Image source = GeneralUtils.loadImage(path);
        Image result = null;
        if (source != null) {
            // Crops rather than scales: this takes cell (x, y) of a grid of width × height tiles;
            // e.g. x 2, y 1, 16 × 16 takes the region at (32, 16), and a null from loadImage
            // yields null.
            result = Image.createImage(source, x * width, y * height, width, height, 0);
        }
        return result;
    }
}
