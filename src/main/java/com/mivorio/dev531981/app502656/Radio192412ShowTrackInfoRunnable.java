/*
 * Runnable that resets and prepares dialog 2 through the static Radio192412 helpers, fills outer's
 * fields from item alone and shows the dialog.
 */
package com.mivorio.dev531981.app502656;

final class Radio192412ShowTrackInfoRunnable
        implements Runnable
{
    /**
     * Host whose track info fields and dialogs every call here uses.
     */
    final Radio192412 outer;
    final AudioItem item;

    Radio192412ShowTrackInfoRunnable(Radio192412 radio192412, AudioItem audioItem)
    {
        outer = radio192412;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows the same dialog 2 with only title and description; all other fields
        // are blank.
        outer.removeDialog(3);
        Radio192412.resetTrackInfo(outer);
        Radio192412.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio192412.refreshTrackInfoViews(outer);
        // Set after the views are refreshed, just before showDialog(2).
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
