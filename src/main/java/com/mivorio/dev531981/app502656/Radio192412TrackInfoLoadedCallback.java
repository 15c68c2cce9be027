/*
 * TrackInfoCallback that merges item's title and description with the result's artist, album and
 * year into outer's fields, refreshes the views through the static Radio192412 helpers, then
 * prepares and shows dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192412TrackInfoLoadedCallback
        implements TrackInfoCallback
{
    final Radio192412 outer;
    /**
     * Item the lookup was made for; its title and description are used even when the result is
     * null.
     */
    final AudioItem item;

    Radio192412TrackInfoLoadedCallback(Radio192412 radio192412, AudioItem audioItem)
    {
        outer = radio192412;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Radio192412.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, since this result carries no such field.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio192412.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // Runs once every field is set, unlike the runnable, which prepares before filling.
        Radio192412.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
