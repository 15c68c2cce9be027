/*
 * Runnable that closes the radio's dialog 3, then shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122558ShowErrorRunnable implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio122558 radio;

    /**
     * Creates a new Radio122558ShowErrorRunnable.
     */
    Radio122558ShowErrorRunnable(Radio122558 radio) {
        this.radio=radio;
    }
}
