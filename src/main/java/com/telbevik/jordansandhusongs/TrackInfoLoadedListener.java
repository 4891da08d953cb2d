/*
 * Receives a fetched TrackInfo for one AudioItem and shows it in the activity's track info dialog.
 * Title and description always come from the item. Artist, album and year come from the TrackInfo,
 * or are set to empty strings when it is null, and the shoutcast field is always cleared. The
 * views are refreshed and the layout updated before the dialog opens.
 */
package com.telbevik.jordansandhusongs;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio307704 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio307704 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {

        activity.removeDialog(3); // loading dialog

        activity.clearTrackInfoState();

        activity.trackInfoTitle = item.title;

        // if track == null then these will be set to empty strings
        if (track != null)
        {
            activity.trackInfoArtist = track.artist; // artist name
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;

        // The layout is updated after showingTrackInfo is set and the views are refreshed, just
        // before the dialog is shown.
        activity.updateTrackInfoLayout();

        activity.showDialog(2); // track info dialog
    }
} // class TrackInfoLoadedListener
