/*
 * Runnable that removes the activity's dialog with id 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	UnableToGetInfoRunnable(Radio192396 activity) {
		this.activity = activity;
	}
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Radio192396 activity;
}
