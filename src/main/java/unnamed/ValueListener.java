package unnamed;

/**
 * Interface listening for ongoing values.
 */
public interface ValueListener
{
	/** Callback when a value changes. */
	void onValueChanged( int who, int value );
}
