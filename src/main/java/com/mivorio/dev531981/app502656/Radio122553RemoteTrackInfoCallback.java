/*
 * Routes a RemoteInfoTask result for one item to Radio122553. Success calls showTrackInfo with the
 * item fixed at construction, and failures can set lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

/**
 * Download listener that passes stream info for one audio item back to the activity.
 */
final class Radio122553RemoteTrackInfoCallback implements RemoteInfoTask.DownloadListener2 {
	final Radio122553 activity;
	final AudioItem audioItem;

	Radio122553RemoteTrackInfoCallback(Radio122553 radio, AudioItem item) {
		activity = radio;
		audioItem = item;
	}

	@Override
	public final void onResolved(StreamInfo streamInfo) {
		// The stream info is passed on unchanged, null included.
		activity.showTrackInfo(audioItem, streamInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message; every other code is ignored.
		if ((code == -3) || (code == -1))
			activity.lastBadHtml = message;
	}
}
