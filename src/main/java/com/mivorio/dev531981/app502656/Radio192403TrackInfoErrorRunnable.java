package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192403TrackInfoErrorRunnable implements Runnable {
    final Radio192403 this$0;

    Radio192403TrackInfoErrorRunnable(final Radio192403 radio192403) {
        this$0 = radio192403;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The value 1 equals Toast.LENGTH_LONG. Only dialog 3 is removed on this path.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
