/*
 * Ends a failed track-info lookup on the activity. trackInfoTask, pendingTrackItem and the track
 * fields keep whatever they held.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122541TrackInfoErrorRunnable
    implements Runnable
{
    final Radio122541 outer;
    
    Radio122541TrackInfoErrorRunnable(Radio122541 arg0)
    {
        outer = arg0;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and a long toast is shown instead of dialog 2.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
