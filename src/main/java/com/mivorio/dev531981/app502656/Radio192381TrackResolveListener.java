/*
 * Forwards the result of a remote info lookup for one item to a Radio192381 activity. A success
 * passes the bound item and the StreamInfo to showTrackInfo, and a failure may store the response
 * text in the activity's lastBadHtml field.
 */
package com.mivorio.dev531981.app502656;

/**
 * Hands stream info for one item back to the activity and keeps some failed responses.
 */
final class Radio192381TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
	final Radio192381 radio;
	final AudioItem item;

	Radio192381TrackResolveListener(Radio192381 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String result, int statusCode) {
		// Only status codes -3 and -1 keep the response text; other codes leave lastBadHtml
		// untouched.
		if ((statusCode == -3) || (statusCode == -1)) {
			radio.lastBadHtml = result;
		}
	}
}
