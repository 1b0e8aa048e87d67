package unnamed;

/**
 * Callback of the Scheduler: called with the id of a timer when it fires.
 */
public interface PushListener
{
    public void onSelect(int id);
}
