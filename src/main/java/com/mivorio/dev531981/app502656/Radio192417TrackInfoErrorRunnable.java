/*
 * Runnable for a failed lookup that drops dialog 3 before showing the long failure toast with
 * owner as Context.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

/**
 * Runnable - Removes the progress dialog and shows the "unable to get track info" toast.
 */
final class Radio192417TrackInfoErrorRunnable
  implements Runnable
{
  /**
   * Context for the toast and host of the dialog.
   */
  final Radio192417 owner;
  
  Radio192417TrackInfoErrorRunnable(Radio192417 parent) {
    this.owner = parent;
  }
  
  @Override
  final public void run() {
    owner.removeDialog(3);
    // Toast.show needs a thread with a Looper, such as the UI thread.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
