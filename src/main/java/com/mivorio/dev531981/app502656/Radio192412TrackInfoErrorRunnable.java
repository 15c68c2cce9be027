/*
 * Runnable for a failed lookup that drops dialog 3 and shows the long failure toast with outer as
 * Context; the fields stay as they were.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192412TrackInfoErrorRunnable
        implements Runnable
{
    final Radio192412 outer;

    Radio192412TrackInfoErrorRunnable(Radio192412 radio192412)
    {
        outer = radio192412;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
