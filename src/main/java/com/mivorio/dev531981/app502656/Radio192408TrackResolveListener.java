/*
 * Listener for resolving one track's stream: a result goes to outer.showTrackInfo with the track
 * it was created for, while an error only updates lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio192408TrackResolveListener implements RemoteInfoTask.DownloadListener2 {
	final Radio192408 outer;
	final AudioItem track;
	
	Radio192408TrackResolveListener(Radio192408 radio, AudioItem track) {
		outer = radio;
		this.track = track;
	}

	@Override
	public final void onResolved(StreamInfo streamInfo) {
		outer.showTrackInfo(track, streamInfo);
	}
	
	@Override
	public final void onError(String error, int errorCode) {
		// only these error codes keep the message
		switch (errorCode) {
		// Only these two codes keep the error text in lastBadHtml. All other codes are ignored.
		case -3:
		// -3 falls through to the same assignment as -1.
		case -1:
			outer.lastBadHtml = error;
		}
	}

}
