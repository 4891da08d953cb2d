/*
 * A plain mutable holder that the status-page parser fills field by field. The EMPTY singleton's
 * fields stay at zero and null.
 */
package com.telbevik.jordansandhusongs;

/**
 * The status of a Shoutcast stream as its server reports it on its /7.html page: whether the
 * stream is on air, its listener counts, its bitrate and the song now playing. {@link #empty()} is
 * the one shared "no stream info" instance; the screens compare against it by identity.
 */
final class ShoutcastInfo
{
    /**
     * Nothing here sets its fields, so its counts read 0 and getSongTitle gives "". Writing to it
     * would change the empty marker for every caller.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 when the stream is on air, 0 when it is off. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    String songTitle;

    /** The song now playing, or "" when the server gave none. */
    String getSongTitle()
    {
        return songTitle != null ? songTitle : "";
    }

    /** The shared instance that stands for "no stream info". */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }
}
