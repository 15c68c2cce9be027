package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122565TrackInfoErrorRunnable implements Runnable {
    final Radio122565 this$0;
    
    Radio122565TrackInfoErrorRunnable(final Radio122565 radio) {
        this.this$0 = radio;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The flag value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
