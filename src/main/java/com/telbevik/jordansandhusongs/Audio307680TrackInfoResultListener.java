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
        // Only error codes -1 and -3 keep the returned HTML in lastBadHtml. All other codes are
        // ignored.
        switch(errorCode)
        {
        default:
            return;
        case -1:
        case -3:
            outer.lastBadHtml = html;
            return;
        }
    }
}
