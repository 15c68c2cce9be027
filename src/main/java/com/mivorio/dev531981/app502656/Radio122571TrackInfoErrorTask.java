/*
 * Failure path of a track info lookup: dialog 3 is removed and a long toast reports
 * unable_to_get_track_info.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122571TrackInfoErrorTask implements Runnable {
    final Radio122571 owner;

    Radio122571TrackInfoErrorTask(Radio122571 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
