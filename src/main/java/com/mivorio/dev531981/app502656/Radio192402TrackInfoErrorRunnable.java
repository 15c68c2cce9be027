/*
 * Failure path for Radio192402: it changes no track-info field and leaves showingTrackInfo as it
 * was, so only the toast reports the outcome.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192402TrackInfoErrorRunnable
implements Runnable {
	final Radio192402 radio;

	Radio192402TrackInfoErrorRunnable(Radio192402 radio) {
		this.radio = radio;
	}

	/**
	 * Removes dialog 3 and tells the user that track info could not be fetched.
	 */
	@Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
