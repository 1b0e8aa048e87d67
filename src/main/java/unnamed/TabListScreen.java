/*
 * Popup list of the page's tab titles where the user moves a highlight with keys or touch and
 * picks a tab. onBoundsChanged pulls the titles and current selection from the MarkupPage and
 * sizes the popup. Key and pointer handling move selectedIndex and topIndex through scrollTo, and
 * paint draws the visible window of rows. reset empties and nulls items, after which paint draws
 * nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabListScreen extends ViewElement {
   private static final int fontHeight;
   private static final int rowHeight;
   private boolean changed = false;
   /**
    * -1 while no pointer press is in progress; otherwise the y of the last press or drag step.
    */
   private int pressY = -1;
   /**
    * Set once the pointer has moved at least one row; it stops the release from selecting a tab.
    */
   private boolean dragging = false;
   private MarkupPage page;
   private Image selectIcon;
   public Vector items;
   private int visibleRows = 0;
   /**
    * Index of the first row shown.
    */
   private int topIndex = 0;
   private int selectedIndex = 0;
   /**
    * The page's selection when the list was built; that row is marked with the icon.
    */
   private int focusIndex = 0;

   public final boolean isChanged() {
      return this.changed;
   }

   public final void setChanged(boolean changed) {
      this.changed = true;
   }

   /**
    * Closes the list: items becomes null, which paint checks, and onStart is called.
    */
   public final void reset() {
      this.items.removeAllElements();
      this.items = null;
      this.changed = false;
      this.onStart();
   }

   public TabListScreen(MarkupPage page) {
      this.items = new Vector(3, 2);
      this.page = page;
      this.onBoundsChanged();
   }

   public final void onBoundsChanged() {
      int tabCount = this.page.getItemCount();
      this.items.removeAllElements();
      if (tabCount > 0) {
         for(int i = 0; i < tabCount; ++i) {
            String title = this.page.getItem(i).getTitle();
            // Titles are cut to the popup width minus 10 pixels.
            title = GraphicsClip.truncateText(title, TextRenderer.fontPlain, this.bounds.width - 10);
            this.items.addElement(title);
         }
      }

      // Rows that fit between the header and footer, less a 4 px margin; for example height 300,
      // footer 30, tab 20 and rowHeight 20 give (300 - 30 - 20 - 4) / 20 = 12.
      this.visibleRows = (this.bounds.height - WidgetRenderer.footerHeight - WidgetRenderer.tabHeight - 4) / rowHeight;
      // With fewer tabs than that, the popup shrinks to fit them and sits on the display's bottom
      // edge; 3 rows of 20 with the same footer and tab heights give height 114 at y =
      // displayHeight - 114.
      if (tabCount < this.visibleRows) {
         this.bounds.height = tabCount * rowHeight + WidgetRenderer.footerHeight + WidgetRenderer.tabHeight + 4;
         this.bounds.y = super.display.getHeight() - this.bounds.height;
      }

      // The highlight starts on the page's current tab, which also gets the focus icon.
      this.selectedIndex = this.page.getSelectedIndex();
      this.focusIndex = this.selectedIndex;
      this.clampScroll();
   }

   private void clampScroll() {
      int size;
      if ((size = this.items.size()) <= 1) {
         return;
      }
   }

   /**
    * Selects index and shifts topIndex just enough to keep it visible: with topIndex 0 and 5
    * visible rows, index 7 sets topIndex to 3.
    */
   private void scrollTo(int index) {
      this.selectedIndex = index;
      if (this.topIndex > index) {
         this.topIndex = index;
      }

      if (index >= this.topIndex + this.visibleRows) {
         this.topIndex = index - this.visibleRows + 1;
      }

      this.onStart();
      this.clampScroll();
   }

   public final boolean handleKey(Event event) {
      switch(event.getType()) {
      // Key press: wParam is used directly when it is already a game action and is otherwise
      // mapped through the display; a menu key closes the list before the action is handled.
      case 257: {
         int wParam = event.wParam;
         TabListScreen screen = this;
         int action;
         if (MainCanvas.isGameKey(wParam)) {
            action = wParam;
         } else {
            action = super.display.getGameAction(wParam);
         }

         if (super.display.isMenuKey(wParam)) {
            this.reset();
         }

         switch(action) {
         // Up moves the highlight and wraps from the first row to the last; down (6) wraps from
         // the last row to the first.
         case 1:
            if (screen.selectedIndex > 0) {
               screen.scrollTo(screen.selectedIndex - 1);
            } else if (screen.selectedIndex == 0) {
               screen.scrollTo(screen.items.size() - 1);
            }
            break;
         case 6:
            if (screen.selectedIndex < screen.items.size() - 1) {
               screen.scrollTo(screen.selectedIndex + 1);
            } else if (screen.selectedIndex == screen.items.size() - 1) {
               screen.scrollTo(0);
            }
            break;
         // Fire closes the list and applies the highlighted tab on the page.
         case 8:
            screen.reset();
            screen.page.selectIndex(screen.selectedIndex);
            break;
         // 35 closes the list without changing the page.
         case 35:
            screen.reset();
            break;
         // 49 and 50 call page methods, then rebuild the titles and selection from the page.
         case 49:
            screen.page.selectTab(screen.selectedIndex);
            screen.page.scrollLeft();
            screen.onBoundsChanged();
            screen.onStart();
            break;
         case 50:
            screen.page.resetScroll();
            screen.onBoundsChanged();
            screen.onStart();
            break;
         default:
            break;
         }
         break;
      }
      // Pointer events carry the y coordinate in lParam.
      case 260:
      case 261:
      case 262: {
         TabListScreen screen = this;
         if (260 == event.getType()) {
            // A press inside the list area selects the row under it and records pressY for a later
            // drag.
            int listTop = screen.bounds.y + WidgetRenderer.tabHeight + 2;
            int row;
            if (event.lParam > listTop && (row = (event.lParam - listTop) / rowHeight) < screen.visibleRows) {
               row += screen.topIndex;
               if (row < screen.items.size()) {
                  screen.scrollTo(row);
                  screen.pressY = event.lParam;
               }
            }
         } else if (261 == event.getType()) {
            // Moving at least one row scrolls by whole rows against the finger, clamped so the
            // window stays inside the list, and pressY follows so the next step is relative; with
            // rowHeight 20, dragging up 45 px scrolls 2 rows.
            if (Math.abs(event.lParam - screen.pressY) >= rowHeight) {
               screen.dragging = true;
               if (screen.items.size() > screen.visibleRows) {
                  screen.topIndex += (screen.pressY - event.lParam) / rowHeight;
                  if (screen.topIndex + screen.visibleRows > screen.items.size()) {
                     screen.topIndex = screen.items.size() - screen.visibleRows;
                  }

                  if (screen.topIndex < 0) {
                     screen.topIndex = 0;
                  }

                  screen.pressY = event.lParam;
               }
            }
         } else if (262 == event.getType()) {
            // A release with no drag on the same visible row as the selection picks that tab and
            // closes the list; any release ends the gesture.
            if (!screen.dragging && (event.lParam - screen.bounds.y - WidgetRenderer.tabHeight - 2) / rowHeight == screen.selectedIndex - screen.topIndex) {
               screen.page.selectIndex(screen.selectedIndex);
               screen.reset();
            }

            screen.pressY = -1;
            screen.dragging = false;
         }
         break;
      }
      default:
         break;
      }

      // Every event is reported as handled.
      return true;
   }

   public final void paint(Graphics g) {
      if (this.items == null) {
         return;
      }

      int w = super.display.getWidth();
      int h = super.display.getHeight();
      // The screen above the footer is covered before the popup is drawn on top.
      DrawUtil.fillTiled(g, 0, 0, w, h - WidgetRenderer.footerHeight, -1358954496);
      g.setFont(TextRenderer.fontPlain);
      int itemCount = this.items.size();
      g.setColor(ColorPalette.palette[0]);
      g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
      WidgetRenderer.drawTextInRect("Вкладки", this.bounds, WidgetRenderer.alignCenter, g);
      int textAreaTop = this.bounds.y + WidgetRenderer.tabHeight + 2;

      for (int i = this.topIndex; i < itemCount && i < this.visibleRows + this.topIndex; ++i) {
         int iconWidth = 0;
         int iconHeight = 0;
         // The selection icon is loaded on first use and then reused; its height serves as both
         // its width and height.
         if (this.selectIcon == null) {
            this.selectIcon = GeneralUtils.loadImage("/list_sel.png");
         }

         if (this.selectIcon != null) {
            iconHeight = iconWidth = this.selectIcon.getHeight();
         }

         // Text starts to the right of the icon, with 6 px on each side of the icon.
         int textX = iconWidth + 6 + 6;
         if (i == this.focusIndex) {
            // The icon is centred vertically in its row.
            int iconY = textAreaTop + rowHeight * (i - this.topIndex) + (rowHeight - 4 - iconHeight) / 2;
            WidgetRenderer.drawClippedImage(this.selectIcon, this.bounds.x + 5, iconY + 2, 0, 0, iconWidth, iconHeight, 20, g);
         }

         String itemText = (String)this.items.elementAt(i);
         // The selected row gets a filled box and the highlight colour; other rows use the normal
         // text colour.
         if (i == this.selectedIndex) {
            WidgetRenderer.fillBox(textX, textAreaTop + rowHeight * (i - this.topIndex), this.bounds.width - textX - 5, rowHeight, g);
            g.setColor(ColorPalette.palette[2]);
         } else {
            g.setColor(ColorPalette.palette[1]);
         }

         // The text is centred in the row: (rowHeight - fontHeight) / 2 is always 2 px.
         TextRenderer.drawText(itemText, textX, textAreaTop + rowHeight * (i - this.topIndex) + (rowHeight - fontHeight) / 2, 20, g);
      }

      // The scrollbar position follows selectedIndex rather than topIndex.
      WidgetRenderer.drawScrollbar(this.selectedIndex, itemCount, this.visibleRows, this.bounds.x + this.bounds.width - 5, this.bounds.y + WidgetRenderer.tabHeight, this.bounds.height - WidgetRenderer.tabHeight - WidgetRenderer.footerHeight, g);
      WidgetRenderer.drawBottomBar(this.bounds, "Выбор", "Назад", g);
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   static {
      fontHeight = TextRenderer.fontPlain.getHeight();
      // Each row is the plain font height plus 4 px, leaving 2 px above and below the text.
      rowHeight = fontHeight + 4;
   }
}
