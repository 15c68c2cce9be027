/*
 * Error path for Radio122564: no track-info field changes and showingTrackInfo keeps its value, so
 * the user gets only the unable_to_get_track_info toast.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122564TrackInfoErrorRunnable implements Runnable {

	final Radio122564 activity;

Radio122564TrackInfoErrorRunnable(Radio122564 activity) {
	this.activity = activity;
}

@Override
public final void run() {
	// Dismisses dialog 3 and shows a toast instead of the track-info dialog.
	this.activity.removeDialog(3);
	Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
