/*
 * Ends a track-info request for one AudioItem without fetched data. Dialog 3 is removed,
 * trackInfoTask and pendingTrackInfoItem are cleared and the scroll offset is reset. Dialog 2 then
 * opens with only the item's title and description.
 */
package com.mivorio.dev531981.app502656;

final class Radio122545ShowTrackInfoRunnable implements Runnable
{
final AudioItem item;
final com.mivorio.dev531981.app502656.Radio122545 radio;

Radio122545ShowTrackInfoRunnable(final com.mivorio.dev531981.app502656.Radio122545 owner, final AudioItem audioItem)
{
super();
radio = owner;
item = audioItem;
}

@Override
public final void run()
{
radio.removeDialog(3);
radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;
radio.trackInfoScrollY = 0;
radio.trackInfoTitle = item.title;
radio.trackInfoArtist = "";
radio.trackInfoAlbum = "";
radio.trackInfoYear = "";
radio.trackInfoShoutcast = "";
radio.trackInfoDescription = item.description;
radio.showingTrackInfo = true;
radio.showDialog(2);
}
}
