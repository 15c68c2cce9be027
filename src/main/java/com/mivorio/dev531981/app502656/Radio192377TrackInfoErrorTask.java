/*
 * Failure path of a track info lookup: dialog 3 is removed, then a long unable_to_get_track_info
 * toast appears with the owner as its Context.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192377TrackInfoErrorTask
        implements Runnable {
    final Radio192377 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio192377TrackInfoErrorTask(Radio192377 radio192377) {
        owner = radio192377;
    }
}
