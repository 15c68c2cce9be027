/*
 * Runnable that ends a failed track info lookup on Radio192382 by removing the progress dialog
 * with id 3 and reporting the failure to the user.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio192382TrackInfoErrorRunnable
    implements Runnable
{

    final Radio192382 radio;

    Radio192382TrackInfoErrorRunnable(Radio192382 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        // Shows a toast instead of the track info dialog. No track fields or showingTrackInfo
        // change.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
