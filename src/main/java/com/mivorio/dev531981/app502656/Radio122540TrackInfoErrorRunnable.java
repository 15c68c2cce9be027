/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a long toast. The activity's
 * infoTask, pendingItem and track fields keep their values.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

    final class Radio122540TrackInfoErrorRunnable implements Runnable {
        final Radio122540 radio;

        Radio122540TrackInfoErrorRunnable(Radio122540 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            // Dialog 3 is removed before the message appears.
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
