/*
 * Runnable for a failed lookup, with outer as the Context for the long failure toast; no track
 * info field is changed.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192414TrackInfoErrorRunnable implements Runnable {
    final Radio192414 outer;

    Radio192414TrackInfoErrorRunnable(final Radio192414 radio192414) {

        outer = radio192414;
    }

    @Override
    public final void run() {

        // No track info could be retrieved: remove the Dialog and show a Toast
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
