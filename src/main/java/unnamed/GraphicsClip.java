/*
 * Static helpers that save and restore a Graphics clip rectangle and shorten text to a pixel width
 * with a trailing ellipsis; a CRC-32 table is also filled once when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GraphicsClip {

    // CRC-32 lookup table
    private static int[] crcTable = new int[256];

    private static Rect2 clipBuffer = new Rect2();

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) != 0) {
                    crc = (int) (0xedb88320) ^ (crc >>> 1);
                } else {
                    crc = crc >>> 1;
                }
            }
            crcTable[i] = crc;
        }
    }

    private GraphicsClip() {
    }

    /**
     * Copies the current clip into the one shared clipBuffer and returns it, so a second call
     * overwrites the first saved clip.
     */
    public static Rect2 saveClip(Graphics gfx) {
        clipBuffer.set(
                gfx.getClipX(),
                gfx.getClipY(),
                gfx.getClipWidth(),
                gfx.getClipHeight());
        return clipBuffer;
    }

    public static void restoreClip(Rect2 clip, Graphics gfx) {
        gfx.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    public static String truncateText(String text, Font font, int maxWidth) {
        if (text == null) return "";
        StringBuffer sb = new StringBuffer();
        char[] chars = text.toCharArray();
        if (font.stringWidth(text) > maxWidth) {
            int ellipsisWidth = font.stringWidth("...");
            int i = 0;
            // Appends characters while the ellipsis width plus the widths so far stays under
            // maxWidth; e.g. maxWidth 30, ellipsis 9, 6 px characters: 15, 21 and 27 pass, 33
            // stops, giving three characters plus the ellipsis.
            for (int width = ellipsisWidth + font.charWidth(chars[0]); width < maxWidth; width += font.charWidth(chars[i])) {
                sb.append(chars[i]);
                i++;
            }
            sb.append("...");
        } else {
            sb.append(chars);
        }
        return sb.toString();
    }
}
