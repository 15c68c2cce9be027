package com.mivorio.dev531981.app502656;

/**
 * Runnable - Fills the track info fields from the audio item alone, leaving the rest empty, and shows the track info dialog.
 */
final class FallbackTrackInfoRunnable 
  implements Runnable
{
  final Radio192417 owner;
  final AudioItem item;
  
  FallbackTrackInfoRunnable(Radio192417 parent, AudioItem audio) {
    this.owner = parent;
    this.item = audio;
  }
  
  @Override
  final public void run() {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    // Here the lock is taken again before the fields are filled. All fields but title and
    // description are cleared.
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
   }
}
