/*
 * Runnable for Radio255286 when a track info lookup fails. The activity serves as the Toast's
 * context, and the message is the unable_to_get_track_info string shown for the long duration.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched. It closes dialog 3 and reports the failure.
 */
final class Radio255286TrackInfoErrorRunnable implements Runnable
{
    final Radio255286 radio;

    Radio255286TrackInfoErrorRunnable(final Radio255286 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
