package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Timer service: calls a PushListener with the timer id once its delay is over, unless cancelled first.
 * Runs its own thread (not java.util.Timer: the MIDP host's Timer loses a task scheduled from inside a
 * running one), so a listener may schedule again from its callback.
 */
public final class Scheduler implements Runnable
{
    private static Scheduler instance = null;
    private static int lastId = 100;    // ids below are fixed ones of the screens

    private Hashtable tasks = new Hashtable();    // id -> Object[] { Long due time, PushListener }
    private Thread thread = null;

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
    public final synchronized void schedule(int id, long delay, PushListener listener)
    {
        cancel(id);
        if (listener == null)
            return;
        tasks.put(new Integer(id), new Object[] { new Long(System.currentTimeMillis() + (delay < 0L ? 0L : delay)), listener });
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        notify();
    }

    public final synchronized void cancel(int id)
    {
        tasks.remove(new Integer(id));
    }

    // Fires the timers in the order they fall due, outside the lock.
    public final void run()
    {
        while (true) {
            Integer id = null;
            Object[] task = null;
            synchronized (this) {
                long due = Long.MAX_VALUE;
                for (Enumeration e = tasks.keys(); e.hasMoreElements();) {
                    Integer key = (Integer) e.nextElement();
                    long time = ((Long) ((Object[]) tasks.get(key))[0]).longValue();
                    if (time < due) {
                        due = time;
                        id = key;
                    }
                }
                long wait = due - System.currentTimeMillis();
                if (id == null || wait > 0L) {
                    try {
                        wait(id == null ? 0L : wait);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                task = (Object[]) tasks.remove(id);
            }
            try {
                ((PushListener) task[1]).onSelect(id.intValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
