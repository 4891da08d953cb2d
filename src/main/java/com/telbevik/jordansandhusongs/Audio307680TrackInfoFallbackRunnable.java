/*
 * Fallback end of a track info lookup: a Runnable holding the screen and the track. It fills the
 * screen's track info fields from the track alone, leaves artist, album, year and Shoutcast blank,
 * and then opens DIALOG_TRACK_INFO.
 */
package com.telbevik.jordansandhusongs;

/**
 * Shows the track info dialog with only the title and description filled. Here
 * updateTrackInfoLayout runs before the fields are set and before showingTrackInfo becomes true.
 */
final class Audio307680TrackInfoFallbackRunnable implements Runnable
{
    final Audio307680 outer;
    final AudioItem item;

    
    Audio307680TrackInfoFallbackRunnable(Audio307680 audio307680, AudioItem audioitem)
    {
        outer = audio307680;
        item = audioitem;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(Audio307701.DIALOG_GET_TRACK_INFO);
        outer.clearTrackInfoState();
        outer.updateTrackInfoLayout();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs after every field is assigned, so the views are refreshed with this track's values.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio307701.DIALOG_TRACK_INFO);
    }
}
