/*
 * Ends a track-info request for one AudioItem using only the item's own text. It removes dialog 3,
 * clears the activity's infoTask and pendingItem, and resets trackInfoScrollY to 0. It then writes
 * the track fields and shows dialog 2 last, so the dialog's content is complete before it opens.
 */
package com.mivorio.dev531981.app502656;

    final class Radio122539ShowTrackInfoRunnable implements Runnable {
        final Radio122539 radio;
        final AudioItem item;

        Radio122539ShowTrackInfoRunnable(Radio122539 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        /**
         * This path makes no track lookup. Only the title and description come from the item, and
         * every other track field is blanked before dialog 2 opens.
         */
        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.infoTask = null; this.radio.pendingItem = null;
            this.radio.trackInfoScrollY = 0;
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }
    }
