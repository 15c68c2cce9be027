/*
 * A Runnable that removes dialog 3 and sets the activity's track-info fields to this item's title
 * and description, with the other fields blank, before showing dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio122561ShowInfoTask
	implements Runnable
{

	Radio122561ShowInfoTask(Radio122561 radio122561, AudioItem audioitem)
	{
		owner = radio122561;
		track = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio122561 owner;
	final AudioItem track;
}
