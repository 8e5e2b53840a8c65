package com.valnonix.slim.bitmap;

/**
 * A cache of poolable objects that can be offered back to the cache for reuse.
 */
public interface PooledCache<K, V> {

    /**
     * Retrieves an object based on the provided key.
     */
    V get(K key, boolean cancelable);

    /**
     * Offers this item back to the cache.
     */
    void offer(V item);

    /**
     * Polls the next offered item.
     */
    V poll();

    /**
     * Puts a new item into the cache.
     */
    V put(K key, V value);

    /**
     * Removes all entries from the cache.
     */
    void clear();

    /**
     * Returns a readable summary of the cache state, meant for logging.
     */
    String toDebugString();
}
