package com.mivorio.dev531981.app502656;

final class TrackResolveListener implements TrackResolver.DownloadListener2 {
	
	final Radio192397 radio;
	final AudioItem item;
	
	TrackResolveListener(Radio192397 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamInfo info) {
		radio.onStreamResolved(item, info);
	}

	@Override
	public final void onFailed(String html, int reason) {
		// Only failure reasons -3 and -1 keep the returned html; other failures are ignored.
		if(reason == -3 || reason == -1)
    	    radio.lastBadHtml = html;
	}
}
