/*
 * Run on the activity's thread to close dialog 3 and show a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Holds the activity so run can reach its dialogs and use it as the toast context.
 */
final class Radio192389_ErrorToastRunnable implements Runnable
{

	Radio192389_ErrorToastRunnable(Radio192389 r)
	{
		radio = r;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio192389 radio;
}
