/*
 * Failure path of a track info lookup, run with the radio as both the dialog owner and the toast's
 * Context.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122570TrackInfoErrorRunnable implements Runnable {
    final Radio122570 radio;

    Radio122570TrackInfoErrorRunnable(Radio122570 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Closes dialog 3 and reports the failure with a long toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
