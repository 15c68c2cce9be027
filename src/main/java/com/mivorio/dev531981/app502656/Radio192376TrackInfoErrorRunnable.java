/*
 * Failure path of a track info lookup: the owner removes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192376TrackInfoErrorRunnable implements Runnable {
    private final Radio192376 owner;

    Radio192376TrackInfoErrorRunnable(Radio192376 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed first so the toast is not hidden behind it.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
