package com.mivorio.dev531981.app502656;

import android.widget.Toast;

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
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio192389 radio;
}
