package com.mivorio.dev531981.app502656;

final class ResolveListener implements StreamInfoLoader.DownloadListener2
{
	final private Radio192406 owner;
	final private AudioItem item;

	ResolveListener(final Radio192406 theOwner, final AudioItem theItem)
	{
		owner = theOwner;
		item = theItem;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo)
	{
		owner.handleStreamInfo(item, streamInfo);
	}

	@Override
	public final void onStatus(String trackInfoUrl, int numStrategies)
	{
		// Only these two values store the URL. Any other count leaves owner.trackInfoUrl
		// unchanged.
		if (numStrategies == -3 ||
			numStrategies == -1)
		owner.trackInfoUrl = trackInfoUrl;
	}
}
