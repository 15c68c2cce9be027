package com.mivorio.dev531981.app502656;

final class Radio192411TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem item;
	final Radio192411 this$0;

	Radio192411TrackInfoLoadedCallback(Radio192411 radio192411,
			final AudioItem item) {
		this.this$0 = radio192411;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Radio192411.resetTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track never
		// appear in dialog 2.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Radio192411.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Radio192411.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
	
}
