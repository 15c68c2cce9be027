package com.mivorio.dev531981.app502656;

import com.mivorio.dev531981.app502656.RemoteInfoTask.DownloadListener2;

// Shows the info of a resolved track; for error codes -1 and -3 keeps the returned text.
final class Radio122561ResolveListener implements DownloadListener2
{
	final Radio122561 owner;
	final AudioItem track;

	Radio122561ResolveListener(Radio122561 owner1, AudioItem audioitem)
	{
		owner = owner1;
		track = audioitem;
	}

	@Override
	public final void onResolved(StreamInfo resolvedtrack)
	{
		owner.showTrackInfo(track, resolvedtrack);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Any other error code is dropped without any feedback to the user.
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
			return;
		}
	}
}
