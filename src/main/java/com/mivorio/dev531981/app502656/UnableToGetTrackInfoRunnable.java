/*
 * Removes dialog 3 from the outer Radio122569 and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio122569 outer;
    UnableToGetTrackInfoRunnable(final Radio122569 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
    	outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, 
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
