/*
 * Runs a single tag read on a worker thread. It chooses the MediaMetadataRetriever data source
 * from the URI's form, stores the tags it reads in the inherited trackInfo field, and returns the
 * marker result that InfoTask routes to the right receiver.
 */
package com.telbevik.jordansandhusongs;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path, a file:// URI or an http(s) URL with the
 * platform's MediaMetadataRetriever. With a TrackInfoCallback the tags are handed on
 * (onTrackInfoFailed when there are none or the track cannot be read); with an EventHandler and a
 * TrackInfoListener the listener gets the tags that were read, and the handler null when none were.
 */
final class FileTrackInfoTask extends InfoTask<String>
{
    private static final String TAG = "FileTrackInfoTask";

    FileTrackInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    FileTrackInfoTask(InfoTask.EventHandler eventHandler, TrackInfoListener trackInfoListener)
    {
        super(eventHandler, trackInfoListener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris)
    {
        // Only the first argument is used; further ones are ignored.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote URLs need the overload that takes a headers map; the one-string overload
                // treats its argument as a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else if (uri.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            }
            else {
                retriever.setDataSource(uri);
            }
            trackInfo = TrackInfo.read(retriever);
        }
        catch (RuntimeException e) {
            // Missing file, unreachable URL or not a media file the platform can read.
            Log.w(TAG, "cannot read the tags of " + uri, e);
            trackInfo = null;
        }
        finally {
            try {
                // Release runs on success and on failure; any IOException it declares is ignored,
                // so it cannot replace the result already decided.
                retriever.release();
            }
            catch (IOException ignored) {
            }
        }
        // Read tags map to ShoutcastInfo.empty() and a failed read maps to null, following
        // InfoTask's result contract.
        return trackInfo != null ? ShoutcastInfo.empty() : null;
    }
}
