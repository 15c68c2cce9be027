/*
 * Callback for a finished track info lookup on one item. It closes dialog 3 and resets the
 * activity's fields through a static helper. It writes the item's title and description and the
 * result's artist, album and year, then updates the views and opens dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192379TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Radio192379 activity;
  final AudioItem item;

  Radio192379TrackInfoLoadedCallback(Radio192379 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Radio192379.resetTrackInfoFields(activity);
    activity.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than null, so the
    // views get text to show.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Blank on both branches; the result is never read for it.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Radio192379.updateTrackInfoViews(activity);
    // The showing flag is set before dialog 2 is prepared and shown.
    activity.showingTrackInfo = true;
    Radio192379.prepareTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
