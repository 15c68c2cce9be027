/*
 * Handles a finished track-info lookup for one AudioItem on a Radio192396 activity. It closes
 * dialog 3 and hides the progress. Title and description come from the item, and artist, album and
 * year come from the result; those three are blanked when the result is null. It then opens dialog
 * 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192396TrackInfoLoadedCallback implements com.mivorio.dev531981.app502656.TrackInfoCallback {
	Radio192396TrackInfoLoadedCallback(Radio192396 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.hideProgress();
		this.activity.trackInfoTitle = this.item.title;
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Always blank on this path, whatever the result holds.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		// Views are refreshed and showingTrackInfo is set before dialog 2 is prepared and shown.
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}

	final Radio192396 activity;
	final AudioItem item;
}
