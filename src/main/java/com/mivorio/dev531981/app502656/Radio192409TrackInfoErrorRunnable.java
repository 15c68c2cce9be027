package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
final class Radio192409TrackInfoErrorRunnable implements Runnable {

    // Fields
    final Radio192409 this$0;


    // Constructors
    Radio192409TrackInfoErrorRunnable(Radio192409 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast
                .makeText(this.this$0, R.string.unable_to_get_track_info,
                        1).show();
    }
}
