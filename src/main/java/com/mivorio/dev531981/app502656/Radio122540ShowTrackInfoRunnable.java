package com.mivorio.dev531981.app502656;

    final class Radio122540ShowTrackInfoRunnable implements Runnable {
        final Radio122540 this$0;
        final AudioItem var$item;

        Radio122540ShowTrackInfoRunnable(Radio122540 radio, AudioItem audioItem) {
            this.this$0 = radio;
            this.var$item = audioItem;
        }

        /**
         * This path makes no track lookup. Only the title and description come from the item, and
         * every other track field is blanked before dialog 2 opens.
         */
        @Override
        public final void run() {
            this.this$0.removeDialog(3);
            this.this$0.infoTask = null; this.this$0.pendingItem = null;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.trackInfoTitle = this.var$item.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.var$item.description;
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
        }
    }
