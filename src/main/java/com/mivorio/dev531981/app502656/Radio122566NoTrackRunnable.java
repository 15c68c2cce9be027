/*
 * Runnable for a failed track info lookup. Dialog 3 is dropped, and a long toast shows the
 * unable_to_get_track_info message, with the owner passed as its Context.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be retrieved.
 */
final class Radio122566NoTrackRunnable implements Runnable {
    final Radio122566 owner;

    Radio122566NoTrackRunnable(Radio122566 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
