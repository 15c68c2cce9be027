/*
 * Runnable that opens dialog 2 for one track when no lookup result is used, filling outer's track
 * info fields from the AudioItem alone.
 */
package com.mivorio.dev531981.app502656;

final class Radio192408ShowTrackInfoRunnable implements Runnable {
	/**
	 * Host whose shared track info fields are written and whose dialogs are removed and shown.
	 */
	final Radio192408 outer;
	final AudioItem track;
	
	Radio192408ShowTrackInfoRunnable(Radio192408 radio, AudioItem track) {
		outer = radio;
		this.track = track;
	}

	@Override
	public final void run() {
		// Shows only the track's own title and description. Unlike the callback version, the
		// dialog is prepared before the fields are filled.
		outer.removeDialog(3);
		outer.clearTrackInfo(); // clear all the old controls before showing the dialog 
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.updateTrackInfoViews();
		// Set after updateTrackInfoViews, just before showDialog(2).
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
