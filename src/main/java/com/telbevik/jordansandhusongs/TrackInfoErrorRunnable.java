/*
 * Closes the activity's loading dialog and shows a long toast saying the track information could
 * not be obtained; it does nothing else.
 */
package com.telbevik.jordansandhusongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    final Audio307704 activity;

    TrackInfoErrorRunnable(Audio307704 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3); // loading dialog
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
} // class TrackInfoErrorRunnable
