/*
 * Listener for one item's remote lookup. It keeps no state beyond the radio and the item, and
 * writes to the radio only through showTrackInfo or lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

/**
 * Hands the result of resolving an item's remote stream info back to the radio activity.
 */
final class Radio122572TrackResolveListener implements RemoteInfoTask.DownloadListener2 {

	private final Radio122572 radio;
	private final AudioItem item;

	Radio122572TrackResolveListener(Radio122572 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamInfo stream) {
		// The activity displays the info for this item.
		radio.showTrackInfo(item, stream);
	}

	@Override
	public final void onError(String html, int errorCode) {
		//keep the response only for these two error codes
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
