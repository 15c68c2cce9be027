/*
 * Resolve listener for Radio122564. On success, the stored item and the StreamInfo go to
 * activity.showTrackInfo. On failure nothing is shown.
 */
package com.mivorio.dev531981.app502656;

final class Radio122564TrackResolveListener
implements RemoteInfoTask.DownloadListener2 {

	final Radio122564 activity;
	final AudioItem item;
	
Radio122564TrackResolveListener(Radio122564 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void onResolved(StreamInfo streamInfo) {
	this.activity.showTrackInfo(this.item, streamInfo);
}

@Override
public final void onError(String html, int errorCode) {
	// Only error codes -1 and -3 keep the returned HTML on the activity; other codes are ignored.
	if(errorCode == -3 || errorCode == -1) {
		// Replaces any HTML kept from an earlier error, so only the latest matching error remains.
		this.activity.lastBadHtml = html;
	}

}
}
