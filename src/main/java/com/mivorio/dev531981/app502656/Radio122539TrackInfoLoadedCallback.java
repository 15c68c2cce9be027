package com.mivorio.dev531981.app502656;

    final class Radio122539TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio122539 this$0;
        final AudioItem var$item;

        Radio122539TrackInfoLoadedCallback(Radio122539 radio, AudioItem audioItem) {
            this.this$0 = radio;
            this.var$item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.this$0.removeDialog(3);
            this.this$0.infoTask = null; this.this$0.pendingItem = null;
            this.this$0.trackInfoTitle = this.var$item.title;
            // A null result still opens the dialog. Artist, album and year become empty strings,
            // so values from an earlier lookup never show.
            if (trackInfo != null) {
                this.this$0.trackInfoArtist = trackInfo.artist;
                this.this$0.trackInfoAlbum = trackInfo.album;
                this.this$0.trackInfoYear = trackInfo.year;
            } else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
            // The Shoutcast field is always cleared on this path.
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.var$item.description;
            this.this$0.showingTrackInfo = true;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showDialog(2);
        }
    }
