/*
 * Pairs one AudioItem with a RemoteInfoTask request for Radio192406. onResolved passes the item
 * and the StreamInfo to showTrackInfo, and onError may store its text in lastBadHtml. Both fields
 * are private and fixed at construction.
 */
package com.mivorio.dev531981.app502656;

final class Radio192406ResolveListener implements RemoteInfoTask.DownloadListener2
{
	final private Radio192406 owner;
	final private AudioItem item;

	Radio192406ResolveListener(final Radio192406 theOwner, final AudioItem theItem)
	{
		owner = theOwner;
		item = theItem;
	}

	@Override
	public final void onResolved(StreamInfo streamInfo)
	{
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String trackInfoUrl, int numStrategies)
	{
		// Only these two values store the URL. Any other count leaves owner.lastBadHtml
		// unchanged.
		if (numStrategies == -3 ||
			numStrategies == -1)
		owner.lastBadHtml = trackInfoUrl;
	}
}
