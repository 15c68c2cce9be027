/*
 * Runnable for an item with no looked-up data: it drops dialog 3, resets and prepares the
 * track-info state, and writes the item's title and description into the activity's shared
 * track-info fields. It then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Opens dialog 2 with only the item's title and description. Every looked-up field is blanked
 * instead of keeping values from an earlier track.
 */
final class Radio122563ShowTrackInfoRunnable implements Runnable
{
    final Radio122563 radio;
    final AudioItem item;

    Radio122563ShowTrackInfoRunnable(Radio122563 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio122563.resetTrackInfo(radio);
        Radio122563.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called only after every field is assigned, so it sees this item's values and not an
        // earlier track's.
        Radio122563.refreshTrackInfoViews(radio);
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }

}
