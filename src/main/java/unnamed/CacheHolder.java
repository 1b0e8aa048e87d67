package unnamed;

/**
 * Holds the "CC1" resource cache.
 */
public final class CacheHolder
{
    /**
     * Entries are kept in a record-store cache named "CC1".
     */
    public ResourceCache cache = new RecordStoreCache("CC1");

    public CacheHolder(HttpCache listener)
    {
    }
}
