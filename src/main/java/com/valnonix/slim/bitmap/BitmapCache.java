package com.valnonix.slim.bitmap;

/**
 * Entries are looked up by RequestKey, so lookups depend on its equals and hashCode.
 */
public interface BitmapCache extends PooledCache<RequestKey, ReusableBitmap> {
    /**
     * Turns blocking behaviour of this cache on or off.
     */
    void setBlocking(boolean blocking);
}
