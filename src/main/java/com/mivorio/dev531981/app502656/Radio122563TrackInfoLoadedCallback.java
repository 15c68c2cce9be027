/*
 * Callback that turns a track-info result into dialog 2. Title and description always come from
 * the item. Artist, album and year come from the result only when it is non-null, and Shoutcast is
 * always cleared. It then refreshes the views, marks the info as showing, prepares the dialog and
 * opens it.
 */
package com.mivorio.dev531981.app502656;

final class Radio122563TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio122563 radio;
    final AudioItem item;

    Radio122563TrackInfoLoadedCallback(Radio122563 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dropped before dialog 2 is shown. A null trackinfo still opens the dialog,
        // with artist, album and year blanked so no earlier track's values remain.
        radio.removeDialog(3);
        Radio122563.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            // A non-null result is copied as is, so a null artist, album or year inside it is
            // stored as null, not blanked.
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs after all assignments so the refresh sees this item's values.
        Radio122563.refreshTrackInfoViews(radio);
        radio.trackInfoShowing = true;
        Radio122563.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
