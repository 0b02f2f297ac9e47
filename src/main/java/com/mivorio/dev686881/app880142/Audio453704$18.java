package com.mivorio.dev686881.app880142;

final class Audio453704$18 implements Runnable {
    final Audio453665 this$0;
    final AudioItem val$item;

    Audio453704$18(Audio453665 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio453665.clearTrackInfo(this.this$0);
        Audio453665.showTrackInfoPanel(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio453665.fillTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;

        this.this$0.showDialog(2);
    }
}
