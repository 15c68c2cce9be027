/*
 * TrackInfoCallback for item that resets owner's track info, takes title and description from the
 * item and artist, album and year from the result, refreshes the views, then prepares and shows
 * dialog 2.
 */
package com.mivorio.dev531981.app502656;

/**
 * Callback - Assigns the passed in track information to local variables that can then be displayed using the track info dialog.
 */
final class Radio192417TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Radio192417 owner;
  /**
   * Item the lookup was made for; its title and description are used whether or not a result
   * arrives.
   */
  final AudioItem item;
  
  Radio192417TrackInfoLoadedCallback(Radio192417 parent, AudioItem audio) {
    this.owner = parent;
    this.item = audio;
  }

  @Override
  final public void onTrackInfo(TrackInfo trackInfo) {
    // The dialog is removed and the lock released first, so the dialog opened at the end starts
    // fresh.
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null trackInfo clears the artist, album and year, so nothing from an earlier track is
    // shown.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always cleared, since this info comes from the track, not a stream.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    // Runs after all fields are set and showingTrackInfo is true.
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
