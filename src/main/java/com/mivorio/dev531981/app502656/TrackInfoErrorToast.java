package com.mivorio.dev531981.app502656;

import android.widget.Toast;

//removes the progress dialog and reports that no track info could be fetched
final class TrackInfoErrorToast implements Runnable {

	private final Radio122572 radio;

	TrackInfoErrorToast(Radio122572 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
			// Dialog 3 is removed before the toast so it is not left open on failure.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
