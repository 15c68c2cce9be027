package com.mivorio.dev531981.app502656;

/**
 * Shows track info using only the item's own title and description, with no lookup result.
 */
final class Radio122553$17 implements Runnable {
	final Radio122553 activity;
	final AudioItem audioItem;

	Radio122553$17(Radio122553 radio, AudioItem item) {
		activity = radio;
		audioItem = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio122553.access$5200(activity);
		Radio122553.access$5400(activity);
		activity.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast are always cleared here.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Radio122553.access$5000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
