/*
 * Draws strings and characters through a Graphics, adding a shared vertical offset set with
 * setOffsetY to every y, and holds fonts created once in the static initializer.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public static final Font fontPlain;
    public static final Font fontBold;
    public static final Font fontDefault;
    private static int unusedOffsetX;
    private static int offsetY;

    private TextRenderer() {
    }

    public static void setOffsetY(int j) {
        offsetY = j;
    }

    public static void drawText(String s, int i, int j, int k, Graphics g) {
        if (s == null)
            return;
        g.drawString(s, i, j + offsetY, k);
    }

    public static void drawChar(char c, int i, int j, int k, Graphics g) {
        g.drawChar(c, i, j + offsetY, k);
    }

    public static void drawChars(char chars[], int i, int j, int k, int l, int i1, Graphics g) {
        if (chars == null)
            return;
        // Draws the first j characters at x k and y l plus the offset; 20 is TOP|LEFT, and i and
        // i1 are not read.
        g.drawChars(chars, 0, j, k, l + offsetY, 20);
    }

    public static Font getFont() {
        return fontPlain;
    }

    static {
        Font.getFont(0, 0, 0);
        Font.getFont(0, 1, 0);
        // Face 0 is SYSTEM, style 1 BOLD, size 8 SMALL and 16 LARGE; default is medium plain.
        fontPlain = Font.getFont(0, 0, 8);
        fontBold = Font.getFont(0, 1, 8);
        Font.getFont(0, 0, 16);
        Font.getFont(0, 1, 16);
        fontDefault = Font.getFont(0, 0, 0);
        unusedOffsetX = 0;
        offsetY = 0;
    }
}
