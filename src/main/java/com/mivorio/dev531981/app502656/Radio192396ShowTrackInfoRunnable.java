/*
 * Opens dialog 2 on a Radio192396 activity from one AudioItem alone, with no lookup result. It
 * closes dialog 3, hides the progress, keeps the item's title and description and blanks artist,
 * album, year and stream text.
 */
package com.mivorio.dev531981.app502656;

final class Radio192396ShowTrackInfoRunnable implements Runnable {
	Radio192396ShowTrackInfoRunnable(Radio192396 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	/**
	 * Shows only the item's title and description. Unlike Radio192396TrackInfoLoadedCallback, it prepares the
	 * dialog before setting the fields.
	 */
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.hideProgress();
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;

		// Runs after every field is written, so the views get this item's values.
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	final Radio192396 activity;
	private final AudioItem item;
}
