package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Panel with a scrollable list of wrapped text lines and keyboard navigation.
 */
public final class ScrollTextPanel extends ViewElement {

    /** Cached text lines built from the current content */
    private Vector lines = null;

    /** Current font for rendering */
    private final Font font = TextRenderer.fontPlain;

    /** Height of the font */
    private final int fontHeight = font.getHeight();
    private final int lineHeight = fontHeight + 2; // line height with spacing

    /** Index of currently selected item */
    private int selectedIndex = -1;

    /** Scroll offset: index of top visible line */
    private int scrollOffset = 0;

    /** Maximum number of lines to show at the same time */
    private int visibleLines = 3;
    /**
     * Flag indicating whether the panel is currently active/visible
     */
    private boolean active = false;

    /**
     * Pending text content to be converted into lines
     */
    private String pendingText = null;

    /**
     * Flag indicating whether background has been drawn
     */
    private boolean backgroundDrawn = false;

    /**
     * Flag allowing the background to be painted
     */
    private boolean needBgPaint = true;

    /** Window mode passed to show() */
    private int mode = 1;

    /** Guards the text lines and pending text */
    private Object lock = new Object();

    // ====================================================================
    //                          SETUP AND LIFECYCLE
    // ====================================================================

    private static int nextId = 0;

    public static final int nextId() {
        return nextId++;
    }

    public ScrollTextPanel() {
    }

    /**
     * Renders the panel with border, background, and all text lines.
     * Displays scroll indicator if there are more lines than visibleLines.
     *
     * @param y panel bottom y position
     * @param g graphics context
     */
    private void paintItems(int y, Graphics g) {
        if (!backgroundDrawn) {
            if (needBgPaint) {
                DrawUtil.fillTiled(g, 0, 0,
                        display.getWidth(),
                        display.getHeight() - WidgetRenderer.footerHeight,
                        -1358954496);
                backgroundDrawn = true;
            }
        }
        synchronized (lock) {
            final int total = (lines == null) ? 0 : lines.size();
            final int visible = visibleLines;
            int x = 0;

            // Draw panel background with 3D border effect
            final int panelWidth = display.getWidth();
            final int panelHeight = (visible * lineHeight) + 8;

            // Adjust y so panel bottom aligns with provided y
            y = y - panelHeight;

            // Fill panel background
            g.setColor(4079166);
            g.fillRect(x, y + 2, panelWidth, panelHeight);  // Inner fill area

            // 3D border highlights
            g.setColor(6118749);
            g.drawLine(x + 1, y + 2, x + 1, y + panelHeight - 2);
            g.drawLine(x + 2, y + 1, x + panelWidth - 3, y + 1);

            // Shadow borders
            g.setColor(4079166);
            g.drawLine(x + panelWidth - 2, y + 2, x + panelWidth - 2, y + panelHeight - 2);
            g.drawLine(x + 1, y + panelHeight - 2, x + panelWidth - 2, y + panelHeight - 2);

            // Outer border
            g.setColor(0);
            g.drawLine(x + 0, y + 1, x + 0, y + panelHeight - 1);
            g.drawLine(x + panelWidth - 1, y + 1, x + panelWidth - 1, y + panelHeight - 1);
            g.drawLine(x + 1, y + 0, x + panelWidth - 2, y + 0);
            g.drawLine(x + 0, y + panelHeight - 1, x + panelWidth - 1, y + panelHeight - 1);

            // Corner pixels
            g.drawLine(x + 1, y + 1, x + 1, y + 1);
            g.drawLine(x + panelWidth - 2, y + 1, x + panelWidth - 2, y + 1);

            // Draw text lines
            g.setColor(ColorPalette.palette[33]);
            // Vertically centre the block of shown lines
            int lineY = y + ((panelHeight - (Math.min(visibleLines, total) * lineHeight)) / 2);
            if (total == 1) {    // centre a single line
                char[] s = (char[]) lines.elementAt(0);
                int tw = font.charsWidth(s, 0, s.length);
                x = (panelWidth - tw) / 2;
            } else {
                x = 12;
            }

            // Render each visible line
            for (int i = this.scrollOffset; i < total && i < scrollOffset + visible; i++) {
                char s[] = (char[]) lines.elementAt(i);
                TextRenderer.drawChars(s, 0, s.length, x, lineY + ((i - scrollOffset) * lineHeight),
                        Graphics.TOP | Graphics.LEFT, g);
            }

            // scrollbar
            int positions = total - visibleLines + 1;
            int trackHeight = panelHeight - 8;
            int trackY = y + 4;
            int trackX = panelWidth - 12 + 3;
            if (scrollOffset >= 0 && scrollOffset <= positions - 1 && positions != 1) {
                g.setColor(ColorPalette.palette[30]);
                g.fillRect(trackX, trackY, 4, trackHeight);
                // thumb height is kept between 8 and 12 pixels
                int thumbHeight = trackHeight / positions;
                if (thumbHeight < 8) {
                    thumbHeight = 8;
                } else if (thumbHeight > 12) {
                    thumbHeight = 12;
                }
                int thumbY = trackY + (trackHeight - thumbHeight) * scrollOffset / (positions - 1);
                g.setColor(ColorPalette.palette[31]);
                g.fillRect(trackX, thumbY, 4, thumbHeight);
                g.setColor(ColorPalette.palette[32]);
                g.drawRect(trackX, thumbY, 3, thumbHeight - 1);
            }

        }
    }
/// //////////////////////    lifecycle     ///////////////////////////////

    /**
     * Renders the panel, wrapping pending text into lines first.
     *
     * @param y panel bottom y position
     * @param g graphics surface
     */
    public final void paint(int y, Graphics g) {
        g.setFont(font);

        // Build lines from pending text on first paint
        boolean needBuild;
        synchronized (lock) {
            needBuild = (pendingText != null) && (lines == null);
        }
        if (needBuild) {
            synchronized (lock) {
                if (pendingText == null) {
                    lines = new Vector();
                } else {
                    // Word-wrap text using full width
                    lines = GeneralUtils.wrapTextFlagged(pendingText, font, display.getWidth() - 24, true);
                    // If wrapped text has more than visibleLines lines, reduce available width for scrollbar
                    if (lines.size() > visibleLines) {
                        lines.removeAllElements();
                        // Wrap again with reduced width to make room for scrollbar
                        lines = GeneralUtils.wrapTextFlagged(pendingText, font, display.getWidth() - 24 - 4, true);
                    }
                    pendingText = null;
                }
            }
        }

        paintItems(y, g);
        g.setFont(TextRenderer.fontDefault);
    }

/// ///////////////// BUTTONS ///////////////////////////////

    /**
     * Handles keyboard input for navigation (UP/DOWN arrows).
     *
     * @param event the keyboard event
     * @return always false
     */
    public final boolean handleKey(Event event) {
        switch (event.getType()) {
            case 257:
                int keyCode = event.wParam;
                int gameAction = this.display.getGameAction(keyCode);
                if (gameAction == Canvas.UP) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                        display.refreshViewport();
                    }
                } else if (gameAction == Canvas.DOWN) {
                    int total;
                    synchronized (lock) {
                        total = (lines == null) ? 0 : lines.size();
                    }
                    if (scrollOffset + visibleLines < total) {
                        scrollOffset++;
                        display.refreshViewport();
                    }
                }
                break;
        }
        return false;
    }

///////////////////////////////////  API  //////////////////////////////////////////////

    /**
     * Sets the text content to be displayed in the panel.
     * Text is pending until the next paint call where it will be wrapped and scrollable.
     * Call show() after this to make the panel visible.
     *
     * @param text the text content to display
     */
    public final void setText(String text) {
        synchronized (lock) {
            pendingText = text;
            lines = null;  // Force re-wrapping on next paint with correct available width
            scrollOffset = 0;  // Reset scroll position
        }
    }

    /**
     * Convenience method to set text and show the panel.
     * @param text text content to display
     * @param mode window mode
     * @param cx value stored as the selected index
     * @param entropy unused
     */
    public final void show(String text, int mode, int cx, boolean entropy) {
        setText(text);
        selectedIndex = cx;
        backgroundDrawn = false;
        this.mode = mode;
        active = true;
        needBgPaint = true;
        display.refreshViewport();
    }

    /**
     * Shows the panel without text in mode 1.
     *
     * @param offset unused
     * @param selectedIndex value stored as the selected index
     */
    public final void showAt(int offset, int selectedIndex) {
        show(null, 1, selectedIndex, true);
    }

    /**
     * Resets and clears the panel.
     * Resets selection, wrapped lines, and pending text.
     */
    public final void reset() {
        synchronized (lock) {
            selectedIndex = -1;
            lines = null;
            active = false;
            pendingText = null;
            scrollOffset = 0;
            needBgPaint = true;
        }
        display.refreshViewport();
    }

    /**
     * Gets the currently selected item index.
     *
     * @return -1 after reset, or the stored selected index
     */
    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = true;
    }

    public final void setBackgroundDirty(boolean dirty) {
        this.backgroundDrawn = false;
    }

    public final int getMode() {
        return mode;
    }

}
