/*
 * Keeps a single shared registry of cache entries grouped by key, with each group a Vector ordered
 * newest first, together with three sub-caches (memory, file, index) that take this object as
 * their owner. put files an entry under a key; remove and removeKey drop entries from the registry
 * and, through removeEntry, also purge the matching items from the sub-caches. These registry
 * methods synchronize on the instance. computeExpiry converts a request's Cache-Control or Expires
 * header into an absolute expiry in the time base of GeneralUtils.now.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class HttpCache {
    private Hashtable entries = new Hashtable();
    private ImageCache memoryCache = new ImageCache(this);
    private CacheHolder fileCache = new CacheHolder(this);
    private RenderHandler indexCache = new RenderHandler(this);
    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance is the only
     * way in.
     */
    private static HttpCache instance = new HttpCache();

    private HttpCache() {
    }

    public static HttpCache getInstance() {
        return instance;
    }

    public final ImageCache getMemoryCache() {
        return memoryCache;
    }

    public final CacheHolder getFileCache() {
        return fileCache;
    }

    public final RenderHandler getIndexCache() {
        return indexCache;
    }

    /**
     * Removes the first entry in the key's group whose url equals fileName; a null fileName
     * matches nothing. The group stays in the table even if it ends up empty.
     */
    public final synchronized void remove(String key, String fileName) {
        CacheEntry entry = null;
        Vector vector = (Vector) this.entries.get(key);

        if (vector == null) {
            return;
        }

        for (int i = 0; i < vector.size(); i++) {
            CacheEntry candidate;
            if ((candidate = (CacheEntry) vector.elementAt(i)) != null && fileName != null && fileName.equals(candidate.url)) {
                entry = candidate;
                vector.removeElementAt(i);
                break;
            }
        }

        if (entry == null) {
            return;
        }

        this.removeEntry(entry);
    }

    private void removeEntry(CacheEntry entry) {
        // Sub-cache items are keyed as itemId#url (see makeKey). The memory and file caches get
        // null written under that key, while the index cache removes by itemId and the entry's own
        // key.
        String newKey = makeKey(entry.itemId, entry.url);
        if (this.memoryCache != null) {
            this.memoryCache.cache.put(newKey, null);
        }

        if (this.fileCache != null) {
            this.fileCache.cache.put(newKey, null);
        }

        this.indexCache.cache.remove(entry.itemId, entry.key);

    }

    public final synchronized void removeKey(String key) {
        if (key == null) {
            return;
        }
        
        Vector vector = (Vector) this.entries.get(key);
        
        if (vector == null) {
        	return;
        }
        
        // Each entry is purged from the sub-caches before its whole group is dropped from the
        // table.
        for (int i = 0, len = vector.size(); i < len; i++) {
            this.removeEntry((CacheEntry) vector.elementAt(i));
        }

        vector.removeAllElements();
        this.entries.remove(key);
    }

    public final synchronized void put(String key, CacheEntry entry) {
    	
        CacheEntry existing;
        Vector vector;
        
        
        if (entry == null) {
            return;
        }

        // In an existing group, any entry with the same url is removed before the new one goes in
        // at index 0. Repeated puts of a url therefore keep one copy, at the front.
        if (this.entries.containsKey(key)) {
        	vector = (Vector) this.entries.get(key);
            
            for (int i = 0, len = vector.size(); i < len; i++) {
                if (entry.url.equals((existing = (CacheEntry) vector.elementAt(i)).url)) {
                    vector.removeElementAt(i);
                    break;
                }
            }
            
            vector.insertElementAt(entry, 0);
            return;
        }
        
        (vector = new Vector(1, 1)).addElement(entry);
        this.entries.put(key, vector);
    }

    /**
     * Clears all three sub-caches, and also trims the memory cache unless immediate is true. The
     * key registry itself is left unchanged.
     */
    public final void flush(boolean immediate) {
        if (this.memoryCache != null) {
            this.memoryCache.cache.clear();
            
            if (!immediate) {
            	this.memoryCache.cache.trim();
            }
        }

        if (this.fileCache != null) {
        	this.fileCache.cache.clear();
        }

        if (this.indexCache != null) {
        	this.indexCache.cache.clear();
        }

    }

    /**
     * A null key becomes an empty prefix. Example: makeKey(null, "a.png") gives "#a.png".
     */
    public static String makeKey(String key, String id) {
    	StringBuffer buffer;
    	String prefix = key;
    	
        if (key == null) {
            prefix = "";
        }

        (buffer = new StringBuffer(200)).append(prefix).append('#').append(id);
        return buffer.toString();
    }

    /**
     * Reads the number after the first '=' up to the next comma or the end of the string, and
     * converts seconds to milliseconds. Example: "max-age=60, public" gives 60000. With no '=' or
     * an unparsable number it returns 65535.
     */
    private static long parseMaxAge(String cacheControl) {
        if (cacheControl != null && cacheControl.length() > 0) {
            int i = cacheControl.indexOf('=');
            if (i >= 0) {
                int end = cacheControl.indexOf(',', i);    // the number ends at the next directive
                try {
                    return 1000L * Long.parseLong(cacheControl.substring(i + 1, end < 0 ? cacheControl.length() : end).trim());
                } catch (Exception e) {
                }
            }
        }

        return 65535L;
    }

    public static long computeExpiry(HttpRequest req) {
        long cacheExpires = Long.MAX_VALUE;
        String cacheControl;
        // no-cache takes priority and yields 0. s-maxage is checked only when max-age is absent.
        if ((cacheControl = req.getHeader("cache-control")) != null) {
        	cacheControl = cacheControl.toLowerCase().trim();
            if (cacheControl.indexOf("no-cache") >= 0) {
                cacheExpires = 0L;
            } else if (cacheControl.indexOf("max-age") >= 0) {
                cacheExpires = GeneralUtils.now() + parseMaxAge(cacheControl);
            } else if (cacheControl.indexOf("s-maxage") >= 0) {
                cacheExpires = GeneralUtils.now() + parseMaxAge(cacheControl);
            }
        }

        // Expires is read only if Cache-Control gave no expiry. Parse failures are ignored, and a
        // result that is not positive leaves Long.MAX_VALUE as the return value.
        if (cacheExpires == Long.MAX_VALUE) {
        	String expiresHeader;
            long expiresAt = 0L;
            expiresHeader = req.getHeader("Expires");

            try {
                expiresAt = GeneralUtils.parseHttpDate(expiresHeader);
            } catch (Exception e) {
            }

            if (expiresAt > 0L) {
                cacheExpires = expiresAt;
            }
        }

        return cacheExpires;
    }
}
