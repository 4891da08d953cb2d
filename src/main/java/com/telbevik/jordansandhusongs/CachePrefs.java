/*
 * Answers both cache questions from the state of the external storage, re-read on every call.
 */
package com.telbevik.jordansandhusongs;

import android.os.Environment;

/**
 * Whether the audio cache may be used. The callers pass no Context and the app has no settings
 * screen for the cache, so the answer comes from the one thing the cache depends on: its folder
 * (AudioCacheMap.getCacheDirPath) lies on the shared external storage, which must be mounted
 * for reading and writing.
 */
public class CachePrefs {

    /**
     * True while the external storage holding the cache folder is mounted read-write. When it is
     * not, downloads and deletes are refused and CacheSyncTask clears the downloaded flags.
     */
    static boolean isCacheEnabled() {
        // Calling equals on the constant means a null state gives false, and a read-only mount
        // also gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Entries left QUEUED (their download never ran, e.g. the app was stopped first) are
     * downloaded again by CacheSyncTask. The app has no separate switch for this, so it follows
     * whether the cache can be used at all.
     */
    static boolean isAutoDownloadEnabled() {
        // Because this delegates, the result always equals isCacheEnabled().
        return isCacheEnabled();
    }
}
