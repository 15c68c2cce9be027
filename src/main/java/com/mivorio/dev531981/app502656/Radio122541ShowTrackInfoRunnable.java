/*
 * Opens dialog 2 for one AudioItem when no track data was fetched. Dialog 3 is removed, and the
 * activity's trackInfoTask and pendingTrackItem are cleared before any field is written.
 * trackInfoScrollY goes back to 0, so the new dialog does not open at an earlier track's offset.
 */
package com.mivorio.dev531981.app502656;

final class Radio122541ShowTrackInfoRunnable
    implements Runnable
{
    final Radio122541 outer;
    final AudioItem track;
    
    Radio122541ShowTrackInfoRunnable(Radio122541 arg0, AudioItem audioitem)
    {
        outer = arg0;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.pendingTrackItem = null;
        outer.trackInfoScrollY = 0;
        // Without fetched info, the dialog shows only the track's title and description. The other
        // fields are cleared so earlier values do not remain.
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
