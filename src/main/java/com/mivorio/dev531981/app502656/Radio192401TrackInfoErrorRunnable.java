/*
 * Failure path for the Radio192401 screen: closes dialog 3 and shows a long toast, changing no
 * track-info field.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192401TrackInfoErrorRunnable implements Runnable {
    final Radio192401 radio;

    Radio192401TrackInfoErrorRunnable(Radio192401 radio1) {
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
