package unnamed;

import java.util.Vector;

/**
 * Priority queue of requests and messages. take() waits while nothing is queued.
 */
public final class MessageQueue
{
    private Vector items;
    private Vector priorities;
    private int generation = 0;    // bumped by clear() so that waiting takers return null

    public MessageQueue()
    {
        this(10);
    }

    public MessageQueue(int capacity)
    {
        items = new Vector(capacity, 4);
        priorities = new Vector(capacity, 4);
    }

    public final synchronized void put(Object item, int priority)
    {
        if (item == null)
            return;
        items.addElement(item);
        priorities.addElement(new Integer(priority));
        notifyAll();
    }

    public final void put(Object item)
    {
        put(item, 0);
    }

    // The page key an item belongs to.
    private static String keyOf(Object item)
    {
        if (item instanceof Message2 && ((Message2) item).params != null && ((Message2) item).params.size() > 0)
            item = ((Message2) item).params.elementAt(0);
        if (item instanceof HttpRequest)
            return ((HttpRequest) item).getKey();
        if (item instanceof NamedItem)
            return ((NamedItem) item).value;
        return null;
    }

    // Index of the item to hand out: highest priority first, the preferred key's items first among them, else the oldest.
    private int select(int minPriority, Object preferredKey)
    {
        int best = -1;
        int bestPriority = 0;
        boolean bestPreferred = false;
        for (int i = 0; i < items.size(); i++) {
            int priority = ((Integer) priorities.elementAt(i)).intValue();
            if (priority < minPriority)
                continue;
            boolean preferred = preferredKey != null && preferredKey.equals(keyOf(items.elementAt(i)));
            if (best < 0 || priority > bestPriority || priority == bestPriority && preferred && !bestPreferred) {
                best = i;
                bestPriority = priority;
                bestPreferred = preferred;
            }
        }
        return best;
    }

    // Takes the next item of at least minPriority, waiting up to timeout ms (0 = forever).
    public final synchronized Object take(int minPriority, Object preferredKey, long timeout)
    {
        int started = generation;
        long end = System.currentTimeMillis() + timeout;
        int index;
        while ((index = select(minPriority, preferredKey)) < 0) {
            long wait = 0L;
            if (timeout > 0L && (wait = end - System.currentTimeMillis()) <= 0L)
                return null;
            try {
                wait(wait);
            } catch (InterruptedException e) {
                return null;
            }
            if (generation != started)
                return null;
        }
        Object item = items.elementAt(index);
        items.removeElementAt(index);
        priorities.removeElementAt(index);
        return item;
    }

    // Drops the queued items of a page.
    public final synchronized void remove(String key)
    {
        if (key == null)
            return;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (key.equals(keyOf(items.elementAt(i)))) {
                items.removeElementAt(i);
                priorities.removeElementAt(i);
            }
        }
    }

    public final synchronized void clear()
    {
        items.removeAllElements();
        priorities.removeAllElements();
        generation++;
        notifyAll();
    }
}
