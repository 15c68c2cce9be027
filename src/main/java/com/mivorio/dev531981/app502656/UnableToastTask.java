/*
 * Removes the owner's dialog with id 3, then shows a long toast saying track information could not
 * be fetched.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class UnableToastTask implements Runnable {
    final Radio192404 owner;

    UnableToastTask(Radio192404 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
