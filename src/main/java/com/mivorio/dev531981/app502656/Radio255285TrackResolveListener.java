/*
 * Passes the outcome of a RemoteInfoTask for one item to the owning Radio255285.
 */
package com.mivorio.dev531981.app502656;

final class Radio255285TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
	final Radio255285 owner;
	final AudioItem item;

	Radio255285TrackResolveListener(Radio255285 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onResolved(StreamInfo streamInfo) {
		// streamInfo is null when the lookup failed; onError has then already run.
		this.owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html. Other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
			this.owner.lastBadHtml = html;
	}
}
