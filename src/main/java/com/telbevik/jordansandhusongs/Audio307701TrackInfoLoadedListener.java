/*
 * Listener for a track info lookup, built with the screen and the track that was asked about. Its
 * one callback writes the screen's track info fields, then flags the dialog as showing and opens
 * it.
 */
package com.telbevik.jordansandhusongs;

// Callback for a track info lookup; shows the result in the track info dialog.
final class Audio307701TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio307701 outer;
    final AudioItem item;

    
    Audio307701TrackInfoLoadedListener(Audio307701 audio307701, AudioItem audioitem)
    {
        outer = audio307701;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The progress dialog is removed before the fields are filled and the track info dialog
        // is shown.
        outer.removeDialog(Audio307701.DIALOG_GET_TRACK_INFO);
        outer.clearTrackInfoState();
        // Title and description always come from the requested track, never from the lookup
        // result.
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // Here the layout update runs after the fields are filled and showingTrackInfo is true,
        // which is the reverse of the order in the fallback runnable.
        outer.updateTrackInfoLayout();
        outer.showDialog(Audio307701.DIALOG_TRACK_INFO);
    }
}
