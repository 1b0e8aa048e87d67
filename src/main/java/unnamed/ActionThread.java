/*
 * Runs one BrowserController task on its own thread, chosen by the code given at construction: 1
 * initializes, 2 saves the page stack and then quits, 3 sends a text message, and any other code
 * does nothing.
 */
package unnamed;

final class ActionThread extends Thread
{
	private int action;
	private final BrowserController loader;

	ActionThread(BrowserController owner, int actionCode) {
		this.loader = owner;
		this.action = -1;
		this.action = actionCode;
	}

	public final void run() {
		if (this.action == 1) {
			this.loader.initialize();
		} else if (this.action == 2) {
			this.loader.savePageStack();
			this.loader.quit();
		} else {
			if (this.action != 3) {
				return;
			}

			BrowserController.sendTextMessage(this.loader);
		}

	}
}
