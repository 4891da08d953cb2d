package com.telbevik.jordansandhusongs;

import android.os.AsyncTask;

/**
 * Base of the track info lookups. The lookup runs on a worker thread; its result is handed to the
 * EventHandler on the main thread, unless the task was cancelled first. The result is a
 * ShoutcastInfo for a live stream; a tag lookup gives ShoutcastInfo.empty() when it read tags.
 * Null means the lookup failed.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, ShoutcastInfo>
{
    /** Receives the result of a lookup on the main thread; null when it failed. */
    interface EventHandler
    {
        void onInfoReady(ShoutcastInfo info);
    }

    private final EventHandler eventHandler;

    InfoTask(EventHandler eventHandler)
    {
        this.eventHandler = eventHandler;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (eventHandler != null) {
            eventHandler.onInfoReady(info);
        }
    }
}
