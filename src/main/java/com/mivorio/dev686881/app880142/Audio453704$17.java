package com.mivorio.dev686881.app880142;

final class Audio453704$17 implements TrackInfoListener {
    final Audio453665 this$0;
    final AudioItem val$item;

    Audio453704$17(Audio453665 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioTags theInfo) {
        // Every trackInfo field is set before fillTrackInfoViews and showDialog(2), so both read the
        // new values.
        this.this$0.removeDialog(3);
        Audio453665.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null AudioTags still shows the dialog. Artist, album and year are emptied so no values
        // from a previous track remain.
        if (theInfo != null) {
            this.this$0.trackInfoArtist = theInfo.artist;
            this.this$0.trackInfoAlbum = theInfo.album;
            this.this$0.trackInfoYear = theInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio453665.fillTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio453665.showTrackInfoPanel(this.this$0);
        this.this$0.showDialog(2);
    }
}
