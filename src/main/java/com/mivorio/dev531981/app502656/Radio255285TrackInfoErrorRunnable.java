/*
 * Handles a failed track info lookup on Radio255285 by reporting unable_to_get_track_info to the
 * user in a long toast.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio255285TrackInfoErrorRunnable implements Runnable {
	final Radio255285 owner;

	Radio255285TrackInfoErrorRunnable(Radio255285 radio) {
		this.owner = radio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Closes dialog 3.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
