package com.mivorio.dev686881.app880142;

final class Audio453681$18 implements Runnable {
    final /* synthetic */ Audio453665 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio453681$18(final Audio453665 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio453665.clearTrackInfo(this.this$0);
        // Here the panel is shown before the fields are filled.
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
