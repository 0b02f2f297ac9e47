package com.mivorio.dev686881.app880142;

final class Audio453699$18 implements Runnable {
    final AudioItem val$audioItem;
    final Audio453699 this$0;

    Audio453699$18(Audio453699 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This shows the same dialog as the track info listener, but with only the item's title
        // and description and every other field empty.
        this.this$0.removeDialog(3);
        // Here both helper calls run before the fields are assigned.
        Audio453699.clearTrackInfo(this.this$0);
        Audio453699.showTrackInfoPanel(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio453699.fillTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
