/*
 * Mutable holder that pairs an int code with an Event.
 */
package unnamed;

public final class KeyedEvent {
	public int code;
	public Event event;

	public KeyedEvent(int code, Event event) {
		this.code = code;
		this.event = event;
	}
}
