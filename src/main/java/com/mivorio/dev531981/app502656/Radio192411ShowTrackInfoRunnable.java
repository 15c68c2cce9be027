package com.mivorio.dev531981.app502656;

final class Radio192411ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Radio192411 this$0;

	Radio192411ShowTrackInfoRunnable(Radio192411 radio192411,
			final AudioItem item) {
		this.this$0 = radio192411;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio192411.resetTrackInfo(this$0);
		Radio192411.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Radio192411.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}
