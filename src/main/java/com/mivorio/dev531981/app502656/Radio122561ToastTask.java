package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122561ToastTask
	implements Runnable
{

	Radio122561ToastTask(Radio122561 radio122561)
	{
		owner = radio122561;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio122561 owner;
}
