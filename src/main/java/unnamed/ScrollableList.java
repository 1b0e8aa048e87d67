/*
 * Draws a vertical list of String-pair rows (label, then text) and keeps a selected index plus a
 * top index that decides which rows are visible. setBounds must run before painting or input
 * handling, because it derives visibleCount and the vertical centering gap from the bounds.
 * Pointer events select, drag-scroll and confirm rows. Key events, mapped through MenuController,
 * page, step or jump the selection, and both paths report confirmation through the listener. The
 * reordering helpers move the selected row and adjust topIndex so the selection stays in view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableList extends ViewElement {
	/**
	 * 每个选项的高度
	 */
	public int itemHeight = 24;
	public int padding = 4; //选项的内补值

	public Vector items;//显示的内容

	public int selectedIndex;//当前选择的项目序号
	public int topIndex;//显示区最顶端项目的序号

	public int offsetX = 0;//每个项目在垂直方向上的偏离值

	private ValueListener listener;//事件侦听器。触发事件时通知

	private Image icon;
	private int dragStartY = -1;// 鼠标拖动的起始位置
	private boolean dragged = false;//是否拖动过列表了
	/**
	 * 当前列表所没有内容时显示的提示字符串
	 */
	private String emptyText;
	/**
	 * 可视区域内能显示的项目个数
	 */
	public int visibleCount;

	public ScrollableList() {
	}

	public ScrollableList(Vector items, ValueListener listener, String emptyText) {
		this.items = items;
		this.listener = listener;
		this.emptyText = emptyText;
	}

	/**
	 * 处理外部事件
	 * @param event 需处理的事件
	 * @return 是否成功处理事件
	 */
	public final boolean handleEvent(Event event) {
		int transY;
		if (this instanceof FileListView) {//下载列表
			// transY is the pointer's y relative to the first visible row. File lists mix two row
			// heights, so this sums the heights of the rows before the first status -2 row to
			// choose which correction applies.
			int totalHeight = 0;
			for (int i = 0; i < items.size(); ++i) {
				DownloadTask task = (DownloadTask) items.elementAt(i);
				if (task.status == -2) {
					break;
				}
				//调整行的高度
				if (task.status == -1) {
					totalHeight += FileListView.headerHeight;
				} else {
					totalHeight += FileListView.itemHeight2;
				}
			}

			//鼠标的位置正好位于分隔区域。一般是选择项目区域以外的部分
			if (event.lParam - ScreenStack.titleHeight + topIndex * FileListView.itemHeight2 > totalHeight) {
				transY = event.lParam - ScreenStack.titleHeight - WidgetRenderer.alignCenter - offsetX + ((FileListView.itemHeight2 - FileListView.headerHeight) << 1) + 4;
			} else {
				transY = event.lParam - ScreenStack.titleHeight - WidgetRenderer.alignCenter - offsetX + (FileListView.itemHeight2 - FileListView.headerHeight) + 8;
			}
		} else {
			transY = event.lParam - ScreenStack.titleHeight - WidgetRenderer.alignCenter - offsetX;
		}

		//触控笔按下
		if (260 == event.getType()) {
			int selected = 0;
			if (event.lParam > bounds.y + offsetX && // 检测是否在显示内容的区域范围内
					(selected = transY / itemHeight) < visibleCount && (topIndex + selected) < items.size()) {
				this.selectedIndex = topIndex + selected;
				this.dragStartY = event.lParam;
				onStart();
			}
		} else if (261 == event.getType()) {
			// 检测是否处于拖动鼠标的状态，对于过滤点击和过度敏感的处理方式
			if (Math.abs(event.lParam - this.dragStartY) >= itemHeight) {
				this.dragged = true;
				if (items.size() > visibleCount) {
					// Scrolls by whole rows only when there are more items than fit. Dragging up
					// 60 px with itemHeight 24 raises topIndex by 2, clamped to 0..size -
					// visibleCount. Resetting dragStartY makes the next move relative to this
					// point.
					int offsetCount = (this.dragStartY - event.lParam) / itemHeight;
					topIndex += offsetCount;
					if (topIndex + visibleCount > items.size()) {
						topIndex = items.size() - visibleCount;
					}
					if (topIndex < 0) {
						topIndex = 0;
					}
					this.dragStartY = event.lParam;

					onStart();
				}
			}
		} else if (262 == event.getType()) {
			// 未拖动且松开位置仍在选中项上时才通知
			if (!(this.dragged) && transY / itemHeight == (selectedIndex - topIndex)) {
				notifyListener();
			}
			this.dragStartY = -1;
			this.dragged = false;
		}
		return true;
	}

	/**
	 * 对键盘事件的封装
	 * @param event
	 */
	public final void handleKey2(Event event) {
		// Only key-press events of type 257 are handled.
		if (event.getType() != 257) {
			return;
		}
		// This confirms like a tap, but the key still goes on to the binding lookup below.
		if (event.lParam == '\b' || (!Settings.getInstance().getEnabled() && event.wParam == 53)) { //CLR 返回
			notifyListener();
		}

		// Looks up the binding by wParam first, then by lParam. The binding's lParam selects the
		// action.
		Event binding = MenuController.findEntry(event.wParam);
		if (binding == null) {
			binding = MenuController.findEntry(event.lParam);
		}
		int newTop;
		if (binding != null) {
			switch (binding.lParam) {
				case 1: // 向上翻页
					// Page up example: selected 12, top 10 and 5 visible give selected 7 and top
					// 7. topIndex moves only when the selection goes above it.
					selectedIndex -= visibleCount;
					if (selectedIndex < 0) {
						selectedIndex = 0;
					}
					if (topIndex > this.selectedIndex) {
						this.topIndex = this.selectedIndex;
					}
					onStart();
					break;
				case 2: // 向下翻页
					if (items.size() > 0) {
						// Page down example: 20 items, 5 visible, top 10 and selected 12 give
						// selected 17 and newTop 15. Since 15 is not below 20 - 5, top becomes 15.
						selectedIndex += visibleCount;
						if (selectedIndex > items.size() - 1) {
							selectedIndex = items.size() - 1;
						}
						if (items.size() <= visibleCount) {
							this.topIndex = 0;
						} else {
							newTop = topIndex + visibleCount;
							topIndex = newTop < items.size() - visibleCount ? newTop : items.size() - visibleCount;
						}
					}
					onStart();
					break;
				case 3: // 跳到第一项
					this.topIndex = 0;
					this.selectedIndex = 0;
					onStart();
					break;
				case 5:
				case 7: // 上一项
					if (selectedIndex > 0) {
						--this.selectedIndex;
						if (selectedIndex < topIndex) {
							--(this.topIndex);
						}
					}
					onStart();
					break;
				case 4: // 跳到最后一项
					int len;
					if ((len = items.size()) > 0) {
						this.selectedIndex = len - 1;
						if (len <= visibleCount) {
							this.topIndex = 0;
						} else {
							// Places the last row at the bottom of the view, so 20 items with 5
							// visible give top 15.
							this.topIndex = this.selectedIndex + 1 - visibleCount;
						}
					}
					onStart();
					break;
				case 6:
				case 8: // 下一项
					if (selectedIndex < items.size() - 1) {
						++(this.selectedIndex);
						// Scrolls down one row once the selection passes the last visible row.
						if (selectedIndex > topIndex + visibleCount - 1) {
							++(this.topIndex);
						}
						if (topIndex > this.selectedIndex) {
							this.topIndex = this.selectedIndex;
						}
					}
					onStart();
					break;
			}
		}
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	public final int getTopIndex() {
		return this.topIndex;
	}

	/**
	 * Copies the rectangle and derives the row count and the centering gap. For example, height
	 * 100 with itemHeight 24 gives 4 rows and offsetX (100 - 96) / 2 = 2.
	 */
	public void setBounds(Rect2 bounds) {
		this.bounds = new Rect2(bounds);

		this.visibleCount = this.bounds.height / itemHeight;
		this.offsetX = (this.bounds.height - this.itemHeight * this.visibleCount) / 2;
	}

	public void paint(Graphics graphics) {

		int clipX = graphics.getClipX(), clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth(),
				clipHeight = graphics.getClipHeight();

		graphics.setFont(TextRenderer.fontPlain);
		int size = items.size();
		String label, text;
		int maxWidth;
		for (int i = 0, fontHeight = TextRenderer.fontPlain.getHeight(); i < size; i++) {
			// Only rows topIndex..topIndex + visibleCount - 1 are drawn, and each item must be a
			// String[] holding label then text.
			if (i < topIndex || i - topIndex >= visibleCount) {
				continue;
			}

			int viewIndex = i - topIndex;

			String[] data = (String[]) items.elementAt(i);
			label = data[0];
			text = data[1];

			// An empty label falls back to the text. A row with neither is skipped but keeps its
			// slot, because viewIndex still comes from its position.
			if (label == null || label.length() == 0) {
				label = text;
				if (text == null || text.length() == 0) {
					continue;
				}
			}

			int iconWidth = 0, iconHeight = 0;
			// The icon is loaded and scaled to 20x20 on the first painted row and then cached.
			// While it is null, the icon width and height stay 0.
			if (icon == null) {
				icon = GeneralUtils.loadImage("/icon.png");
				icon = WidgetRenderer.resizeImage(icon, 20, 20);
			}
			if (icon != null) {
				iconHeight = iconWidth = icon.getHeight();
			}

			int xPos = padding + 2;
			// For example, width 240, padding 4 and a 20 px icon leave 240 - 8 - 10 - 20 - 4 = 198
			// px for text.
			maxWidth = bounds.width - (padding << 1) - 10 - iconWidth - 4; // 左右内补后的正文宽度
			// The row top is measured from WidgetRenderer.tabHeight plus the centering gap, not
			// from bounds.y.
			int top = WidgetRenderer.tabHeight + offsetX + viewIndex * itemHeight; // 项目顶端
			int yPos = top + (itemHeight - fontHeight) / 2 + 1;

			int textXPos;

			textXPos = xPos + iconWidth + 4 + 2;

			int iconX = xPos, iconY = top + (itemHeight - iconHeight) / 2;

			//绘制icon
			WidgetRenderer.drawClippedImage(icon, iconX, iconY, 0, 0, iconWidth, iconHeight, Graphics.LEFT | Graphics.TOP, graphics);

			//在图标上覆盖半透明层
			int color = 0xff * (10 - ColorPalette.SCALE_STEPS[ColorPalette.level]) / 10 << 24;
			DrawUtil.fillTiled(graphics, iconX, iconY, iconWidth, iconHeight, color);

			// 绘制选中项目的底色
			int rectX, rectY, rectWidth, rectHeight;
			if (this.selectedIndex == i) {
				rectX = xPos + iconWidth + 4;
				rectY = top;
				rectWidth = maxWidth + 4;
				rectHeight = itemHeight;

				WidgetRenderer.fillBox(rectX, rectY, rectWidth, rectHeight, graphics);
				// This clip keeps long text inside the highlight box.
				graphics.setClip(rectX, rectY, maxWidth, rectHeight);
				graphics.setColor(ColorPalette.palette[2]); //选中项目颜色
			} else {
				graphics.setClip(textXPos, top, maxWidth, itemHeight);
				graphics.setColor(ColorPalette.palette[1]); //普通菜单项目颜色
			}
			if (label == null || label.length() == 0) {
				label = text;
			}

			label = GraphicsClip.truncateText(label, TextRenderer.fontPlain, maxWidth);
			TextRenderer.drawText(label, textXPos, yPos, Graphics.LEFT | Graphics.TOP, graphics);
			// Restores the list's own clip so the next row is not limited to this row's rectangle.
			graphics.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
		}

		//当没有数据的时候显示占位符
		if (size == 0) {
			graphics.setColor(ColorPalette.palette[1]); //普通菜单项目颜色
			String emptyMsg = this.emptyText;
			if (emptyMsg == null || emptyMsg.length() == 0) {
				emptyMsg = "No content";
			}
			TextRenderer.drawText(emptyMsg, bounds.x + padding, bounds.y + padding, Graphics.LEFT | Graphics.TOP, graphics);
		}

		// 绘制滚动条
		WidgetRenderer.drawScrollbar(this.selectedIndex, size, visibleCount, bounds.width - 3, WidgetRenderer.tabHeight, bounds.height, graphics);

		// Restores the caller's clip saved at the start of paint.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Removes the selected row and clamps the selection to the new last index, which is -1 once
	 * the list is empty. topIndex moves up one when the view would run past the end.
	 */
	public void removeSelected() {
		this.items.removeElementAt(selectedIndex);
		if (this.selectedIndex > this.items.size() - 1) {
			this.selectedIndex = this.items.size() - 1;
		}

		if (this.topIndex + this.visibleCount > this.items.size() && this.topIndex > 0) {
			this.topIndex--;
		}
	}

	/**
	 * Reports confirmation as value 155 with -1. The no-argument constructor leaves listener null,
	 * so this needs the three-argument constructor.
	 */
	public void notifyListener() {
		this.listener.onValueChanged(155, -1);
	}

	public final String getSelectedText() {
		// Returns the selected row's second string (its text), not its label.
		String text = ((String[]) this.items.elementAt(this.selectedIndex))[1];
		return text;
	}

	public final boolean isLast() {
		return this.selectedIndex == this.items.size() - 1;
	}

	public final boolean moveUp() {
		if (this.items.size() <= 0) {
			return false;
		}
		if (this.selectedIndex <= 0) {
			return false;
		}
		// Swaps the selected row with the one above it and follows it. topIndex moves up only if
		// the selection leaves the view.
		Object prev = this.items.elementAt(this.selectedIndex - 1);
		this.items.setElementAt(this.items.elementAt(this.selectedIndex), this.selectedIndex - 1);
		this.items.setElementAt(prev, this.selectedIndex);
		--this.selectedIndex;
		if (this.selectedIndex < this.topIndex) {
			this.topIndex = this.selectedIndex;
		}
		return true;
	}

	public final boolean moveDown() {
		if (this.items.size() <= 0 || this.selectedIndex >= this.items.size() - 1) {
			return false;
		}
		Object next = this.items.elementAt(this.selectedIndex + 1);
		this.items.setElementAt(this.items.elementAt(this.selectedIndex), this.selectedIndex + 1);
		this.items.setElementAt(next, this.selectedIndex);
		++this.selectedIndex;
		if (this.selectedIndex >= this.topIndex + this.visibleCount) {
			++this.topIndex;
		}
		return true;
	}

	/**
	 * Moves the selected row to index 0 and scrolls to the top. It returns false when the list is
	 * empty or the row is already first.
	 */
	public final boolean moveToTop() {
		if (this.items.size() <= 0 || this.selectedIndex <= 0) {
			return false;
		}
		Object element = this.items.elementAt(this.selectedIndex);
		this.items.removeElementAt(this.selectedIndex);
		this.items.insertElementAt(element, 0);
		this.topIndex = 0;
		this.selectedIndex = 0;
		return true;
	}

	/**
	 * Moves the selected row to the end and positions the view like the jump-to-last key, so 10
	 * rows with 4 visible give top 6.
	 */
	public final boolean moveToBottom() {
		if (this.items.size() <= 0 || this.selectedIndex >= this.items.size() - 1) {
			return false;
		}
		Object element = this.items.elementAt(this.selectedIndex);
		this.items.removeElementAt(this.selectedIndex);
		this.items.addElement(element);
		int len;
		if ((len = this.items.size()) > 0) {
			this.selectedIndex = len - 1;
			if (len <= visibleCount) {
				this.topIndex = 0;
			} else {
				this.topIndex = this.selectedIndex + 1 - visibleCount;
			}
		}
		return true;
	}
}
