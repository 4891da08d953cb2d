/*
 * Names the entry kinds a track list is parsed into, with a single query for the live kind.
 */
package com.telbevik.jordansandhusongs;

/**
 * Kind of an entry in a screen's track list. The *_track_types resource arrays hold these names
 * exactly, read with valueOf: an ASSET path is relative to the list's asset folder, a FILE is a
 * path on the device, a URL is a remote file, a LIVE_STREAM is a remote stream without an end, and
 * a PLAYLIST is the URL of an .m3u list that expansion replaces by its tracks.
 */
public enum ItemType
{
    ASSET,
    FILE,
    URL,
    LIVE_STREAM,
    /**
     * Renaming a constant breaks every resource array entry that uses the old name, because
     * valueOf then throws.
     */
    PLAYLIST;

    /**
     * A live stream has no duration: it cannot be downloaded, seeked or used as a ringtone.
     */
    public boolean isLive()
    {
        // Only LIVE_STREAM counts as live; a PLAYLIST URL is not live even if it expands to
        // streams.
        return this == LIVE_STREAM;
    }
}
