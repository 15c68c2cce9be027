/*
 * Runnable that swaps the lookup progress dialog (id 3) for the track info dialog (id 2) for one
 * item, using only the item's own title and description and no lookup result. It writes the
 * activity's shared trackInfo fields, refreshes the labels and sets showingTrackInfo, so the
 * dialog opens with every field already filled.
 */
package com.mivorio.dev531981.app502656;

final class Radio192382ShowTrackInfoRunnable
    implements Runnable
{

    final Radio192382 radio;

    final AudioItem item;

    Radio192382ShowTrackInfoRunnable(Radio192382 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearPendingTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, which is the reverse of the
        // TrackInfoCallback path.
        radio.prepareTrackInfoDialog();
        // Only the item's own title and description are shown; every other field is blank.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoLabels();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
