/*
 * Moves the page's text-selection cursor in response to direction codes and runs the end-point
 * stage of a selection. show() sets tracking state 1, commits the cursor and prompts for the end
 * point. hide() sets tracking to -1 and switches the browser to mode 101.
 */
package unnamed;

final class EndPointKeyHandler extends Component {
	private final Browser browser;

	EndPointKeyHandler(final Browser browser, final int mode) {
		super(8);
		this.browser = browser;
	}

	/**
	 * Direction codes 1, 2, 5 and 6 move the cursor up, left, right and down. Any other code only
	 * repaints, and true is returned every time.
	 */
	public final boolean contains(int i, int direction) {
		switch (direction) {
			case 1:
				browser.getPageModel().layoutInfo.moveUp();
				break;
			case 2:
				browser.getPageModel().layoutInfo.moveLeft();
				break;
			case 5:
				browser.getPageModel().layoutInfo.moveRight();
				break;
			case 6:
				browser.getPageModel().layoutInfo.moveDown();
				break;
		}
		browser.repaint();
		return true;
	}

	public final void update() {
	}

	public final void show() {
		TextSelection textselection = browser.getPageModel().layoutInfo;
		textselection.trackingState = 1;
		textselection.commitCursor();
		MainCanvas.getInstance().showMessageAt("Specify end point", 2000L, -1, -1, true);
		browser.refreshState();
	}

	public final void release() {
	}

	public final void hide() {
		TextSelection textSelection = this.browser.getPageModel().layoutInfo;
		textSelection.trackingState = -1;
		this.browser.setMode(101);
		this.browser.repaint();
	}
}
