/*
 * Failure path of a track info lookup, run with the radio as both the owner of dialog 3 and the
 * toast's Context.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports, in a long toast, that track info could not be fetched.
 */
final class Radio192381TrackInfoErrorRunnable implements Runnable {
	final Radio192381 radio;

	Radio192381TrackInfoErrorRunnable(Radio192381 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
