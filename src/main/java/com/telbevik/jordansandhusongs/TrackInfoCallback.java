/*
 * The callback form: it gets the four tags as separate strings, with a separate method for no
 * result.
 */
package com.telbevik.jordansandhusongs;

/**
 * Receives the tags a track info task read from a track, on the main thread. A tag the track does
 * not have is null; a track with no tag at all, or one that cannot be read, ends in
 * onTrackInfoFailed instead.
 */
interface TrackInfoCallback
{
    void onTrackInfo(String title, String artist, String album, String year);

    void onTrackInfoFailed();
}
