package com.telbevik.jordansandhusongs;

/**
 * Receives the remote track info result for one item and passes it to the activity. Only
 * ERROR_HTTP and ERROR_NOT_CSV keep their HTML; other codes are dropped.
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
            case RemoteInfoTask.ERROR_HTTP:
            case RemoteInfoTask.ERROR_NOT_CSV:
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
