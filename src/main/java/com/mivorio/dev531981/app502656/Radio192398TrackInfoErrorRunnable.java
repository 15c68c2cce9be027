/*
 * Ends a failed track-info lookup on the Radio192398 activity it holds: run removes dialog 3 and
 * shows a long unable_to_get_track_info toast, so no info dialog opens.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192398TrackInfoErrorRunnable implements Runnable {
    final Radio192398 owner;

    Radio192398TrackInfoErrorRunnable(Radio192398 activity) {
        this.owner = activity;
    }

    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
