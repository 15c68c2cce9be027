/*
 * Ends a failed track-info lookup on Radio122562: dialog 3 is removed, then a long toast shows
 * unable_to_get_track_info.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122562TrackInfoErrorRunnable implements Runnable {
  final Radio122562 radio;

  Radio122562TrackInfoErrorRunnable(Radio122562 activity) {
    this.radio = activity;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
