/*
 * Receives one item's tag lookup result and displays it on the owning Radio255285. After
 * resetTrackInfo, the trackInfo fields are filled, the views refreshed and showingTrackInfo set,
 * and dialog 2 is prepared and shown.
 */
package com.mivorio.dev531981.app502656;

final class Radio255285TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio255285 owner;
	final AudioItem item;

	Radio255285TrackInfoLoadedCallback(Radio255285 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		Radio255285.resetTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Without track info, artist, album and year are cleared rather than kept from an earlier
		// track. Title and description always come from the item.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Cleared on both branches; this callback never fills the shoutcast field.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// Views are refreshed only after every field is set.
		Radio255285.refreshTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		Radio255285.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
