/*
 * A mutable value for one track. Identity comes from uri and trackType through matches and
 * areSame, and empty() uses a blank uri so that it matches nothing. The type helpers decide how a
 * track is played and whether it can be cached. The Parcel form is seven strings in a fixed order
 * that CREATOR reads back in the same order.
 */
package com.telbevik.jordansandhusongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its title and description from the resource arrays, its uri (an asset
 * path, a file path or a URL, by trackType) and the tags read from it later. Parcelable, so a
 * track travels in Bundles (the pending track info) and Intents (the ringtone request).
 */
public class AudioItem implements Parcelable
{
    public String title;
    public String description;
    public String uri;
    /**
     * Artist, album and year are null until filled later. The constructor never sets them, but
     * they survive a Parcel round trip.
     */
    public String artist;
    public String album;
    public String year;
    /**
     * Can be null after a Parcel round trip of a null type; isAsset, isUrlTrack and isCacheable
     * are then all false.
     */
    public ItemType trackType;

    public AudioItem(String title, String description, String uri, ItemType trackType)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /**
     * An item with an empty uri, which matches no track. Stands in for "no current track".
     */
    public static AudioItem empty()
    {
        // Its empty uri makes matches false against every item, itself included.
        return new AudioItem("", "", "", ItemType.FILE);
    }

    /**
     * True when both are null or a matches b.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // For example, two empty() items are not the same, because an empty uri never matches,
        // while null and null are.
        return a == null ? b == null : a.matches(b);
    }

    /**
     * The same track: the same non-empty uri and the same track type.
     */
    public boolean matches(AudioItem other)
    {
        // Title and description are not compared, so two entries with the same URL and type count
        // as one track.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri)
                && trackType == other.trackType;
    }

    /**
     * A remote track on http or https, which the audio cache can download or record.
     */
    public boolean isCacheable()
    {
        if (!isUrlTrack() || uri == null) return false;
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset()
    {
        return trackType == ItemType.ASSET;
    }

    /**
     * A track played from its URL (a file or a live stream), whose address may be shared.
     */
    public boolean isUrlTrack()
    {
        return trackType == ItemType.URL || trackType == ItemType.LIVE_STREAM;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written last; CREATOR reads the same seven strings in this order, so the two methods
        // must change together.
        out.writeString(trackType == null ? null : trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String type = in.readString();
            // valueOf throws for a name that no ItemType has.
            AudioItem item = new AudioItem(title, description, uri, type == null ? null : ItemType.valueOf(type));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
