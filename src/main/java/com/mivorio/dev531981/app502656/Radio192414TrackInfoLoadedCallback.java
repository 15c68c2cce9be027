/*
 * TrackInfoCallback that writes item's title and description and the result's artist, album and
 * year into outer's fields, refreshes them through the static Radio192414 helpers, then prepares
 * and shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192414TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio192414 outer;
    /**
     * Item the lookup was for; its title and description are used whether or not a result arrives.
     */
    final AudioItem item;

    Radio192414TrackInfoLoadedCallback(final Radio192414 radio192414, final AudioItem audioItem) {

        outer = radio192414;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        outer.removeDialog(3);
        Radio192414.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio192414.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // Runs only after all fields are set; the runnable prepares before filling.
        Radio192414.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
