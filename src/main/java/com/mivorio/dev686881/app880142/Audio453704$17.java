package com.mivorio.dev686881.app880142;

final class Audio453704$17 implements TrackInfoListener {
    final Audio453704 this$0;
    final AudioItem val$item;

    Audio453704$17(Audio453704 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo theInfo) {
        // Every trackInfo field is set before sendInfoToRemote and showDialog(2), so both read the
        // new values.
        this.this$0.removeDialog(3);
        this.this$0.forgetCurrentContext();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still shows the dialog. Artist, album and year are emptied so no values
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
        this.this$0.sendInfoToRemote();
        this.this$0.showingTrackInfo = true;
        this.this$0.rememberCurrentContext();
        this.this$0.showDialog(2);
    }
}
