package com.mivorio.dev531981.app502656;

final class Radio192394TrackInfoErrorRunnable implements Runnable {
    Radio192394TrackInfoErrorRunnable(Radio192394 radio192394) {
        this$0 = radio192394;
    }

    final Radio192394 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. The duration 1 is Toast.LENGTH_LONG.
        android.widget.Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
