package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class HttpCache {
    private Hashtable entries = new Hashtable();
    private ImageCache cache1 = new ImageCache(this);
    private CacheHolder cache2 = new CacheHolder(this);
    private RenderHandler cache3 = new RenderHandler(this);
    private static HttpCache instance = new HttpCache();

    private HttpCache() {
    }

    public static HttpCache getInstance() {
        return instance;
    }

    public final ImageCache getMemoryCache() {
        return cache1;
    }

    public final CacheHolder getFileCache() {
        return cache2;
    }

    public final RenderHandler getIndexCache() {
        return cache3;
    }

    public final synchronized void remove(String key, String fileName) {
        CacheEntry entry = null;
        Vector vector = (Vector) this.entries.get(key);

        if (vector == null) {
            return;
        }

        for (int i = 0; i < vector.size(); i++) {
            CacheEntry entry1;
            if ((entry1 = (CacheEntry) vector.elementAt(i)) != null && fileName != null && fileName.equals(entry1.url)) {
                entry = entry1;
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
        String newKey = makeKey(entry.itemId, entry.url);
        if (this.cache1 != null) {
            ImageCache cache = this.cache1;
            Object obj = null;
            cache.cache.put(newKey, obj);
        }

        if (this.cache2 != null) {
            CacheHolder cache = this.cache2;
            Object obj = null;
            cache.cache.put(newKey, obj);
        }

        RenderHandler cache = this.cache3;
        String entry1 = entry.key;
        cache.cache.remove(entry.itemId, entry1);

    }

    public final synchronized void removeKey(String key) {
        if (key == null) {
            return;
        }
        
        Vector vector = (Vector) this.entries.get(key);
        
        if (vector == null) {
        	return;
        }
        
        for (int i = 0, len = vector.size(); i < len; i++) {
            this.removeEntry((CacheEntry) vector.elementAt(i));
        }

        vector.removeAllElements();
        this.entries.remove(key);
    }

    public final synchronized void put(String key, CacheEntry entry) {
    	
        CacheEntry entry1;
        Vector vector;
        
        
        if (entry == null) {
            return;
        }

        if (this.entries.containsKey(key)) {
        	vector = (Vector) this.entries.get(key);
            
            for (int i = 0, len = vector.size(); i < len; i++) {
                if (entry.url.equals((entry1 = (CacheEntry) vector.elementAt(i)).url)) {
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

    public final void flush(boolean immediate) {
        if (this.cache1 != null) {
            this.cache1.cache.clear();
            
            if (!immediate) {
            	this.cache1.cache.trim();
            }
        }

        if (this.cache2 != null) {
        	this.cache2.cache.clear();
        }

        if (this.cache3 != null) {
        	this.cache3.cache.clear();
        }

    }

    public static String makeKey(String key, String id) {
    	StringBuffer buffer;
    	String prefix = key;
    	
        if (key == null) {
            prefix = "";
        }

        (buffer = new StringBuffer(200)).append(prefix).append('#').append(id);
        return buffer.toString();
    }

    private static long parseMaxAge(String s) {
        if (s != null && s.length() > 0) {
            int i = s.indexOf(61);
            if (i >= 0) {
                int end = s.indexOf(',', i);    // the number ends at the next directive
                try {
                    return 1000L * Long.parseLong(s.substring(i + 1, end < 0 ? s.length() : end).trim());
                } catch (Exception e) {
                }
            }
        }

        return 65535L;
    }

    public static long computeExpiry(HttpRequest2 req) {
        long cacheExpires = Long.MAX_VALUE;
        String maxAgeStr;
        if ((maxAgeStr = req.getHeader("cache-control")) != null) {
        	maxAgeStr = maxAgeStr.toLowerCase().trim();
            if (maxAgeStr.indexOf("no-cache") >= 0) {
                cacheExpires = 0L;
            } else if (maxAgeStr.indexOf("max-age") >= 0) {
                cacheExpires = GeneralUtils.now() + parseMaxAge(maxAgeStr);
            } else if (maxAgeStr.indexOf("s-maxage") >= 0) {
                cacheExpires = GeneralUtils.now() + parseMaxAge(maxAgeStr);
            }
        }

        if (cacheExpires == Long.MAX_VALUE) {
        	String expiresHeader;
            long dstCacheExpires = 0L;
            expiresHeader = req.getHeader("Expires");

            try {
                dstCacheExpires = GeneralUtils.parseHttpDate(expiresHeader);
            } catch (Exception e) {
            }

            if (dstCacheExpires > 0L) {
                cacheExpires = dstCacheExpires;
            }
        }

        return cacheExpires;
    }
}
