package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Callbacks from a page view (Browser) to the screen that owns it.
 */
public interface ViewListener
{
	/** Load progress: 510/710 connecting, 511-517/711-712 receiving, 518/713 done, 701 upload. */
	void onItems(int kind, Vector values);

	/** The title of the shown page. */
	void onWarning(String title);

	/** The page is complete (or the load ended). */
	void onLoadComplete();

	/** Edit a text field: title, value, password, format, maximum length. */
	void onLink(String title, String value, boolean password, String format, int max);

	/** Edit a text area. */
	void onAttribute(String title, String text);

	/** A tel: link. */
	void onTitle(String number);

	/** An sms: link: number and text. */
	void confirm(String number, String text);

	/** A page button asks for a refresh. */
	void onFinish();

	/** A page button asks for the network check. */
	void onScroll();

	/** The search box of the home page (mttsearch). */
	void onClear();

	/** The URL box of the home page (mtturl). */
	void onCancel();

	/** The focus has left the top of the page. */
	void onShow();

	/** A new input mode. */
	void onState(Component mode);

	/** The input mode has ended. */
	void onRefresh();

	/** A download: url, method, file name, headers. */
	void onSubmit(String url, String method, String fileName, Hashtable params);

	/** A page was shown: title, url. */
	void onPageVisited(String title, String url);

	/** A URL the platform must open. */
	void onError(String url);

	/** The focus is on a login field: offer the saved accounts. */
	boolean isBusy();

	/** A login form is sent; true holds the submit until the view's cancel(boolean). */
	boolean confirm2(String user, String password);

	/** The security banner: kind (0 none), text, url. */
	void onEvent(int kind, String text, String url);
}
