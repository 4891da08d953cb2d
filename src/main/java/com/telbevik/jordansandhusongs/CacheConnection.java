/*
 * Defines the operations callers use to read and write cache entries, all keyed by the item's URI
 * string, plus the paths a download moves through: getTempPath while it is being written and
 * generatePath or getPath once it is cached.
 */
package com.telbevik.jordansandhusongs;

/**
 * The audio cache as its users see it: one entry per item URI holding the cached file's path,
 * the download and playback status, the saved play position and whether the file is downloaded.
 * Implemented by the map itself and by AudioCacheService, which delegates to its map.
 */
public interface CacheConnection {
    /**
     * The entry for the URI, or an empty item when there is none.
     */
    CacheItem getItem(String fileName);

    /**
     * The folder that cached files are downloaded to.
     */
    String getCacheDirPath();

    /**
     * Status changes are reported to the listener with the same URI string that keys the entry.
     */
    void setListener(CacheListener listener);

    void setPosition(String fileName, int position);

    /**
     * Sets both values with one call, for example when playback stops at a position and changes
     * the status together.
     */
    void setPositionAndStatus(String fileName, int position, CacheItem.Status status);

    void setStatus(String fileName, CacheItem.Status status);

    /**
     * The path is the cached file's final location; the temporary download file is named by
     * getTempPath, not stored here.
     */
    void setPath(String fileName, String path);

    void setDownloaded(String fileName, boolean downloaded);

    /**
     * True when the URI has an entry, whatever its state.
     */
    boolean contains(String fileName);

    /**
     * True when the URI's file has been downloaded into the cache.
     */
    boolean isCached(String fileName);

    CacheItem.Status getStatus(String fileName);

    /**
     * The path recorded for the URI, or an empty string.
     */
    String getPath(String fileName);

    /**
     * The path a download of the URI is written to before it is renamed to its cached path.
     */
    String getTempPath(String fileName);

    /**
     * A path for the URI's file inside the cache folder.
     */
    String generatePath(String fileName);
}
