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
    // The duration argument 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
