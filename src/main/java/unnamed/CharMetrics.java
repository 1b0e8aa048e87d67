/*
 * Measures character widths for MIDP fonts. For plain system fonts it answers from a table filled
 * once at class load, and for all other fonts it falls back to Font.charWidth. The static block
 * measures codes 28 to 127 and one ideograph in each of the three sizes. charWidth2 decides
 * whether the table applies, backCharWidth indexes it, and stringWidth sums charWidth2 over a char
 * range.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class CharMetrics {

    // キャッシュ
    // -----------------------------
    private static int[][] widthCache = new int[3][128];

    // 標準サイズの全角文字幅
    public static int defaultCharWidth;

    // 大サイズの全角文字幅
    public static int wideCharWidth;

    static {
        {
            {
                // Font値は [0] サイズ普通、[1] サイズ小、[2] サイズ大
                Font[] fontCache = new Font[3];        // キャッシュしたフォント情報が入ります

                // The table rows are the font size shifted right by 3, and i << 3 gives 0, 8 and
                // 16, the MIDP medium, small and large size constants. Columns 28 to 127 hold
                // single-character widths and column 0 holds the width shared by all ideographs;
                // columns 1 to 27 stay 0.
                for (int i = 0; i < 3; ++i) {
                    fontCache[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, (i << 3));
                }

                for (int i = 0; i < 3; ++i) {
                    for (int c = 28; c <= 127; ++c) {
                        char ch = (char) c;
                        widthCache[i][c] = fontCache[i].charWidth(ch);
                    }
                }

                // [i][0] には全角文字の幅を入れる
                for (int i = 0; i < 3; ++i) {
                    // One fixed character from the U+4E00..U+9FA5 range stands in for every
                    // character charWidth2 treats as an ideograph, so all of them get the same
                    // width.
                    widthCache[i][0] = fontCache[i].charWidth((char) 0x56fd);
                }

                defaultCharWidth = widthCache[0][0];
                wideCharWidth = widthCache[2][0];
            }
        }
    }

    // 文字単体の幅を取得
    // システムフォントの標準スタイルで、半角文字か漢字ならキャッシュを使う
    public static int charWidth2(Font font, char c) {
        // Only plain system-face fonts match the measured fonts. Bold, italic or other faces, and
        // characters outside the two ranges, are measured live.
        if ((font.getFace() == Font.FACE_SYSTEM && font.getStyle() == Font.STYLE_PLAIN)
                && ((c >= '\u001c' && c <= '\u007f')
                || (c >= '\u4e00' && c <= '\u9fa5'))) {
            return backCharWidth(font, c);
        } else {
            return font.charWidth(c);
        }
    }

    // キャッシュから文字幅を取得 (漢字は [0] の幅)
    private static int backCharWidth(Font font, char c) {
        char ch = 0;
        final int size = font.getSize();
        if (c <= '\u007f' && c >= '\u001c') {
            ch = c;
        } else if (c >= '\u4e00' && c <= '\u9fa5') {
            ch = 0;
        }
        // Example: a large font has size 16, and 16 >> 3 = 2, so 'A' reads widthCache[2][65].
        return widthCache[size >> 3][ch];
    }

    /**
     * 文字列の幅を返す
     *
     * @param font       フォント
     * @param c          文字配列
     * @param beginIndex 開始位置
     * @param charCount  文字数
     * @return 幅
     */
    public static int stringWidth(Font font, char[] c, int beginIndex, int charCount) {
        int totalWidth = 0;
        // There is no bounds check, so beginIndex + charCount must not exceed c.length; a
        // charCount of 0 returns 0.
        for (int i = beginIndex; i < beginIndex + charCount; ++i) {
            totalWidth += charWidth2(font, c[i]);
        }
        return totalWidth;
    }
}
