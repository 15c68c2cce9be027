/*
 * Ties a RemoteInfoTask result to one AudioItem. onResolved forwards the item with the StreamInfo
 * to Radio192402.showTrackInfo. onError writes lastFailedUrl, not lastBadHtml as the other
 * listeners do.
 */
package com.mivorio.dev531981.app502656;

final class Radio192402TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
	final Radio192402 radio;
	final AudioItem item;

	Radio192402TrackResolveListener(Radio192402 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onResolved(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
    public final void onError(final String source, final int exceptionCode) {
		// Only these two codes record the source as the last failed URL. Other errors are ignored
		// here.
		if (exceptionCode == -3
				|| exceptionCode == -1) {
			radio.lastFailedUrl = source;
		}
	}
}
