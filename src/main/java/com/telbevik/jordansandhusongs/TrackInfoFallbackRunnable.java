/*
 * Fills the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left blank. It closes the loading dialog, clears the previous state, updates
 * the layout, fills and refreshes the fields, and then opens the dialog.
 */
package com.telbevik.jordansandhusongs;

final class TrackInfoFallbackRunnable implements Runnable
{

    final Audio307704 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio307704 activity, AudioItem item)
    {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {

        activity.removeDialog(3); // loading dialog

        activity.clearTrackInfoState();

        // Here the layout is updated before the fields are filled, whereas TrackInfoLoadedListener
        // fills them first.
        activity.updateTrackInfoLayout();

        activity.trackInfoTitle = item.title; // track title

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.showDialog(2); // track info dialog
    }
} // class TrackInfoFallbackRunnable
