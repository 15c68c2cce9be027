/*
 * Runnable for a failed lookup that drops dialog 3 and shows the long failure toast with radio as
 * Context.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192413TrackInfoErrorRunnable implements Runnable {
    final Radio192413 radio;

    Radio192413TrackInfoErrorRunnable(Radio192413 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
