package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer service: calls a PushListener with the timer id once its delay is over, unless cancelled first.
 */
public final class Scheduler
{
    private static Scheduler instance = null;
    private static int lastId = 100;    // ids below are fixed ones of the screens

    private Timer timer = new Timer();
    private Hashtable tasks = new Hashtable();    // id -> TimerTask

    private Scheduler()
    {
    }

    public static synchronized Scheduler getInstance()
    {
        if (instance == null)
            instance = new Scheduler();
        return instance;
    }

    public static synchronized int newId()
    {
        return ++lastId;
    }

    // (Re)schedules timer id to fire after delay ms.
    public final synchronized void schedule(final int id, long delay, final PushListener listener)
    {
        cancel(id);
        if (listener == null)
            return;
        TimerTask task = new TimerTask() {
            public void run()
            {
                synchronized (Scheduler.this) {
                    if (tasks.get(new Integer(id)) != this)
                        return;
                    tasks.remove(new Integer(id));
                }
                try {
                    listener.onSelect(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        tasks.put(new Integer(id), task);
        timer.schedule(task, delay < 0L ? 0L : delay);
    }

    public final synchronized void cancel(int id)
    {
        TimerTask task = (TimerTask) tasks.remove(new Integer(id));
        if (task != null)
            task.cancel();
    }
}
