/*
 * Error path for a Radio192391 track info request: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192391TrackInfoErrorRunnable
  implements Runnable
{
  final Radio192391 radio;

  Radio192391TrackInfoErrorRunnable(Radio192391 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
