/*
 * Holds an ordered set of child forms with one selected child, and draws the tab-style frames and
 * scroll arrows for its title strip. Children are added once each and become owned by this stack
 * through setParent. Selection changes go through selectItem, which notifies the old and new
 * child, can start a slide animation and then calls onStart. The removal helpers never remove the
 * child at index 0. Focus-related queries are forwarded to the selected child.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕栈类
 * 管理多个子界面的切换
 * 继承自BaseForm，实现ValueListener接口
 */
public abstract class ScreenStack extends BaseForm implements ValueListener {
    private Vector items = new Vector(5);
    public boolean active = false;
    /**
     * Reapplied through setDisplayMode by resetItems; applyOrientation sets it to 1 when reverse
     * is true and 2 otherwise.
     */
    public int displayMode = 3;
    public boolean reverse = false;
    /**
     * May be stale after removals; getSelectedIndex and getSelectedItem report -1 or null when it
     * is out of range.
     */
    public int selectedIndex = -1;
    /**
     * Area given to every child by layoutItems; it must be set before layoutItems runs.
     */
    public Rect2 bounds2;
    /**
     * Height of the tab strip: plain font height plus 6 pixels.
     */
    public static final int titleHeight;
    public static int instanceCount;
    public Rect2 clipRect = new Rect2();
    public boolean touched = false;
    public int focusIndex = -1;
    public int marginLeft = 7;
    public int marginRight = 7;
    public final int lineHeight;
    /**
     * Number of tabs scrolled past on the left; drawScrollArrow uses it to grey out an arrow.
     */
    public int scrollOffset = 0;

    static {
        TextRenderer.fontPlain.stringWidth("00:00");
        titleHeight = TextRenderer.fontPlain.getHeight() + 6;
    }

    public ScreenStack() {
        this.lineHeight = TextRenderer.fontPlain.getHeight();
    }

    /**
     * Returns the new index, or -1 when the form is already present, in which case its parent is
     * left unchanged.
     */
    public final synchronized int addItem(BaseForm item) {
        if (this.items.contains(item)) {
            return -1;
        }
        this.items.addElement(item);
        item.setParent(this);
        return this.items.size() - 1;
    }

    /**
     * Same duplicate rule as addItem but silent; index must be valid for Vector.insertElementAt.
     */
    public final void insertItem(BaseForm item, int index) {
        if (this.items.contains(item)) {
            return;
        }
        this.items.insertElementAt(item, index);
        item.setParent(this);
    }

    /**
     * Removes only when the selected index is above 0, so the first child is never removed here.
     * Example: 3 children with index 2 selected leaves 2 children and the index clamped to 1. If
     * the newly selected child is a DownloadScreen, the index steps back one more before the child
     * resyncs its bounds.
     */
    public final void removeSelectedItem() {
        int count = this.getItemCount();
        if (this.selectedIndex < count && this.selectedIndex > 0) {
            this.getSelectedItem().onHide3();
            this.items.removeElementAt(this.selectedIndex);
            if (--count > 0) {
                if (this.selectedIndex >= count) {
                    this.selectedIndex = count - 1;
                }

                BaseForm item;
                if ((item = this.getSelectedItem()) instanceof DownloadScreen) {
                    --this.selectedIndex;
                }

                this.getSelectedItem().syncBounds();
            }

        }
    }

    /**
     * Returns false and changes nothing when index is out of range. The swap happens under the
     * lock, but the callbacks run outside it. onStart runs even when the index does not change.
     */
    public final boolean selectItem(int index, boolean playSound) {
        int prevIndex = this.selectedIndex;
        ViewElement prevItem;
        ViewElement newItem;
        synchronized (this) {
            if (index >= 0 && index <= this.getItemCount() - 1) {
                prevItem = this.getSelectedItem();
                this.selectedIndex = index;
                newItem = this.getSelectedItem();
            } else {
                return false;
            }
        }

        if (prevIndex != index && prevItem != null) {
            prevItem.onActivate();
        }

        if (prevIndex != index && newItem != null) {
            newItem.syncBounds();
            if (playSound) {
                // Direction 1 when moving to a higher index, 2 when moving lower, with 100 passed
                // as the slide's second argument.
                Engine.getRenderer().getScroller().startSlide(prevIndex < index ? 1 : 2, 100);
            }

            MenuController.resetRepeat();
        }

        this.onStart();
        return true;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex >= 0 && this.selectedIndex <= this.getItemCount() - 1 ? this.selectedIndex : -1;
    }

    public final synchronized BaseForm getSelectedItem() {
        return this.selectedIndex >= 0 && this.selectedIndex <= this.getItemCount() - 1 ? (BaseForm) this.items.elementAt(this.selectedIndex) : null;
    }

    public final synchronized int getItemCount() {
        return this.items.size();
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public final synchronized BaseForm getItem(int index) {
        return index >= 0 && index <= this.getItemCount() - 1 ? (BaseForm) this.items.elementAt(index) : null;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return this.active;
    }

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    public final void layoutItems() {
        int count = this.items.size();

        for (int i = 0; i < count; ++i) {
            this.getItem(i).setBounds(this.bounds2.x, this.bounds2.y, this.bounds2.width, this.bounds2.height);
        }

    }

    /**
     * Iterates down to index 1, so the first child always survives along with the selected one.
     * Example: 4 children with index 2 selected leaves [child 0, old child 2], and the selection
     * moves to index 1.
     */
    public final void keepOnlySelected() {
        int count = this.getItemCount();
        BaseForm selectedItem = this.getSelectedItem();

        for (int i = count - 1; i > 0; --i) {
            BaseForm item;
            if ((item = this.getItem(i)) != selectedItem) {
                item.onHide3();
                this.items.removeElement(item);
            }
        }

        this.selectItem(this.items.indexOf(selectedItem), true);
    }

    /**
     * Hides and removes every child except index 0, selects it, then reapplies the current display
     * mode through the overridable setter.
     */
    public final void resetItems() {
        for (int i = this.getItemCount() - 1; i > 0; --i) {
            this.getItem(i).onHide3();
            this.items.removeElementAt(i);
        }

        this.selectItem(0, true);
        this.setDisplayMode(this.displayMode);
    }

    public final void applyOrientation() {
        if (this.reverse) {
            this.setDisplayMode(1);
        } else {
            this.setDisplayMode(2);
        }

        this.setActive(false);
        this.getSelectedItem().onPause2();
    }

    /**
     * Draws a 7-pixel frame at x with a triangle inside it, using the colour at palette 77 when
     * there is nothing to scroll to in that direction. With titleHeight 18 the triangle spans y 6
     * to 12 with its tip at y 9; for isLeft and x 0 the base sits at x 2 and the tip at x 6, so
     * that arrow points right.
     */
    public final void drawScrollArrow(int itemIndex, boolean isLeft, boolean isEnabled, int x, Graphics g) {
        this.drawItemFrame(x, 7, g, false, isEnabled, isLeft, !isLeft);
        int arrowY = titleHeight / 3;
        int arrowColor = ColorPalette.palette[63];
        if (isLeft && this.getItemCount() <= this.scrollOffset + itemIndex || !isLeft && this.scrollOffset <= 0) {
            arrowColor = ColorPalette.palette[77];
        }

        g.setColor(arrowColor);
        int arrowRight;
        if (isLeft) {
            arrowRight = x + 7 - 2 - 2;
            --arrowRight;
            g.fillTriangle(arrowRight, arrowY, arrowRight + 2 + 2, titleHeight / 2, arrowRight, arrowY + arrowY);
        } else {
            arrowRight = x + 2;
            --arrowRight;
            g.fillTriangle(arrowRight, titleHeight / 2, arrowRight + 2 + 2, arrowY, arrowRight + 2 + 2, arrowY + arrowY);
        }

    }

    /**
     * Colours are chosen in priority order: selected and focused, then wide (more than half the
     * display width), then selected only, then the default set. Wide tabs use the full
     * titleHeight; others are 2 pixels shorter. A highlight line, a vertical gradient and then
     * borders are drawn; without both side borders only the top and bottom edges are drawn.
     */
    public final void drawItemFrame(int x, int width, Graphics g, boolean isSelected, boolean isFocused, boolean drawLeftBorder, boolean drawRightBorder) {
        int height = titleHeight - 2;
        int borderColor = ColorPalette.palette[59];
        int fillColor = ColorPalette.palette[66];
        int startColor = ColorPalette.palette[57];
        int endColor = ColorPalette.palette[58];
        if (isSelected && isFocused) {
            borderColor = ColorPalette.palette[60];
            fillColor = ColorPalette.palette[64];
            startColor = ColorPalette.palette[61];
            endColor = ColorPalette.palette[62];
            if (width > this.display.getWidth() / 2) {
                height = titleHeight;
            }
        } else if (width > this.display.getWidth() / 2) {
            borderColor = ColorPalette.palette[78];
            fillColor = ColorPalette.palette[79];
            startColor = ColorPalette.palette[80];
            endColor = ColorPalette.palette[81];
            height = titleHeight;
        } else if (isSelected) {
            borderColor = ColorPalette.palette[55];
            fillColor = ColorPalette.palette[65];
            startColor = ColorPalette.palette[53];
            endColor = ColorPalette.palette[54];
        }

        g.setColor(fillColor);
        g.drawLine(x, 1, x + width, 1);
        ThemeRenderer.drawGradient(x, 2, width, height - 3, startColor, endColor, 1, false, g);
        g.setColor(borderColor);
        if (drawLeftBorder && drawRightBorder) {
            g.drawRect(x, 0, width - 1, height - 1);
            // Narrow selected tabs get their bottom border redrawn in the gradient's end colour.
            if (isSelected && width <= this.display.getWidth() / 2) {
                g.setColor(endColor);
                g.drawLine(x + 1, height - 1, x + width - 2, height - 1);
            }
        } else {
            g.drawLine(x, 0, x + width, 0);
            g.drawLine(x, height - 1, x + width, height - 1);
        }

    }

    public final boolean isFocusable() {
        return this.getSelectedItem().isFocusable();
    }

    /**
     * Reports the shared child area while the selected child is focusable, otherwise this stack's
     * own bounds.
     */
    public final Rect2 getBounds() {
        return this.getSelectedItem().isFocusable() ? this.bounds2 : this.bounds;
    }
}
