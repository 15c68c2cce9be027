/*
 * Runnable for a failed lookup that drops dialog 3 and shows a toast with radio as Context; no
 * track info field is touched.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192418TrackInfoErrorRunnable implements Runnable {
	final Radio192418 radio;
	Radio192418TrackInfoErrorRunnable(Radio192418 r) {
		this.radio = r;
	}
	@Override
	public final void run() {
		// Dialog 3 is closed first, then the failure is shown in a long toast.
		radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
