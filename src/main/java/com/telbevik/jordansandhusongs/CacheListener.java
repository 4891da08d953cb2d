package com.telbevik.jordansandhusongs;

/**
 * Told when the cache status of an item changes.
 */
public interface CacheListener {
    /**
     * @param fileName URI string of the item
     * @param status   its new status
     */
    void onStatusChanged(String fileName, CacheItem.Status status);
}
