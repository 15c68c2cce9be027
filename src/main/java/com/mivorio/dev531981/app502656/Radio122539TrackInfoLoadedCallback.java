/*
 * Turns the result of a track lookup for one AudioItem into dialog 2 on the activity. Dialog 3 is
 * removed and infoTask and pendingItem are cleared first. Then every track field is rewritten:
 * title and description come from the item, and artist, album and year from the TrackInfo. The
 * scroll offset is reset to 0 just before showDialog(2).
 */
package com.mivorio.dev531981.app502656;

    final class Radio122539TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio122539 radio;
        final AudioItem item;

        Radio122539TrackInfoLoadedCallback(Radio122539 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.radio.removeDialog(3);
            // Both are cleared together, so no lookup still looks pending once the result is in.
            this.radio.infoTask = null; this.radio.pendingItem = null;
            this.radio.trackInfoTitle = this.item.title;
            // A null result still opens the dialog. Artist, album and year become empty strings,
            // so values from an earlier lookup never show.
            if (trackInfo != null) {
                this.radio.trackInfoArtist = trackInfo.artist;
                this.radio.trackInfoAlbum = trackInfo.album;
                this.radio.trackInfoYear = trackInfo.year;
            } else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            // The Shoutcast field is always cleared on this path.
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.showingTrackInfo = true;
            this.radio.trackInfoScrollY = 0;
            this.radio.showDialog(2);
        }
    }
