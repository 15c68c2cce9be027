/*
 * Runnable for a failed lookup that drops dialog 3 and shows the long failure toast with radio as
 * Context; track info fields are not touched.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Radio192415NoTrackInfoRunnable implements Runnable {
    final Radio192415 radio;

    Radio192415NoTrackInfoRunnable(Radio192415 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
