/*
 * Shows dialog 2 for one AudioItem once its track lookup returns. Dialog 3 goes, the pending
 * lookup is cleared, and every track field is rewritten, so nothing from an earlier track remains.
 */
package com.mivorio.dev531981.app502656;

final class Radio122545TrackInfoLoadedCallback implements TrackInfoCallback
{
final AudioItem item;
final com.mivorio.dev531981.app502656.Radio122545 radio;

Radio122545TrackInfoLoadedCallback(final com.mivorio.dev531981.app502656.Radio122545 owner, final AudioItem audioItem)
{
super();
radio = owner;
item = audioItem;
}

@Override
public final void onTrackInfo(TrackInfo info)
{
radio.removeDialog(3);
radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;
radio.trackInfoTitle = item.title;
// A null info still opens the dialog, with artist, album and year left empty.
if (info != null) {
radio.trackInfoArtist = info.artist;
radio.trackInfoAlbum = info.album;
radio.trackInfoYear = info.year;
}
else {
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
}
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.showingTrackInfo = true;
radio.trackInfoScrollY = 0;
radio.showDialog(2);
}
}
