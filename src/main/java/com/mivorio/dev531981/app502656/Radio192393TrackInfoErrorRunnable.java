/*
 * Handles a failed Radio192393 track info request by removing dialog 3 and then showing a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192393TrackInfoErrorRunnable
  implements Runnable
{
  final Radio192393 radio;

  Radio192393TrackInfoErrorRunnable(Radio192393 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
