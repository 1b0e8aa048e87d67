package unnamed;

/**
 * Input mode that moves a speed-dial cell of the home page with the arrow keys.
 */
final class DialMoveHandler extends Component {

	private final Browser browser;

	private int cell;

	private boolean moved;

	DialMoveHandler(Browser browser, int cell) {
		super(7);
		this.browser = browser;
		this.cell = cell;
	}

	public final boolean contains(int keyCode, int action) {
		switch (action) {
			case 1:
			case 2:
			case 5:
			case 6:
				cell = SpeedDialScreen.moveShortcut(cell, action);
				moved = true;
				BrowserController.getNavigator().loadHomePage();
				break;
		}
		return true;
	}

	public final void update() {
		show();
	}

	// Ok: keeps the new order
	public final void show() {
		SpeedDialScreen.resetBackup();
		browser.setMode(101);
	}

	public final void release() {
	}

	// Close: puts the cells back
	public final void hide() {
		if (moved) {
			SpeedDialScreen.commitBackup();
		}
		browser.setMode(101);
	}
}
