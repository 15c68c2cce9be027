/*
 * Runnable for a failed track info lookup that drops dialog 3 and shows a long toast, using outer
 * as the Context; no track info field is touched.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192408TrackInfoErrorRunnable implements Runnable {
	final Radio192408 outer;
	
	Radio192408TrackInfoErrorRunnable(Radio192408 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
