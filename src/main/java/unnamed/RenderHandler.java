package unnamed;

/**
 * Stores cache entries in its own cache and forwards them to an optional listener.
 */
public final class RenderHandler {
    public HttpCache listener;
    public ResourceCache cache = new RecordStoreCache("PC1");

    public RenderHandler(HttpCache listener) {
        this.listener = listener;
    }

    public final void dispatch(CacheEntry entry) {
        // Mark entry before storing it
        entry.pending = true;

        // Store in cache
        cache.putItem(entry.itemId, entry.key, entry);

        // Notify storage manager listener
        if (this.listener != null) {
            this.listener.put(entry.itemId, entry);
        }
    }
}
