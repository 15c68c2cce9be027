/*
 * Ends a failed track-info lookup on the Radio192394 activity it holds: run removes dialog 3 and
 * shows a long unable_to_get_track_info toast instead of opening dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192394TrackInfoErrorRunnable implements Runnable {
    Radio192394TrackInfoErrorRunnable(Radio192394 radio192394) {
        radio = radio192394;
    }

    final Radio192394 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
