/*
 * Base for a screen with two soft-key commands, optional overlays and a footer strip. handleKey
 * offers each event first to the soft-key commands, then to whichever overlay is open, and only
 * then to the subclass hooks. paint runs updateLayout, paintContent, the soft-key bar and the
 * overlays in that order, so overlays are drawn on top. Commands report back through
 * onValueChanged, which opens, closes or activates the menu that the subclass builds in
 * prepareMenu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseForm extends ViewElement implements ValueListener {
	private Rect2 topBar = new Rect2();
	private Rect2 bottomBar = new Rect2();
	public ScrollTextPanel popup;
	public PopupMenu activeMenu;
	public PopupMenu activeDialog;
	public MenuItem leftCommand;
	public MenuItem rightCommand;
	public boolean showShade;
	public String title;
	public BaseForm parent;

	public BaseForm(int id, String title) {
		this();
		this.title = title;
	}

	public BaseForm() {
		// Splits the footer strip into thirds: topBar is the left third, and bottomBar is a copy
		// shifted by two thirds. With width 240, topBar spans x 0–80 and bottomBar spans 160–240,
		// so the middle third has no command.
		int third = bounds.width / 3;
		topBar.set(0, (bounds.y + bounds.height) - WidgetRenderer.footerHeight, third, WidgetRenderer.footerHeight);
		bottomBar.set(topBar);
		bottomBar.x += third + third;
		popup = new ScrollTextPanel();
	}

	public boolean handleKey(Event event) {
		// Soft keys are checked before overlays, so a handled command fires even while a menu or
		// popup is open.
		if (handleCommandKey(event)) return true;
		if (handleOverlays(event)) return true;
		switch (event.getType()) {
		case 257:
		case 258:
			onKeyPress(event);
			break;
		case 260:
		case 261:
		case 262:
			onKeyRelease(event);
			break;
		case 263:
			onInput(event);
			break;
		}
		// Every event is reported as handled, even a type that matches no case.
		return true;
	}

	protected boolean onKeyPress(Event event) {
		return true;
	}

	protected boolean onKeyRelease(Event event) {
		return true;
	}

	public void paint(Graphics g) {
		updateLayout();
		paintContent(g);
		paintSoftKeys(g);
		paintPopups(g);
	}

	public void paintSoftKeys(Graphics g) {
		MenuItem lc;
		MenuItem ma;
		String s1 = leftCommand == null ? null : (lc = leftCommand).text;
		String s2 = rightCommand == null ? null : (ma = rightCommand).text;
		WidgetRenderer.drawBottomBar(display.getViewport(), s1, s2, g);
	}

	// Forwards soft key presses and taps on the bottom bar to the command's listener
	public boolean handleCommandKey(Event event) {
		boolean handled = false;
		if (257 == event.getType()) {
			if (display.isBackKey(event.wParam)) {
				// Without a left command the key is not consumed and goes on to the overlays and
				// the subclass hooks.
				if (leftCommand == null) return handled;
				// The command's width field is passed as the id, so it carries one of the ids that
				// onValueChanged switches on, such as 178.
				leftCommand.owner.onValueChanged(leftCommand.width, -1);
			} else if (display.isConfirmKey(event.wParam)) {
				if (rightCommand == null) return handled;
				rightCommand.owner.onValueChanged(rightCommand.width, -1);
			} else if (event.lParam == 8
					   && leftCommand != null
					   && (leftCommand.width == 178
						   || leftCommand.width == 176)) {
				leftCommand.owner.onValueChanged(leftCommand.width, -1);
			} else return handled;
		} else {
			// Any type-260 event at or below the top of the footer strip is consumed, even one in
			// the middle third or on a missing command.
			if (260 != event.getType() || event.lParam < topBar.y) return handled;
			if (topBar.contains(event.wParam, event.lParam)
					&& leftCommand != null) {
				leftCommand.owner.onValueChanged(leftCommand.width, -1);
			} else if (bottomBar.contains(event.wParam, event.lParam)
					   && rightCommand != null) {
				rightCommand.owner.onValueChanged(rightCommand.width, -1);
			}
		}
		handled = true;
		return handled;
	}

	public void paintPopups(Graphics g) {
		if (activeMenu != null) {
			PopupMenu menu;
			if (showShade) {
				DrawUtil.fillTiled(g, 0, 0, display.getWidth(), display.getHeight() - WidgetRenderer.footerHeight, -1358954496);
			}
			menu = activeMenu;
			// Puts the menu's bottom edge on the top of the footer: with height 320, footer 30 and
			// a menu 100 high, it is drawn at y 190.
			activeMenu.paintAt(0, display.getHeight() - WidgetRenderer.footerHeight - menu.bounds.height, g);
		}
		if (activeDialog != null) activeDialog.paint2(g);
		if (popup.isActive()) {
			popup.setBackgroundDirty(false);
			popup.paint(display.getHeight() - WidgetRenderer.footerHeight, g);
		}
	}

	public abstract void paintContent(Graphics g);

	protected abstract void updateLayout();

	public boolean handleOverlays(Event event) {
		// Only one overlay gets the event, tried in the order popup, menu, dialog. A menu or
		// dialog that reports closed is dropped and the viewport is redrawn.
		if (popup.isActive()) {
			popup.handleKey(event);
			return true;
		} else if (activeMenu != null) {
			activeMenu.handleKey(event);
			if (!activeMenu.isOpen()) {
				activeMenu = null;
				display.refreshViewport();
			}
			return true;
		} else if (activeDialog != null) {
			activeDialog.handleKey(event);
			if (!activeDialog.isOpen()) {
				activeDialog = null;
				display.refreshViewport();
			}
			return true;
		}
		return false;
	}

	public void onValueChanged(int id, int value) {
		switch (id) {
		case 178:
			// Relies on prepareMenu leaving activeMenu non-null, because the menu is opened
			// straight away.
			prepareMenu();
			activeMenu.setOpen(true);
			onStart();
			break;

		case 87:
			prepareMenu();

			activeMenu.setOpen(true);
			onStart();
			break;
		case 88:
			activeMenu.close();
			// Controllo se ho chiuso il menu
			if (!activeMenu.isOpen()) {
				activeMenu = null;
			}
			onStart();
			break;
		case 89:
			activeMenu.activateSelected();
			if (!activeMenu.isOpen()) {
				activeMenu = null;
			}
			onStart();
			break;
		case 90:
			activeDialog.activateSelected();
			break;
		case 91:
			// The reference is kept here; handleOverlays clears it on the next event once isOpen
			// reports false.
			activeDialog.setOpen(false);
			onStart();
			break;
		}
	}

	public void onInput(Event event) {
		return;
	}

	public final String getTitle() {
		if (title == null) return "";
		return title;
	}

	public void onWarning(String warning) {
		title = warning;
	}

	public void onHide3() {}

	protected abstract void prepareMenu();

	public void onPause2() {}

	public void onResume() {}

	public void onBoundsChanged() {}

	public void setParent(BaseForm parent) {
		this.parent = parent;
	}

}
