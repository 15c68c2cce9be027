/*
 * Callback for a track info lookup: a resolved StreamInfo is shown on the activity for the stored
 * item, and on error statuses -3 and -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class TrackStreamListener implements RemoteInfoTask.DownloadListener2 {
	TrackStreamListener(Radio192396 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onResolved(StreamInfo results) {
		this.activity.showTrackInfo(item, results);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3
				|| status == -1
				) {
			this.activity.lastBadHtml = html;
		}
	}

	final Radio192396 activity;
	final AudioItem item;
}
