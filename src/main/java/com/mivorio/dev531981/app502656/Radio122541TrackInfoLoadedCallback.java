/*
 * Turns a track lookup's result for one AudioItem into dialog 2. Right after dialog 3 is removed,
 * trackInfoTask and pendingTrackItem are cleared together. The title then comes from the item, and
 * artist, album and year from the TrackInfo when it is present. showingTrackInfo and a 0 scroll
 * offset are set before showDialog(2) runs.
 */
package com.mivorio.dev531981.app502656;

final class Radio122541TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio122541 outer;
    final AudioItem track;
    
    Radio122541TrackInfoLoadedCallback(Radio122541 arg0, AudioItem audioitem)
    {
        outer = arg0;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = track.title;
        // When no track info arrived, artist, album and year are blanked so values from an earlier
        // track are not shown.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for a track lookup.
        outer.trackInfoShoutcast = "";
        // The description comes from the track itself, not from the fetched info.
        outer.trackInfoDescription = track.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
