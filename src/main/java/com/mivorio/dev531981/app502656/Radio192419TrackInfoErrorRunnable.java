/*
 * Runnable for a failed track info lookup on Radio192419. It tells the user through the
 * unable_to_get_track_info string instead of opening dialog 2.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192419TrackInfoErrorRunnable implements Runnable
{
    final Radio192419 radio;
    
    Radio192419TrackInfoErrorRunnable(final Radio192419 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
