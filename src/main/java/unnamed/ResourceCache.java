package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cache of PushTask items by key. Owners (pages) mark the keys they use, and clear() drops the
 * items no owner uses. Contents beyond the memory limit are written to the store of the subclass
 * and read back by get().
 */
public abstract class ResourceCache
{
    private static final int MEMORY_LIMIT = 102400;    // bytes of contents held in memory

    protected int count = 0;                          // bytes the store can still take
    private Hashtable items = new Hashtable();        // key -> PushTask
    private Hashtable owners = new Hashtable();       // owner -> Vector of keys
    private Vector loaded = new Vector();             // keys whose contents are in memory, oldest first

    // Bytes the store can still take.
    public abstract int getCount();

    // Writes the task to the store, returns its record id or -1.
    protected abstract int loadEntry(PushTask task);

    // Reads the task back from its record task.index.
    protected abstract boolean isValid(PushTask task);

    // Deletes the record of the task.
    protected abstract void disposeEntry(PushTask task);

    // Opens the store.
    public abstract void onIdle();

    // Closes and deletes the store.
    public abstract void onCleared();

    public final synchronized void putItem(String owner, String key, PushTask item)
    {
        if (key == null || item == null)
            return;
        if (items.get(key) != item) {
            drop(key);
            item.index = -1;
            items.put(key, item);
            loaded.addElement(key);
        }
        put(owner, key);
        spill(MEMORY_LIMIT);
    }

    // The owner uses the key; a null key: the owner uses no key any more.
    public final synchronized void put(String owner, Object key)
    {
        if (owner == null)
            return;
        if (key == null) {
            owners.remove(owner);
            return;
        }
        Vector keys = (Vector) owners.get(owner);
        if (keys == null) {
            keys = new Vector(2, 4);
            owners.put(owner, keys);
        }
        if (!keys.contains(key))
            keys.addElement(key);
    }

    // The owner does not use the key any more.
    public final synchronized void remove(String owner, String key)
    {
        Vector keys;
        if (owner == null || (keys = (Vector) owners.get(owner)) == null)
            return;
        keys.removeElement(key);
        if (keys.isEmpty())
            owners.remove(owner);
    }

    // True when the key is cached and not expired.
    public final synchronized boolean containsKey(String key)
    {
        PushTask item;
        return key != null && (item = (PushTask) items.get(key)) != null && item.deadline > GeneralUtils.now();
    }

    public final synchronized PushTask get(String key)
    {
        PushTask item;
        if (key == null || (item = (PushTask) items.get(key)) == null)
            return null;
        if (loaded.removeElement(key)) {
            loaded.addElement(key);
            return item;
        }
        // The contents are in the store: read them back
        boolean read = isValid(item);
        disposeEntry(item);
        item.index = -1;
        if (!read) {
            items.remove(key);
            item.end();
            return null;
        }
        loaded.addElement(key);
        spill(MEMORY_LIMIT);
        return item;
    }

    // Drops every item no owner uses.
    public final synchronized void clear()
    {
        Hashtable used = new Hashtable();
        for (Enumeration e = owners.elements(); e.hasMoreElements();) {
            Vector keys = (Vector) e.nextElement();
            for (int i = 0; i < keys.size(); i++)
                used.put(keys.elementAt(i), keys);
        }
        Vector unused = new Vector();
        for (Enumeration e = items.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            if (!used.containsKey(key))
                unused.addElement(key);
        }
        for (int i = 0; i < unused.size(); i++)
            drop((String) unused.elementAt(i));
        if (items.isEmpty()) {
            onCleared();
            onIdle();
        }
    }

    // Writes all contents held in memory to the store.
    public final synchronized void trim()
    {
        spill(0);
    }

    private void drop(String key)
    {
        PushTask item = (PushTask) items.remove(key);
        if (item == null)
            return;
        loaded.removeElement(key);
        disposeEntry(item);
        item.index = -1;
        item.end();
    }

    // Keeps the newest contents up to limit bytes (and the newest one) in memory; older ones go
    // to the store, or out of the cache when the store cannot take them. Limit 0 keeps none.
    private void spill(int limit)
    {
        int size = 0;
        for (int i = loaded.size() - 1; i >= 0; i--) {
            String key = (String) loaded.elementAt(i);
            PushTask item = (PushTask) items.get(key);
            int bytes = item.getType();
            size += bytes;
            if (size <= limit || limit > 0 && i == loaded.size() - 1)
                continue;
            loaded.removeElementAt(i);
            if (bytes < getCount() && (item.index = loadEntry(item)) >= 0) {
                item.begin();
            } else {
                items.remove(key);
                item.index = -1;
                item.end();
            }
        }
    }
}
