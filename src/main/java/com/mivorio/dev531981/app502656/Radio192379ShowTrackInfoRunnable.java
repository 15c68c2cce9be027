/*
 * Fallback that shows dialog 2 for an item with no looked-up metadata. Static helpers reset the
 * activity's fields and prepare the dialog. Title and description are then copied from the item
 * and the remaining fields blanked, and the views are updated before the flag is raised and the
 * dialog shown.
 */
package com.mivorio.dev531981.app502656;

final class Radio192379ShowTrackInfoRunnable
  implements Runnable
{
  final Radio192379 activity;
  final AudioItem item;

  Radio192379ShowTrackInfoRunnable(Radio192379 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Radio192379.resetTrackInfoFields(activity);
    // Here the dialog is prepared before the fields are filled; the views are updated afterwards.
    Radio192379.prepareTrackInfoDialog(activity);
    activity.trackInfoTitle = item.title;
    // Only the title and description come from the item, and every other field is blank.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Radio192379.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
