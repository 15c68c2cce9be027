/*
 * Failure path for Radio192405: it writes none of the track-info fields and leaves
 * showingTrackInfo unchanged, so the long toast is the only result shown.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and reports that track info could not be fetched.
 */
final class Radio192405TrackInfoErrorRunnable
        implements Runnable
{
    final Radio192405 activity;
    
    Radio192405TrackInfoErrorRunnable(Radio192405 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
