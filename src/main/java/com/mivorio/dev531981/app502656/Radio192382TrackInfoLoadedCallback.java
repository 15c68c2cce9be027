/*
 * Callback that ends a track info lookup for one item on Radio192382. It removes the progress
 * dialog (id 3), clears the activity's pending lookup, fills the shared trackInfo fields from the
 * item and the optional TrackInfo, refreshes the labels and then shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192382TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Radio192382 radio;

    final AudioItem item;

    Radio192382TrackInfoLoadedCallback(Radio192382 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The title and description always come from the item. A null trackinfo blanks artist,
        // album and year.
        radio.removeDialog(3);
        radio.clearPendingTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            // The TrackInfo values are copied as they are, so a null artist, album or year inside
            // a non-null trackinfo reaches the activity as null.
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Labels and the flag are set before prepareTrackInfoDialog and showDialog(2).
        radio.updateTrackInfoLabels();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
