/*
 * Subclasses fill trackInfo in doInBackground and return a ShoutcastInfo or null; onPostExecute on
 * the main thread then picks the receivers. The two constructors set mutually exclusive receivers:
 * either an EventHandler with an optional TrackInfoListener, or a TrackInfoCallback alone.
 */
package com.telbevik.jordansandhusongs;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The lookup runs on a worker thread; its result is handed to the
 * EventHandler on the main thread, unless the task was cancelled first. The result is a
 * ShoutcastInfo for a live stream; a tag lookup gives ShoutcastInfo.empty() when it read tags.
 * Null means the lookup failed. A tag lookup made with a TrackInfoCallback hands the tags it read
 * (trackInfo) to that callback instead, or reports onTrackInfoFailed when there are none. One made
 * with a TrackInfoListener hands that listener the tags it read, and the EventHandler the result
 * when it read none.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo>
{
    /** Receives the result of a lookup on the main thread; null when it failed. */
    interface EventHandler
    {
        void onInfoReady(ShoutcastInfo info);
    }

    /**
     * Exactly one of the two constructors sets these, so either the handler and listener or the
     * callback are non-null, never both groups.
     */
    private final EventHandler eventHandler;
    private final TrackInfoCallback trackInfoCallback;
    private final TrackInfoListener trackInfoListener;
    /** The tags a tag lookup read, written by doInBackground; null when none. */
    TrackInfo trackInfo;

    InfoTask(EventHandler eventHandler, TrackInfoListener trackInfoListener)
    {
        this.eventHandler = eventHandler;
        this.trackInfoCallback = null;
        this.trackInfoListener = trackInfoListener;
    }

    InfoTask(TrackInfoCallback trackInfoCallback)
    {
        this.eventHandler = null;
        this.trackInfoCallback = trackInfoCallback;
        this.trackInfoListener = null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        // With a listener, tags that were read go only to the listener, and the handler hears
        // nothing; the handler receives the result only when there are no tags or no listener.
        if (trackInfoListener != null && trackInfo != null) {
            trackInfoListener.onTrackInfo(trackInfo);
        }
        else if (eventHandler != null) {
            eventHandler.onInfoReady(info);
        }
        // This is independent of the branch above, but with the callback constructor the handler
        // and listener are null, so only this block acts.
        if (trackInfoCallback != null) {
            if (trackInfo != null) {
                trackInfoCallback.onTrackInfo(trackInfo.title, trackInfo.artist, trackInfo.album, trackInfo.year);
            }
            else {
                trackInfoCallback.onTrackInfoFailed();
            }
        }
    }
}
