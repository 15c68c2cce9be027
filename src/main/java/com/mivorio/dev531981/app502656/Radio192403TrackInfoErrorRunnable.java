/*
 * Failure path for Radio192403: closes dialog 3 and shows a long toast, leaving every track-info
 * field and showingTrackInfo untouched.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192403TrackInfoErrorRunnable implements Runnable {
    final Radio192403 radio;

    Radio192403TrackInfoErrorRunnable(final Radio192403 radio192403) {
        radio = radio192403;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Only dialog 3 is removed on this path.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
