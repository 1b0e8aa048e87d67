package unnamed;

/**
 * An input mode of a page view; the priority picks the soft keys.
 */
public abstract class Component
{
	public int priority;

	public Component(int priority)
	{
		this.priority = priority;
	}

	/** A key: key code and game action. */
	public abstract boolean contains(int keyCode, int action);

	public abstract void update();

	public abstract void show();

	public abstract void release();

	public abstract void hide();

	/** A chosen file path. */
	public void setLabel(String label)
	{
	}
}
