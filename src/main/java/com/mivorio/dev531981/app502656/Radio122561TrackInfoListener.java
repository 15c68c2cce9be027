package com.mivorio.dev531981.app502656;

// Receives the track info, fills the track info fields of the activity,
// removes the progress dialog and shows the track info dialog.
final class Radio122561TrackInfoListener
	implements TrackInfoCallback
{

	Radio122561TrackInfoListener(Radio122561 radio122561, AudioItem audioitem)
	{
		owner = radio122561;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoTitle = track.title;
		// A null result blanks artist, album and year so values from an earlier track are not
		// shown.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here; title and description come from the track
		// itself.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

	final Radio122561 owner;
	final AudioItem track;
}
