package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Colours, fonts and widget drawing of the page and the screens; the current
 * theme is Engine.getScene(). Implemented by ThemeRenderer (blue), DefaultPalette
 * (pink) and NightPalette (night).
 */
public interface Theme {
    int getAccentColor();
    void setAlpha(byte alpha);
    byte getAlpha();
    void setSpacing(int spacing);
    int getSpacing();
    int getCharWidth();
    int measureCharWidth(Font font);
    Font getCurrentFont();
    int getLineHeight();
    int getScrollStep();
    Image loadImage(String key);
    String getLoadingImagePath();
    int getFrameColor();
    Image scaleImage(Image image, int width, int height);
    int getBackgroundColor();
    int getTextColor();
    void setEnabled(boolean enabled);
    boolean isEnabled();
    int getScrollColor();
    void drawFocusFrame(int x, int y, int width, int height, Graphics graphics);
    void drawList(Vector vector, Font font, int x, int y, int width, int height, int lineSpacing, boolean selected, Graphics graphics);
    Image loadIcon(String name, boolean alternate);
    String getLabel(String key);
    void drawTabButton(String text, boolean selected, boolean expanded, int x, int y, int width, int height, Graphics graphics);
    void drawImageButton(String text, Image image, boolean focused, int x, int y, int width, int height, Graphics graphics);
    void drawMenuItem(boolean selected, int x, int y, int width, int height, String text, Graphics graphics);
    void drawCheckBox(boolean focused, boolean checked, int x, int y, Graphics graphics);
    void drawRoundedButton(String s, int x, int y, int width, int height, int caret, boolean selected, boolean showCaret, boolean flag, boolean editing, boolean focused, Image image, Graphics graphics);
    void drawTextField(String text, Font font, int x, int y, int width, int height, int caret, boolean selected, boolean showCaret, boolean flag, boolean editing, Image image, Graphics graphics);
    void drawOptionIcon(int x, int y, boolean selected, boolean highlighted, Graphics graphics);
    int selectColor(int defaultColor, int overrideColor, boolean focused, boolean alternate, boolean pressed, boolean selectable, boolean showFrame, boolean frameEnabled);
    int selectFocusColor(boolean focused, boolean alternate, boolean selectable, boolean showFrame);
    void drawCharsField(char[] array, boolean selected, int x, int y, int width, int height, Graphics graphics);
    void drawDropdown(char[] array, boolean focused, int x, int y, int width, int height, Graphics graphics);
    void fillHighlight(int x, int y, int width, int height, Graphics graphics);
    void drawCheckItem(char[] array, boolean checked, boolean focused, int x, int y, int width, int height, int lineSpacing, Graphics graphics);
    void drawSlider(int position, int count, int unused, int x, int y, int trackHeight, Graphics graphics);
    void setFontSize(int fontSize);
    int getFontSize();
    void drawSelection(Graphics graphics, int x, int y, int width, int height);
    void drawBottomLine(int x, int y, int width, int height, Graphics graphics);
    boolean isHighlighted();
    boolean differsFrom(Theme theme);
    void drawSectionHeader(boolean selected, int x, int y, int width, int height, String str, Graphics graphics);
    String getImageType();
}
