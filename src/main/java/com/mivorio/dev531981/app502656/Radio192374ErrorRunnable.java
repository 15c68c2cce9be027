/*
 * Removes dialog 3 from the given Radio192374 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192374ErrorRunnable implements Runnable {
	final Radio192374 radio;
	
	Radio192374ErrorRunnable(Radio192374 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
