/*
 * Callback for the track-info lookup of one AudioItem on a Radio192397 activity. It closes dialog
 * 3, hides the progress and fills the trackInfo fields from the item and the result. It then
 * updates the text views and opens dialog 2.
 */
package com.mivorio.dev531981.app502656;

final class Radio192397TrackInfoLoadListener implements TrackInfoCallback {
	
	final Radio192397 radio;
	final AudioItem item;
	
	Radio192397TrackInfoLoadListener(Radio192397 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo detail)
	{
		// Even with null detail the info dialog is still shown, with artist, album and year
		// blanked. Title and description always come from the item.
		radio.removeDialog(3);		
		radio.hideTrackInfoProgress();
    	radio.trackInfoTitle = item.title;
        if(detail != null)
        {
        	radio.trackInfoArtist = detail.artist;
        	radio.trackInfoAlbum = detail.album;
        	radio.trackInfoYear = detail.year;
        } else
        {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        // The stream text is cleared on every call.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are filled before this call, so the views show the new values.
        radio.updateTrackInfoTextViews();
        // Set before prepareTrackInfoDialog and showDialog(2), so both run with the flag already
        // true.
        radio.trackInfoShowing = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
	}
}
