/*
 * Callbacks for a result that carries a source, text and code, and for the signal that the work
 * has finished.
 */
package unnamed;

public interface ResultListener
{
	void onResult(String source, String text, int code);

	void onFinished();
}
