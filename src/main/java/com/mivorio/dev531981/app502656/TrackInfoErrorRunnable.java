/*
 * Removes dialog 3 from the given Radio122546 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio122546 radio;

    TrackInfoErrorRunnable(Radio122546 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, com.mivorio.dev531981.app502656.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
