/*
 * Fills an activity's track-info fields from the item alone and opens the info dialog, for the
 * case where no lookup result can be used.
 */
package com.mivorio.dev531981.app502656;

/**
 * Shows track info using only the item's own title and description, with no lookup result.
 */
final class Radio122553AssetErrorRunnable implements Runnable {
	final Radio122553 activity;
	final AudioItem audioItem;

	Radio122553AssetErrorRunnable(Radio122553 radio, AudioItem item) {
		activity = radio;
		audioItem = item;
	}

	@Override
	public final void run() {
		// The working dialog goes first, and the task and item fields are cleared, which marks the
		// lookup as finished.
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.gettingTrackItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast are always cleared here.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
