/*
 * Runs when Radio192388 fails to get an audio item's track info. It dismisses dialog 3 and shows a
 * long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

//  Handler for when there is an error retrieving an audio item's track information.
final class Radio192388TrackInfoErrorRunnable implements Runnable {

    Radio192388TrackInfoErrorRunnable(Radio192388 outerInstance) {
        this.outerInstance = outerInstance;
    }

    final Radio192388 outerInstance;

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, in the same order as the other error runnables.
        outerInstance.removeDialog(3);
        Toast.makeText(outerInstance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
