/*
 * Runnable that ends a failed lookup on Radio192385: it removes progress dialog 3 and shows a long
 * toast, and leaves the track fields as they were.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192385TrackInfoErrorRunnable implements Runnable {
    final Radio192385 activity;

    Radio192385TrackInfoErrorRunnable(Radio192385 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
