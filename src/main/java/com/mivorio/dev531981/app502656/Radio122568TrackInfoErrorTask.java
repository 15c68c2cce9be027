/*
 * Runnable for the failure path of a track info lookup; the radio serves as both the dialog owner
 * and the toast's Context.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports in a long toast that track info could not be obtained.
 */
final class Radio122568TrackInfoErrorTask implements Runnable {
    final Radio122568 radio;

    Radio122568TrackInfoErrorTask(Radio122568 current) {
        this.radio = current;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
