/*
 * TrackInfoCallback that combines the track's own title and description with artist, album and
 * year from the lookup result, writes them into outer's fields, updates the views and shows dialog
 * 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192408TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio192408 outer;
	final AudioItem track;
	
	Radio192408TrackInfoLoadedCallback(Radio192408 radio, AudioItem track) {
		outer = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
		// year empty. The Shoutcast field is always empty here.
		outer.removeDialog(3);
		outer.clearTrackInfo(); // clear track information from dialog controls
		outer.trackInfoTitle = track.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		// show the track info
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;

		// Runs only after every field is set and showingTrackInfo is true; the runnable calls it
		// before setting the fields.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
