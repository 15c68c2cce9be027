/*
 * Forwards one remote stream lookup to a Radio192397 activity: success shows the bound item's
 * track info with the resolved StreamInfo, and a failure may keep the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio192397TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
	
	final Radio192397 radio;
	final AudioItem item;
	
	Radio192397TrackResolveListener(Radio192397 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int reason) {
		// Only failure reasons -3 and -1 keep the returned html; other failures are ignored.
		if(reason == -3 || reason == -1)
    	    radio.lastBadHtml = html;
	}
}
