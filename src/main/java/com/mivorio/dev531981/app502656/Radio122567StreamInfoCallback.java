/*
 * Listener for one item's remote lookup. Success forwards the item and the resolved StreamInfo to
 * the radio's showTrackInfo, while an error may store its string in the radio's lastBadHtml.
 */
package com.mivorio.dev531981.app502656;

final class Radio122567StreamInfoCallback implements RemoteInfoTask.DownloadListener2 {
	final Radio122567 radio;
	final AudioItem item;
    
	Radio122567StreamInfoCallback(Radio122567 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(StreamInfo resolved) {
        radio.showTrackInfo(item, resolved);
	}

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -3 and -1 record the URL in lastBadHtml; any other error code is dropped
        // without feedback.
        if (errorCode == -3 ||
            errorCode == -1) {
            radio.lastBadHtml = streamUrl;
        }
    }
}
