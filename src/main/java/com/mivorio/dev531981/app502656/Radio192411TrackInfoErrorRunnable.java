/*
 * Runnable for a failed lookup: it drops dialog 3 and shows the long failure toast on radio; track
 * info fields are left alone.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192411TrackInfoErrorRunnable implements Runnable {

	final Radio192411 radio;

	Radio192411TrackInfoErrorRunnable(Radio192411 radio192411) {
		this.radio = radio192411;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
