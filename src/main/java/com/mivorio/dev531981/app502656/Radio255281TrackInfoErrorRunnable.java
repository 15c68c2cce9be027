/*
 * On a failed track info lookup, dismisses dialog 3 of Radio255281 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio255281TrackInfoErrorRunnable implements Runnable {
    final Radio255281 outer;

    Radio255281TrackInfoErrorRunnable(Radio255281 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
