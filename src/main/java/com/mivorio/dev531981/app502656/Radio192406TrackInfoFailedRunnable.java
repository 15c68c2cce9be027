/*
 * Failure path for Radio192406: closes dialog 3 and shows a long toast, changing no track-info
 * field.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192406TrackInfoFailedRunnable implements Runnable
{
	final Radio192406 owner;

	Radio192406TrackInfoFailedRunnable(final Radio192406 theOwner)
	{
		owner = theOwner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
