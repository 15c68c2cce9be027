/*
 * A Runnable that removes dialog 3 and shows a long toast saying that the track info could not be
 * obtained.
 */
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
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio122561 owner;
}
