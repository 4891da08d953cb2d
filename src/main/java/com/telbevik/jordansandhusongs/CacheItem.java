/*
 * Plain mutable record, with public fields read and written directly; a new instance is an entry
 * for an unknown URI.
 */
package com.telbevik.jordansandhusongs;

/**
 * One entry of the audio cache: where the item's file is kept, its status, the saved play
 * position in milliseconds and whether the file has been downloaded.
 */
public class CacheItem {
    public enum Status {
        /**
         * Download states and playback states share one enum, so the single status field holds
         * whichever applies last.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING,
        PAUSED, STOPPED
    }

    public boolean downloaded;
    public Status status = Status.NONE;
    public String path = "";
    public int position;

    /**
     * A new item standing for an URI the cache knows nothing about.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
