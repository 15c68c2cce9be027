/*
 * Runnable that opens dialog 2 on Radio192406 for one AudioItem with no fetched data. Title and
 * description come from the item, every other field is blank, and showingTrackInfo is set before
 * the dialog is shown.
 */
package com.mivorio.dev531981.app502656;

final class Radio192406ShowTrackInfoRunnable implements Runnable
{
	final Radio192406 owner;
	final AudioItem item;

	Radio192406ShowTrackInfoRunnable(final Radio192406 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
