/*
 * Holds the Radio192407 activity and one AudioItem so a RemoteInfoTask callback can act on them. A
 * resolved StreamInfo is shown with the stored item through showTrackInfo, and codes -3 and -1
 * overwrite lastBadHtml with the error text.
 */
package com.mivorio.dev531981.app502656;

/**
 * Passes RemoteInfoTask results back to radio_ for the AudioItem given at construction. Other
 * status codes are ignored.
 */
final class Radio192407ResolveListener implements RemoteInfoTask.DownloadListener2
{
	final Radio192407 radio_;
	final AudioItem audioItem_;

	Radio192407ResolveListener(Radio192407 radio, AudioItem audioItem)
	{
		radio_ = radio;
		audioItem_ = audioItem;
	}

	@Override
	public final void onResolved(StreamInfo streamInfo)
	{
		radio_.showTrackInfo(audioItem_, streamInfo);
	}

	@Override
	public final void onError(String html, int resId)
	{
		if ((resId == -3) || (resId == -1))
		{
			// keep the response text for these result codes
			radio_.lastBadHtml = html;
		}
	}
}
