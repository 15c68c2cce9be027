/*
 * Failure path of the track-info request: no track-info field changes and dialog 2 is not opened,
 * so the user sees only the unable_to_get_track_info message.
 */
package com.mivorio.dev531981.app502656;

import android.widget.Toast;

final class Radio122563TrackInfoErrorRunnable implements Runnable
{
    final Radio122563 radio;

    Radio122563TrackInfoErrorRunnable(Radio122563 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Drops dialog 3 and shows a long toast.
        Toast.makeText(radio, com.mivorio.dev531981.app502656.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
