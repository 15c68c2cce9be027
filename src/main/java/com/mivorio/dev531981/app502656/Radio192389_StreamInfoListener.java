/*
 * Relays stream lookup results to the activity: a resolved StreamInfo goes to notifyOfTrackInfo
 * together with the item, and failures only record the URL.
 */
package com.mivorio.dev531981.app502656;

final class Radio192389_StreamInfoListener implements RemoteInfoTask.DownloadListener2
{
	final Radio192389 radio;
	final AudioItem item;

	Radio192389_StreamInfoListener(Radio192389 r, AudioItem i)
	{
		radio = r;
		item = i;
	}

	@Override
	public final void onResolved(StreamInfo info)
	{
		radio.notifyOfTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL in lastBadHtml; any other code is ignored.
		if ((errorCode == -3) || (errorCode == -1)) radio.lastBadHtml = url;
	}
}
