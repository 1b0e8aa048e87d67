/*
 * Draws and drives a popup list of MenuItem rows that can scroll and open nested sub menus. Each
 * addItem reruns layoutItems, which sets bounds.height, bounds.width and visibleCount. Painting,
 * pointer hit tests and key scrolling all rely on those values together with selectedIndex and
 * scrollOffset. Keys and pointer events are offered to the deepest sub menu through the subMenu
 * link, and parentMenu lets a closing menu unhook itself from its parent. Activating a row can
 * report item.width and a code to the item's owner and may close the whole chain.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu extends ViewElement {
	/**
	 * Decides the code getDefaultCode reports. attachSubMenu only attaches menus in mode 1, and
	 * game action 2 closes only mode 1 menus.
	 */
	private int mode;
	private Vector items;
	private int selectedIndex;
	private boolean open;
	private Font font;
	private int lineHeight;
	private int paddingX;
	private int paddingY;
	private PopupMenu subMenu;
	private PopupMenu parentMenu;
	private int subMenuX;
	private int subMenuY;
	private StringBuffer labelBuffer;
	private String labelSeparator;
	private boolean pressed;
	/**
	 * Number of rows shown at once. It stays 0 until layoutItems runs, and while it is 0
	 * handlePointer ignores every event.
	 */
	private byte visibleCount;
	private int scrollOffset;

	public PopupMenu(int mode) {
		this.mode = 0;
		this.items = new Vector(0);
		this.open = false;
		this.font = TextRenderer.fontPlain;
		this.lineHeight = this.font.getHeight();
		this.paddingX = 6;
		this.paddingY = 3;
		this.subMenu = null;
		this.parentMenu = null;
		this.subMenuX = 0;
		this.subMenuY = 0;
		this.labelBuffer = new StringBuffer();
		this.labelSeparator = ". ";
		this.pressed = false;
		this.mode = mode;
	}

	public final boolean addItem(MenuItem item) {
		this.items.addElement(item);
		this.layoutItems();
		return true;
	}

	/**
	 * Types 260 to 262 go to handlePointer. For type 257 the key result is dropped and true is
	 * returned, the same as for any other type.
	 */
	public final boolean handleKey(Event event) {
		switch(event.getType()) {
		case 257:
			this.handleKey(event.wParam);
			break;
		case 260:
		case 261:
		case 262:
			return this.handlePointer(event);
		}

		return true;
	}

	private boolean handlePointer(Event event) {
		// The second subMenu test matters. The child may close itself while handling the event,
		// which clears this.subMenu, and then the event falls through to this menu.
		if(this.subMenu != null && this.subMenu.handlePointer(event) && this.subMenu != null) {
			return true;
		} else {
			// scroll arrows take 6 pixels above and below the rows
			boolean scrolling = this.items.size() > this.visibleCount;
			int releasedIndex;
			int rowHeight;
			if(this.visibleCount <= 0) {
				return false;
			}

			rowHeight = (this.bounds.height - (scrolling?12:0)) / this.visibleCount;

			if(260 == event.getType()) {
				if(this.bounds.contains(event.wParam, event.lParam)) {
					this.pressed = true;
					this.onStart();
					// Example: bounds.y 100, scrolling, rowHeight 20, scrollOffset 2 and lParam
					// 150 give (150-100-6)/20+2 = 4. In the top arrow strip the numerator is small
					// and negative, and integer division rounds it to 0, the first shown row.
					this.selectedIndex = (event.lParam - this.bounds.y - (scrolling?6:0)) / rowHeight + this.scrollOffset;
					if(this.selectedIndex > this.scrollOffset + this.visibleCount - 1) {
						this.selectedIndex = this.scrollOffset + this.visibleCount - 1;
					}
				} else {
					this.selectedIndex = -1;
					return false;
				}
			} else if(262 == event.getType()) {
				if(this.selectedIndex < 0) {
					this.setOpen(false);
					this.onStart();
				}

				// Activation needs the press and the release inside the menu on the same row, so
				// sliding off a row cancels it.
				if(this.pressed && this.bounds.contains(event.wParam, event.lParam) && (releasedIndex = (event.lParam - this.bounds.y - (scrolling?6:0)) / rowHeight + this.scrollOffset) == this.selectedIndex) {
					this.activateSelected();
					this.onStart();
				}

				this.pressed = false;
			}

			return true;
		}
	}

	/**
	 * Returns false when the menu is closed or empty. It also returns false whenever a sub menu
	 * exists, because the key is forwarded there and the sub menu's result is not passed on.
	 */
	private boolean handleKey(int keyCode) {
		if(this.open && this.items.size() != 0) {
			if(this.subMenu != null) {
				this.subMenu.handleKey(keyCode);
				return false;
			} else {
				boolean handled = false;
				if(super.display.isMenuKey(keyCode)) {
					this.setOpen(false);
					handled = true;
				} else if(MainCanvas.isGameKey(keyCode)) {
					// An item's own shortcut, kept in its count field, is matched before the digit
					// rule below.
					for(int i = 0; i < this.items.size(); ++i) {
						MenuItem item;
						if(keyCode == (item = (MenuItem)this.items.elementAt(i)).count) {
							this.activateItem(item);
							return true;
						}
					}

					switch(keyCode) {
					case 48:
					case 49:
					case 50:
					case 51:
					case 52:
					case 53:
					case 54:
					case 55:
					case 56:
					case 57:
						// digit keys 1..9 select items 0..8, key 0 selects item 9
						int index;
						// Example: 49 gives (49-48-1+10)%10 = 0, and 48 gives (-1+10)%10 = 9. The
						// +10 keeps the remainder non-negative, and indexes at or past the item
						// count are ignored.
						if(this.items.size() > (index = (keyCode - 48 - 1 + 10) % 10) && index >= 0) {
							this.selectedIndex = index;
							if(index >= this.visibleCount + this.scrollOffset) {
								// Scrolls just far enough to show the index as the last row. With
								// visibleCount 6 and scrollOffset 0, index 8 sets scrollOffset to
								// 3, which shows rows 3 to 8.
								this.scrollOffset += index - this.visibleCount + 1 - this.scrollOffset;
							}

							if(index < this.scrollOffset) {
								this.scrollOffset -= this.scrollOffset - index;
							}

							this.activateItem((MenuItem)this.items.elementAt(index));
							handled = true;
						}
					}
				} else {
					MenuItem item;
					switch(super.display.getGameAction(keyCode)) {
					case 1:
						if(!this.open) {
							break;
						}

						if(this.selectedIndex > 0) {
							--this.selectedIndex;
							if(this.selectedIndex < this.scrollOffset) {
								--this.scrollOffset;
							}
						} else {
							// Moving up from the first row wraps to the last row and scrolls to
							// the final page, with scrollOffset never below 0.
							this.selectedIndex = this.items.size() - 1;
							this.scrollOffset = Math.max(0, this.items.size() - this.visibleCount);
						}

						handled = true;
						break;
					case 2:
						if(!this.open) {
							break;
						}

						if(this.mode == 1) {
							this.setOpen(false);
							handled = true;
						}
						break;
					case 5:
						if(!this.open) {
							break;
						}

						if((item = (MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
							this.activateItem(item);
							handled = true;
						}
						break;
					case 6:
						if(!this.open) {
							break;
						}

						if(this.selectedIndex < this.items.size() - 1) {
							++this.selectedIndex;
							if(this.selectedIndex > this.scrollOffset + this.visibleCount - 1) {
								++this.scrollOffset;
							}
						} else {
							this.selectedIndex = 0;
							this.scrollOffset = 0;
						}

						handled = true;
						break;
					case 8:
						if(!this.open) {
							break;
						}

						this.activateItem((MenuItem)this.items.elementAt(this.selectedIndex));
						handled = true;
					}
				}

				if(handled) {
					super.display.markDirty(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
				}

				return handled;
			}
		} else {
			return false;
		}
	}

	/**
	 * Acts on the deepest open sub menu. That menu's selectedIndex must point at an existing row,
	 * since -1 makes elementAt throw.
	 */
	public final void activateSelected() {
		PopupMenu menu;
		for(menu = this; menu.subMenu != null; menu = menu.subMenu) {
			;
		}

		menu.activateItem((MenuItem)menu.items.elementAt(menu.selectedIndex));
	}

	/**
	 * Items whose isEnabled returns true are ignored here, and paintAt draws them in the disabled
	 * color. Items whose isSelectable is false close this menu and every ancestor before the
	 * listener runs, while selectable items leave the chain open.
	 */
	private void activateItem(MenuItem item) {
		if(item.isEnabled()) {
			;
		} else {
			if(!item.isSelectable()) {
				// setOpen(false) clears parentMenu, so take it first
				PopupMenu next;
				for(PopupMenu menu = this; menu != null; menu = next) {
					next = menu.parentMenu;
					menu.setOpen(false);
				}
			}

			ValueListener listener;
			if((listener = item.owner) != null) {
				if(item.isVisible()) {
					int code;
					// A visible item with a non-negative mode reports that mode; otherwise the
					// menu's default code is sent. item.width goes out as the item id, the same
					// field attachSubMenu matches against itemId.
					if(item.mode >= 0) {
						code = item.mode;
					} else {
						code = this.getDefaultCode();
					}

					listener.onValueChanged(item.width, code);
				} else {
					listener.onValueChanged(item.width, this.getDefaultCode());
				}
			}
		}
	}

	private int getDefaultCode() {
		switch(this.mode) {
		case 0:
			return -101;
		case 1:
			return -102;
		case 2:
			return -103;
		default:
			return -101;
		}
	}

	public final void paint2(Graphics g) {
		this.paintAt(this.bounds.x, this.bounds.y, g);
	}

	/**
	 * Moves bounds to (x, y) before drawing, so pointer hit tests use the place where the menu was
	 * last painted. bounds.width is also cut permanently to fit the viewport's right edge.
	 */
	public final void paintAt(int x, int y, Graphics g) {
		int itemCount;
		if((itemCount = this.items.size()) == 0) {
			;
		} else {
			int textColor = ColorPalette.palette[8];
			int selectedTextColor = ColorPalette.palette[9];
			int disabledTextColor = ColorPalette.palette[10];
			int borderColor = ColorPalette.palette[72];
			int highlightStartColor = ColorPalette.palette[73];
			int highlightEndColor = ColorPalette.palette[74];
			int backgroundColor = ColorPalette.palette[7];
			g.setFont(this.font);
			this.bounds.x = x;
			this.bounds.y = y;
			if(this.bounds.width + x > super.display.getViewport().width) {
				this.bounds.width = super.display.getViewport().width - x;
			}

			g.setColor(backgroundColor);
			g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
			g.setColor(borderColor);
			g.drawRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1);
			int rowHeight = this.lineHeight + (this.paddingY << 1);
			if(itemCount > this.visibleCount) {
				g.setColor(ColorPalette.palette[102]);
				g.drawLine(this.bounds.x + 1, this.bounds.y + 8, this.bounds.x + this.bounds.width - 2, this.bounds.y + 8);
				g.drawLine(this.bounds.x + 1, this.bounds.y + this.bounds.height - 9, this.bounds.x + this.bounds.width - 2, this.bounds.y + this.bounds.height - 9);
				this.paintScrollArrow(true, g);
				this.paintScrollArrow(false, g);
			}

			for(int end = Math.min(this.scrollOffset + this.visibleCount, this.items.size()), index = this.scrollOffset; index < end; ++index) {
				MenuItem item;
				int rowY = y + this.paddingY + (index - this.scrollOffset) * rowHeight + (itemCount > this.visibleCount?6:0);
				if(index == this.selectedIndex) {
					ThemeRenderer.drawGradient(x + 3, rowY, this.bounds.width - 6, rowHeight, highlightStartColor, highlightEndColor, 1, false, g);
				}

				item = (MenuItem)this.items.elementAt(index);
				this.labelBuffer.setLength(0);
				// isEnabled true selects the disabled text color, which matches activateItem
				// ignoring such items.
				if(item.isEnabled()) {
					g.setColor(disabledTextColor);
				} else if(index == this.selectedIndex) {
					g.setColor(selectedTextColor);
				} else {
					g.setColor(textColor);
				}

				if(!item.isVisible()) {
					char shortcut;
					// Items whose isVisible is false get a prefix. It is their count value drawn
					// as a character, the same value handleKey compares with the key code, or else
					// the 1-based position modulo 10.
					if((shortcut = (char)item.count) != 0) {
						this.labelBuffer.append(shortcut).append(this.labelSeparator);
					} else {
						this.labelBuffer.append((index + 1) % 10).append(this.labelSeparator);
					}
				}

				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the text hangs from rowY plus
				// paddingY.
				TextRenderer.drawText(this.labelBuffer.append(item.text).toString(), this.paddingX + x, rowY + this.paddingY, 20, g);
				if(item.isSelectable()) {
					// small arrow pointing to the sub menu
					g.drawLine(x + this.bounds.width - 5, rowY + rowHeight / 2, x + this.bounds.width - 5, rowY + rowHeight / 2);
					g.drawLine(x + this.bounds.width - 6, rowY + rowHeight / 2 - 1, x + this.bounds.width - 6, rowY + rowHeight / 2 + 1);
					g.drawLine(x + this.bounds.width - 7, rowY + rowHeight / 2 - 2, x + this.bounds.width - 7, rowY + rowHeight / 2 + 2);
				}

				if(((item.flags & 4) != 0?true:false)) {
					g.setColor(borderColor);
					g.drawLine(x + 3, rowY + rowHeight - 2, x + this.bounds.width - 4, rowY + rowHeight - 2);
				}
			}

			if(this.subMenu != null) {
				this.subMenu.paint2(g);
			}
		}
	}

	/**
	 * Each arrow is a triangle 8 pixels wide and 4 tall. Palette entry 103 shows that more rows
	 * exist in that direction, and 104 shows that none do.
	 */
	private void paintScrollArrow(boolean up, Graphics g) {
		int centerX = this.bounds.x + this.bounds.width / 2;
		int leftX = centerX - 4;
		int rightX = centerX + 4;
		if(up) {
			int tipY = this.bounds.y + 2;
			int baseY = tipY + 4;
			if(this.scrollOffset > 0) {
				g.setColor(ColorPalette.palette[103]);
			} else {
				g.setColor(ColorPalette.palette[104]);
			}

			g.fillTriangle(centerX, tipY, leftX, baseY, rightX, baseY);
		} else {
			int tipY = this.bounds.y + this.bounds.height - 3;
			int baseY = tipY - 4;
			if(this.scrollOffset + this.visibleCount < this.items.size()) {
				g.setColor(ColorPalette.palette[103]);
			} else {
				g.setColor(ColorPalette.palette[104]);
			}

			g.fillTriangle(centerX, tipY, leftX, baseY, rightX, baseY);
		}
	}

	public final void setPosition(int x, int y) {
		this.bounds.x = x;
		this.bounds.y = y;
	}

	public final boolean isOpen() {
		return this.open;
	}

	/**
	 * Opening an empty menu is ignored. Only a real change of state resets selection and scroll,
	 * so reopening an open menu keeps its position. Closing unlinks this menu from its parent, and
	 * that is how parent handlers see that the sub menu is gone.
	 */
	public final void setOpen(boolean open) {
		if(open && this.items.size() == 0) {
			;
		} else {
			if(open != this.open) {
				this.selectedIndex = 0;
				this.scrollOffset = 0;
				if(!open && this.parentMenu != null) {
					this.parentMenu.subMenu = null;
					this.parentMenu = null;
				}

				this.open = open;
			}

		}
	}

	public final int getItemCount() {
		return this.items.size();
	}

	public final int getWidth() {
		return this.bounds.width;
	}

	public final int getHeight() {
		return this.bounds.height;
	}

	/**
	 * Example with rowHeight 20, paddingY 3 and 10 items: fullHeight is 206. If maxHeight is 150,
	 * the loop tries 9, 8 and 7 rows (198, 178, 158) and stops at 6 rows with height 138. If not
	 * even one row fits, visibleCount ends at 0 and bounds.height keeps the one-row value.
	 */
	private void layoutItems() {
		int rowHeight = this.font.getHeight() + (this.paddingY << 1);
		int fullHeight = this.items.size() * rowHeight + (this.paddingY << 1);
		int maxHeight = super.display.getViewport().height - WidgetRenderer.footerHeight - WidgetRenderer.tabHeight - 4;
		if(fullHeight > maxHeight) {
			// leave 12 pixels for the scroll arrows
			for(this.visibleCount = (byte)(this.items.size() - 1); this.visibleCount > 0; --this.visibleCount) {
				this.bounds.height = this.visibleCount * rowHeight + (this.paddingY << 1) + 12;
				if(this.bounds.height <= maxHeight) {
					break;
				}
			}
		} else {
			this.bounds.height = fullHeight;
			this.visibleCount = (byte)this.items.size();
		}

		// The width is the widest row plus twice paddingX, and 4 more pixels for the sub menu
		// arrow. Every row is measured with a number prefix, whether or not paintAt draws one. The
		// minimum width is twice paddingX.
		this.bounds.width = this.paddingX << 1;

		for(int i = 0; i < this.items.size(); ++i) {
			MenuItem item;
			int itemWidth = this.font.stringWidth((new StringBuffer()).append((i + 1) % 10).append(". ").append((item = (MenuItem)this.items.elementAt(i)).text).toString()) + (this.paddingX << 1);

			if(item.isSelectable()) {
				itemWidth += 4;
			}

			if(itemWidth > this.bounds.width) {
				this.bounds.width = itemWidth;
			}
		}

	}

	/**
	 * Hangs menu off the deepest open sub menu, beside the row whose width equals itemId. When no
	 * row matches, the last row is used as the anchor. Nothing happens if the target has no rows
	 * or menu.mode is not 1. Setting open directly skips setOpen, so the new menu keeps its
	 * earlier selectedIndex and scrollOffset.
	 */
	public final void attachSubMenu(PopupMenu menu, int itemId) {
		PopupMenu target;
		for(target = this; target.subMenu != null; target = target.subMenu) {
			;
		}

		MenuItem anchor = null;
		for(int i = 0; i < target.items.size(); ++i) {
			MenuItem candidate = (MenuItem)target.items.elementAt(i);
			anchor = candidate;
			if(candidate.width == itemId) {
				break;
			}
		}

		if(menu.mode == 1 && anchor != null) {
			target.subMenu = menu;
			target.subMenu.layoutItems();
			menu.open = true;
			menu.parentMenu = target;
			target.subMenuX = target.bounds.x + target.bounds.width - 4;
			target.subMenuY = target.bounds.y + target.items.indexOf(anchor) * (target.lineHeight + (target.paddingY << 1));
			if(target.subMenuY + menu.bounds.height > target.display.getViewport().height - WidgetRenderer.footerHeight) {
				target.subMenuY = target.display.getViewport().height - WidgetRenderer.footerHeight - menu.bounds.height;
			}

			// Example: target x 10 and width 80 give subMenuX 86. With a menu width of 60 and a
			// viewport width of 140, 86+60 exceeds 138, so subMenuX becomes 78. The floor of 4
			// below wins over this clamp.
			if(target.subMenuX + menu.bounds.width > target.display.getViewport().width - 2) {
				target.subMenuX = target.display.getViewport().width - 2 - menu.bounds.width;
			}

			if(target.subMenuX < 4) {
				target.subMenuX = 4;
			}

			menu.setPosition(target.subMenuX, target.subMenuY);
			target.onStart();
		}
	}

	/**
	 * Closes one level per call: the deepest open menu, which setOpen also unlinks from its
	 * parent.
	 */
	public final void close() {
		if(this.subMenu != null) {
			this.subMenu.close();
		} else {
			this.setOpen(false);
		}

	}
}
