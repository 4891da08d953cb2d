/*
 * Error end of a track info lookup, posted as a Runnable that holds only the screen; it swaps the
 * progress dialog for the unable_to_get_track_info toast.
 */
package com.telbevik.jordansandhusongs;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio307701TrackInfoErrorRunnable implements Runnable
{
    final Audio307701 outer;

    
    Audio307701TrackInfoErrorRunnable(Audio307701 audio307701)
    {
        outer = audio307701;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(Audio307701.DIALOG_GET_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
