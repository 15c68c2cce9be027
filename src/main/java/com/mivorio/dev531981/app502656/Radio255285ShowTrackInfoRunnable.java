/*
 * Shows dialog 2 on the owning Radio255285 for one item with no lookup data, after closing dialog
 * 3 and resetting earlier track info.
 */
package com.mivorio.dev531981.app502656;

final class Radio255285ShowTrackInfoRunnable implements Runnable {
	final Radio255285 owner;
	final AudioItem item;

	Radio255285ShowTrackInfoRunnable(Radio255285 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Shows the same dialog as a successful lookup, but only the item's title and description
		// are filled. All other fields are cleared.
		this.owner.removeDialog(3);
		Radio255285.resetTrackInfo(this.owner);
		// Prepared here before the fields are set. Radio255285TrackInfoLoadedCallback prepares
		// after them.
		Radio255285.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio255285.refreshTrackInfoViews(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
