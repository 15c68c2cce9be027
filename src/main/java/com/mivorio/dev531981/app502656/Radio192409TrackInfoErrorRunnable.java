/*
 * Runnable for a failed lookup that drops dialog 3 and shows the failure toast with radio as
 * Context.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
final class Radio192409TrackInfoErrorRunnable implements Runnable {

    // Fields
    final Radio192409 radio;


    // Constructors
    Radio192409TrackInfoErrorRunnable(Radio192409 activity) {
        this.radio = activity;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG, so this toast is the long kind.
        Toast
                .makeText(this.radio, R.string.unable_to_get_track_info,
                        1).show();
    }
}
