package com.mivorio.dev531981.app502656;

/**
 * Download listener that passes stream info for one audio item back to the activity.
 */
final class Radio122553$15 implements StreamInfoDownloader.DownloadListener2 {
	final Radio122553 activity;
	final AudioItem audioItem;

	Radio122553$15(Radio122553 radio, AudioItem item) {
		activity = radio;
		audioItem = item;
	}

	@Override
	public final void onStreamInfoDownloaded(StreamInfo streamInfo) {
		Radio122553.access$3100(activity, audioItem, streamInfo);
	}

	@Override
	public final void onDownloadStatus(String message, int code) {
		// Only codes -3 and -1 store the message; every other code is ignored.
		if ((code == -3) || (code == -1))
			activity.downloadStatusMessage = message;
	}
}
