/*
 * Reports a failed track-info lookup by removing dialog 3 and showing a long toast. Lookup state
 * and track fields stay as they were.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122545TrackInfoErrorRunnable implements Runnable
{
final com.mivorio.dev531981.app502656.Radio122545 radio;

Radio122545TrackInfoErrorRunnable(final com.mivorio.dev531981.app502656.Radio122545 owner)
{
super();
radio = owner;
}

@Override
public final void run()
{
radio.removeDialog(3);
Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
