/*
 * Runnable bound to one Radio192397 activity, run after a track-info lookup fails.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192397TrackInfoErrorRunnable implements Runnable {
	
	/**
	 * The activity owns dialog 3 and serves as the toast's context.
	 */
	final Radio192397 radio;
	
	Radio192397TrackInfoErrorRunnable(Radio192397 radio) {
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and reports the failure as a long toast instead of showing track info.
		radio.removeDialog(3);		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
