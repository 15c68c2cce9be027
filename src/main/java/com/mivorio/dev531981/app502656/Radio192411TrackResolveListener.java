/*
 * Listener for one item's stream lookup: a result goes to radio.showTrackInfo with item, while an
 * error only updates lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio192411TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
	
	final AudioItem item;
	final Radio192411 radio;

	Radio192411TrackResolveListener(Radio192411 radio192411,
			final AudioItem item) {
		this.radio = radio192411;
		this.item = item;
	}

	@Override
	public final void onResolved(final StreamInfo streamInfo) {
		// item is passed along so the result stays tied to the item this listener was made for.
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String htmlSnippet,
			final int errorCode) {
		// Only codes -3 and -1 keep the HTML snippet; any other code leaves lastBadHtml unchanged.
		if (errorCode == -3
				|| errorCode == -1) {
			radio.lastBadHtml = htmlSnippet;
		}
	}
	
}
