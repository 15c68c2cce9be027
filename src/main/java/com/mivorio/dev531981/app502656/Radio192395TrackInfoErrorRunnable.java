/*
 * Ends a failed track-info lookup on the Radio192395 activity it holds, instead of showing the
 * info dialog.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192395TrackInfoErrorRunnable implements Runnable {
    /**
     * The activity both owns dialog 3 and serves as the toast's context.
     */
    final Radio192395 owner;

    Radio192395TrackInfoErrorRunnable(final Radio192395 owner) {
        this.owner = owner;
    }

    /**
     * Removes dialog 3 and shows a long toast instead of opening dialog 2.
     */
    public @Override final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
