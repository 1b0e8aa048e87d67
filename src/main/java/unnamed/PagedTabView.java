/*
 * Shows two panes as tabs inside a ScreenStack: a BookmarkScreen at index 0 and a HistoryScreen at
 * index 1. paintContent draws the selected form first, then paints a header over it with up to two
 * tab captions and, when there are two or more tabs, scroll arrows. onBoundsChanged places the
 * content below the title strip and sets clipRect to that strip. Key entries and codes that mean a
 * tab change call switchPane; popups, overlays, input and value changes go to the selected form.
 * updateLayout and prepareMenu copy the soft-key commands and menu from whichever pane is
 * selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 
 * Tabs (multi pane).
 */
public final class PagedTabView extends ScreenStack implements ValueListener {

    /**
     * Read once per instance and used to centre captions vertically inside the titleHeight strip.
     */
    private int fontHeight = TextRenderer.fontPlain.getHeight();

    public final void paintContent(final Graphics g) {
        BaseForm activeForm;
        // With no selected form nothing is painted, not even the tab header.
        if ((activeForm = getSelectedItem()) == null) {
            return;
        }
        activeForm.paintContent(g);

        // Paint tabs
        int arrowMargin;
        // The arrows take 7 pixels at each edge, and only when there are at least two tabs to
        // scroll between.
        if (getItemCount() < 2) {
            arrowMargin = 0;
        } else {
            drawScrollArrow(2, false, active, 0, g);
            drawScrollArrow(2, true, active, display.getWidth() - 7, g);
            arrowMargin = 7;
        }

        int currentX = arrowMargin;
        int itemCount = getItemCount();
        int count = Math.min(itemCount, 2);
        int itemWidth;
        // The halved single-tab width is replaced inside the loop, because the only tab is also
        // the last one, so it spans the full row.
        if (itemCount < 2) {
            itemWidth = (display.getWidth() - (arrowMargin * 2)) / 2;
        } else {
            itemWidth = (display.getWidth() - (arrowMargin * 2)) / count;
        }

        // Draws count tabs starting at scrollOffset, and the modulo wraps past the last item back
        // to index 0.
        for (int i = this.scrollOffset; i < this.scrollOffset + count; i++) {
            int j = i % itemCount;
            BaseForm form = getItem(j);
            if (form == null)
                break;

            // The last tab takes the rounding remainder so the row ends exactly at the right
            // arrow; with a width of 241, each tab gets (241-14)/2 = 113, and the second tab gets
            // 241-7-120 = 114.
            if (i == (scrollOffset + count - 1)) {
                itemWidth = display.getWidth() - arrowMargin - currentX;
            }

            int textColor;
            if (j != this.getSelectedIndex()) {
                textColor = ColorPalette.palette[67];
                drawItemFrame(currentX, itemWidth, g, false, this.active, true, true);
            } else {
                // When only one tab is shown, the selected caption uses the same colour as an
                // unselected one; otherwise its colour depends on whether the header is active.
                textColor = 1 != count ?
                        (this.active ? ColorPalette.palette[40] : ColorPalette.palette[41])
                        : (ColorPalette.palette[67]);
                drawItemFrame(currentX, itemWidth, g, true, this.active, true, true);
            }

            g.setColor(textColor);

            String itemTitle = form.getTitle();
            // The caption is cut to the tab width less 5 pixels, then centred on the tab middle
            // plus one pixel.
            String truncatedTitle = GraphicsClip.truncateText(itemTitle, TextRenderer.fontPlain,
                    itemWidth - 5);
            g.setFont(TextRenderer.fontPlain);
            if (truncatedTitle != null) {
                int prefixY = (titleHeight - fontHeight) / 2;
                TextRenderer.drawText(truncatedTitle, currentX + (itemWidth / 2) + 1, prefixY + 0,
                            Graphics.TOP | Graphics.HCENTER, g);
            }
            currentX += itemWidth;
        }

        // The two-line bottom border is drawn only when two tabs are shown, and it takes the
        // active colour pair while the header has focus.
        if (count > 1) {
            int shadowColor = ColorPalette.palette[54];
            int highlightColor = ColorPalette.palette[56];
            if (active) {
                shadowColor = ColorPalette.palette[62];
                highlightColor = ColorPalette.palette[60];
            }
            // bottom border of the tab bar
            g.setColor(shadowColor);
            g.drawLine(0, titleHeight - 2, display.getWidth(), titleHeight - 2);
            g.setColor(highlightColor);
            g.drawLine(0, titleHeight - 1, display.getWidth(), titleHeight - 1);
        }
    }

    public final void paintPopups(Graphics g) {
        super.paintPopups(g);
        BaseForm item;
        if ((item = getSelectedItem()) != null) {
            item.paintPopups(g);
        }
    }

    public final void onValueChanged(int what, int value) {
        super.onValueChanged(what, value);

        // Runs after the base handling, so the selected pane also receives every value change.
        getSelectedItem().onValueChanged(what, value);
    }

    public final boolean handleCommandKey(final Event msg) {
        return this.getSelectedItem().handleCommandKey(msg);
    }

    /** Constructs the tab screen. */
    public PagedTabView() {
        // Called here so that bounds2 and clipRect exist before the first paint or pointer event.
        super.showShade = true;
        onBoundsChanged();
    }

    public final void onBoundsChanged() {
        displayMode = 2;

        // The content starts below the title strip and stops above the footer; for example, a
        // 320-pixel display with titleHeight 20 and footerHeight 30 gives a height of 270.
        bounds2 = new Rect2(0, titleHeight, display.getWidth(), display.getHeight()
                - titleHeight - WidgetRenderer.footerHeight);

        // clipRect covers only the tab header; onKeyRelease tests against it to tell header taps
        // from taps on the content.
        clipRect.set(0, 0, bounds2.width, titleHeight);
    }

    protected final void updateLayout() {
        // Index 0 means the bookmark pane; any other index means the history pane, so the soft
        // keys always follow the shown tab.
        if (getSelectedIndex() == 0) {
            leftPane.updateLayout();
            leftCommand = leftPane.leftCommand;
            rightCommand = leftPane.rightCommand;
        } else {
            rightPane.updateLayout();
            leftCommand = rightPane.leftCommand;
            rightCommand = rightPane.rightCommand;
        }
    }

    protected final void prepareMenu() {
        if (getSelectedIndex() == 0) {
            leftPane.prepareMenu();
            activeMenu = leftPane.activeMenu;
        } else {
            rightPane.prepareMenu();
            activeMenu = rightPane.activeMenu;
        }
    }

    protected final boolean onKeyPress(final Event event) {
        // Looks the event up first by wParam, then by lParam.
        Event dispatch = MenuController.findEntry(event.wParam);
        if (dispatch == null) {
            dispatch = MenuController.findEntry(event.lParam);
        }

        boolean handled = false;
        // Only event type 257 is handled; any other type returns false without reaching the pane.
        if (257 == event.getType()) {

        // Menu entries with lParam 14 or 15 switch panes whether or not the header is active.
        if (dispatch != null && (dispatch.lParam == 15 || dispatch.lParam == 14)) {
            switchPane();
            handled = true;
        } else if (this.active) {
            switch (event.lParam)
            {
            case 2:
            case 5:

                switchPane();
                handled = true;
                break;
            case 6:
                // A key on an empty bookmark or history list is swallowed. When the list has
                // items, showContextMenu runs and the event still goes on to the pane below,
                // because handled stays false.
                if ((getSelectedIndex() == 0) && BookmarkScreen.peekBookmarks().size() == 0
                    || (getSelectedIndex() == 1 && HistoryScreen.getHistoryCount() == 0)) {
                    handled = true;
                } else {
                    this.showContextMenu();
                }
                break;
            default:
                handled = true;
            }
        }
        // Reached when the header is inactive and no switch entry matched, or after code 6 has
        // moved focus into a non-empty list.
        if (!handled) {
            final BaseForm pageObject = getSelectedItem();
            handled = pageObject.handleKey(event);
        }
        } //key press
        return handled ;
    }

    public final boolean handleOverlays(final Event msg) {
        return getSelectedItem().handleOverlays(msg);
    }

    public final void onInput(final Event msg) {
        getSelectedItem().onInput(msg);
    }

    protected final boolean onKeyRelease(Event msg) {
        // wParam and lParam act as the pointer x and y here; any event outside the header goes to
        // the selected pane whatever its type, and the method always reports it as handled.
        if (clipRect.contains(msg.wParam, msg.lParam)) {
        if (260 == msg.getType()) {

            active = true;
            touched = true;
            // The header is split into two equal halves after the margins; for example, a width of
            // 240 with zero margins gives areaWidth 120, so a tap at x 130 selects index 1.
            final int areaWidth = (clipRect.width - (marginLeft)
                       - marginRight
                   ) / 2;

            final int areaOffset = (msg.wParam - clipRect.x
                   - marginLeft);
            final int itemIndex = areaOffset / areaWidth;
            if (getSelectedIndex() != itemIndex) {
                switchPane();
            }
            // After a switch, the tapped pane's selection method is called with true, just as a
            // keyboard switch does when the header is active.
            if (itemIndex == 0) {
                leftPane.finishSelection(true);
            } else {
                rightPane.refreshSelection(true);
            }
        }
        } else {
            BaseForm pageObject = getSelectedItem();
            pageObject.handleKey(msg);
        }
        return true;
    }

    // Moves the focus from the tab header into the list of the shown pane.
    private void showContextMenu() {
        if (getSelectedIndex() == 0) {
            leftPane.finishSelection(false);
        } else {
            rightPane.refreshSelection(false);
        }
    }

    /**
     * Toggles between index 0 and 1, then calls the newly shown pane's selection method with the
     * current active flag; the selectTab result is returned, but every caller here ignores it.
     */
    private boolean switchPane() {
        boolean ret = false;
        if (getSelectedIndex() == 0) {
            ret = selectTab(1);
            rightPane.refreshSelection(active);
        } else {
            ret = selectTab(0);
            leftPane.finishSelection(active);
        }
        return ret;
    }

    public final boolean selectTab(int index) {
        // Delegates to the ScreenStack selection with false as its second argument.
        return super.selectItem(index, false);
    }

    public final void showPage() {
        display.showScreen(this, true);
    }


    /**
     * Both panes must be assigned before any key, layout or menu call, since those methods use
     * them directly.
     */
    public BookmarkScreen leftPane;
    public HistoryScreen rightPane;
}
