/*
 * Failure counterpart to the loaded callback: it touches none of the track-info fields and leaves
 * showingTrackInfo unchanged, so no info dialog opens.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports, with a long toast, that track info could not be fetched.
 */
final class Radio192400TrackInfoErrorRunnable implements Runnable {
	final Radio192400 radio;

	Radio192400TrackInfoErrorRunnable(Radio192400 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
