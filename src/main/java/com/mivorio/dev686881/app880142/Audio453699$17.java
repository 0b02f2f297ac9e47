package com.mivorio.dev686881.app880142;

final class Audio453699$17 implements TrackInfoListener {
    final AudioItem val$audioItem;
    final Audio453699 this$0;

    Audio453699$17(Audio453699 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioTags trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio453699.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Without track info, the fields are set to empty strings so the dialog never shows
        // artist, album or year left over from a previous item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, even when track info was found.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio453699.fillTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio453699.showTrackInfoPanel(this.this$0);
        this.this$0.showDialog(2);
    }
}
