package unnamed;

final class EndPointKeyHandler extends Component {
	private final Browser browser;

	EndPointKeyHandler(final Browser browser, final int mode) {
		super(8);
		this.browser = browser;
	}

	public final boolean contains(int i, int direction) {
		switch (direction) {
			case 1:
				Browser.getPage(browser).selection.moveUp();
				break;
			case 2:
				Browser.getPage(browser).selection.moveLeft();
				break;
			case 5:
				Browser.getPage(browser).selection.moveRight();
				break;
			case 6:
				Browser.getPage(browser).selection.moveDown();
				break;
		}
		Browser.refreshView(browser);
		return true;
	}

	public final void update() {
	}

	public final void show() {
		TextSelection textselection = Browser.getPage(browser).selection;
		textselection.trackingState = 1;
		textselection.commitCursor();
		MainCanvas.getInstance().showMessageAt("Specify end point", 2000L, -1, -1, true);
		browser.refreshState();
	}

	public final void release() {
	}

	public final void hide() {
		TextSelection textSelection = Browser.getPage(this.browser).selection;
		textSelection.trackingState = -1;
		Browser.executeCommand(this.browser, 101);
		Browser.refreshView(this.browser);
	}
}
