/*
 * Runs as InfoTask's background step. It opens the asset's byte range in a MediaMetadataRetriever
 * and stores the parsed tags in the inherited trackInfo field. It then returns a marker whose
 * presence only says whether reading worked.
 */
package com.telbevik.jordansandhusongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track through its AssetFileDescriptor with the platform's
 * MediaMetadataRetriever, and closes the descriptor. With a TrackInfoCallback the tags are handed
 * on (onTrackInfoFailed when there are none); with an EventHandler and a TrackInfoListener the
 * listener gets the tags that were read, and the handler null when none were.
 */
final class RawTrackInfoTask extends InfoTask<AssetFileDescriptor>
{
    private static final String TAG = "RawTrackInfoTask";

    RawTrackInfoTask(TrackInfoCallback callback)
    {
        super(callback);
    }

    RawTrackInfoTask(InfoTask.EventHandler eventHandler, TrackInfoListener trackInfoListener)
    {
        super(eventHandler, trackInfoListener);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors)
    {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor can point into a larger
            // file; reading from the descriptor's start would parse the wrong bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            trackInfo = TrackInfo.read(retriever);
        }
        catch (RuntimeException e) {
            // Not a media file the platform can read.
            Log.w(TAG, "cannot read the tags of the asset", e);
            trackInfo = null;
        }
        finally {
            // Release and close sit in separate try blocks, so an IOException from releasing still
            // lets the descriptor be closed. Both run whether or not reading succeeded.
            try {
                retriever.release();
            }
            catch (IOException ignored) {
            }
            try {
                descriptor.close();
            }
            catch (IOException ignored) {
            }
        }
        // The returned value carries no tags. The shared empty ShoutcastInfo marks that tags were
        // found; null marks that read returned null or reading threw.
        return trackInfo != null ? ShoutcastInfo.empty() : null;
    }
}
