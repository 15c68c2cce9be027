/*
 * Passes the outcome of a RemoteInfoTask for one item to the owning Radio192418. A resolved
 * StreamInfo goes to showTrackInfo together with the item, and so does the null that follows an
 * error.
 */
package com.mivorio.dev531981.app502656;

final class Radio192418TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
	final Radio192418 radio;
	final AudioItem item;
	Radio192418TrackResolveListener(Radio192418 r, AudioItem i) {
		this.radio = r;
		this.item = i;
	}
	@Override
	public final void onResolved(StreamInfo si) {
		radio.showTrackInfo(item, si);
	}
	@Override
	public final void onError(String bad, int code) {
		// Only codes -3 and -1 keep the offending text in lastBadHtml. Other errors are ignored
		// here.
		if ((code == -3) || (code == -1)) {
			radio.lastBadHtml = bad;
		}
	}
}
