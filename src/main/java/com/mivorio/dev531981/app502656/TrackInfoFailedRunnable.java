package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Removes the Track Info Loading dialog.
 */
final class TrackInfoFailedRunnable implements Runnable
{
    final Radio122543 owner;

    /**
     * Constructor
     *
     * @param owner The containing object
     */
    TrackInfoFailedRunnable(Radio122543 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3); // Loading Track Info
        // No track info dialog follows. The user only sees a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
