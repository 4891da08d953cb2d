/*
 * A single-method listener that takes the whole TrackInfo object.
 */
package com.telbevik.jordansandhusongs;

/**
 * Receives the tags of a track as one TrackInfo; null when the track gave none.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
