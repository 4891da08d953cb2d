package com.telbevik.jordansandhusongs;

/**
 * Receives the remote track info result for one item and passes it to the activity. Only error
 * codes -3 and -1 keep their HTML; other codes are dropped.
 */
final class TrackInfoResultListener implements RemoteInfoTask.ResultListener
{

    final Audio307704 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio307704 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String errorHtml, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                // Keep the error response for these codes
                activity.lastErrorHtml = errorHtml;
                break;
            }
            default:
                break;
        } // switch(errorCode)
    } // onError()

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        activity.showTrackInfo(this.item, shoutcastInfo);
    }
} // class TrackInfoResultListener
