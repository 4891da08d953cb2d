/*
 * Listener for a RemoteInfoTask lookup, bound to a screen and a track. A ShoutcastInfo result goes
 * straight to showTrackInfo along with the track, and an error only records page text.
 */
package com.telbevik.jordansandhusongs;

// Callback for a track info lookup.
final class Audio307680TrackInfoResultListener implements RemoteInfoTask.ResultListener
{
    final Audio307680 outer;
    final AudioItem item;

    
    Audio307680TrackInfoResultListener(Audio307680 audio307680, AudioItem audioitem)
    {
        outer = audio307680;
        item = audioitem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only ERROR_NOT_CSV and ERROR_HTTP keep the returned HTML in lastBadHtml. All other codes
        // are ignored.
        switch(errorCode)
        {
        default:
            return;
        case RemoteInfoTask.ERROR_NOT_CSV:
        case RemoteInfoTask.ERROR_HTTP:
            // Nothing else happens on an error here: no dialog is closed and no toast is shown.
            outer.lastBadHtml = html;
            return;
        }
    }
}
