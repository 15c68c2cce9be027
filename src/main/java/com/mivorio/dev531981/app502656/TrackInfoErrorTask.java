/*
 * Removes dialog 3 from the given Radio122552 and shows the unable_to_get_track_info string in a
 * long toast.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio122552 outer;

    TrackInfoErrorTask(Radio122552 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
