/*
 * Failure path of a track info lookup, with the activity as both dialog owner and toast Context;
 * the toast is long and shows unable_to_get_track_info.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192379TrackInfoErrorRunnable
  implements Runnable
{
  final Radio192379 activity;

  Radio192379TrackInfoErrorRunnable(Radio192379 radio)
  {
    activity = radio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, so it does not stay open behind the failure toast.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
