/*
 * An immutable value of four tag strings. read builds one from a prepared MediaMetadataRetriever,
 * using tag to turn blank values into null.
 */
package com.telbevik.jordansandhusongs;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track: title, artist, album and year. A tag the track does not have is null.
 */
final class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set. Null when the track has no title,
     * artist, album or year tag at all.
     */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo(
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        // One present tag is enough to return an instance: a track with only a year gives a
        // TrackInfo whose other fields are null.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    /** The tag's value, or null when it is missing or blank. */
    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // Blank means whitespace only. A non-blank value is returned untrimmed, so " Song " keeps
        // its spaces.
        return value != null && value.trim().length() > 0 ? value : null;
    }
}
