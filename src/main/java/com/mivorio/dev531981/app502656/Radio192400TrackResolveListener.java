/*
 * Binds one AudioItem to a RemoteInfoTask result. onResolved hands the item and its StreamInfo to
 * Radio192400.showTrackInfo, while onError only records text in the shared lastBadHtml field.
 */
package com.mivorio.dev531981.app502656;

/**
 * Download listener that shows stream info for one item on success.
 */
final class Radio192400TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
	final Radio192400 radio;
	final AudioItem item;

	Radio192400TrackResolveListener(final Radio192400 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResolved(final StreamInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public void onError(String message, int code) {
		// Only codes -3 and -1 keep the message; other errors are ignored.
		if (code == -3 || code == -1) {
			radio.lastBadHtml = message;
		}
	}

}
