package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192419TrackInfoErrorRunnable implements Runnable
{
    final Radio192419 this$0;
    
    Radio192419TrackInfoErrorRunnable(final Radio192419 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
