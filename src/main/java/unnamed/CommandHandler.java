/*
 * Callback contract: implementers receive a TextItem through onCommand.
 */
package unnamed;

public interface CommandHandler {
	void onCommand(TextItem item);
}
