package com.mivorio.dev686881.app880142;

final class Audio453681$17 implements TrackInfoListener {
    final /* synthetic */ Audio453665 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio453681$17(final Audio453665 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final AudioTags trackInfo) {
        // Dialog 3 is removed first, and every info field is then reset, so nothing from an
        // earlier item survives.
        this.this$0.removeDialog(3);
        Audio453665.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio453665.fillTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio453665.showTrackInfoPanel(this.this$0);
        this.this$0.showDialog(2);
    }
}
