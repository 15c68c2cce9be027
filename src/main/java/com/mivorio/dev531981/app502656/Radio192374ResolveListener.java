/*
 * Passes a resolved StreamInfo to the Radio192374 together with its AudioItem for display. On
 * error, the returned text is kept in lastBadHtml only when the request type is -3 or -1.
 */
package com.mivorio.dev531981.app502656;

final class Radio192374ResolveListener implements RemoteInfoTask.DownloadListener2 {
	final Radio192374 radio;
	final AudioItem item;
	
	Radio192374ResolveListener(Radio192374 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String result, int requestType) {
		if (requestType == -3 || requestType == -1) {
			radio.lastBadHtml = result;
		}
	}
}
