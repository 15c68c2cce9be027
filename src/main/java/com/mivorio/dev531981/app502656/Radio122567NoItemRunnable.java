/*
 * Failure path of a track info lookup: closes dialog 3, then shows unable_to_get_track_info in a
 * long toast.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122567NoItemRunnable implements Runnable {
	final Radio122567 radio;
    
	Radio122567NoItemRunnable(Radio122567 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
