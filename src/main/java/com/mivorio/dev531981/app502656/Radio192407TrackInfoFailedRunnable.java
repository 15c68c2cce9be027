/*
 * Runnable for a failed track info lookup: it drops dialog 3 and shows a long toast, with radio_
 * serving as the Context.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a failure toast. Track info fields stay unchanged.
 */
final class Radio192407TrackInfoFailedRunnable implements Runnable
{
	final Radio192407 radio_;

    Radio192407TrackInfoFailedRunnable(Radio192407 radio)
	{
		radio_ = radio;
	}

	@Override
	public final void run()
	{
		// track info progress dialog
		radio_.removeDialog(3);
		Toast.makeText(radio_, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
