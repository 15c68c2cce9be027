/*
 * Ends a failed track-info lookup on Radio122553 with a long toast. Unlike the success paths, it
 * changes no track-info field.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio122553NoTrackRunnable implements Runnable {
	final Radio122553 activity;

	Radio122553NoTrackRunnable(Radio122553 radio) {
		activity = radio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
