package com.mivorio.dev686881.app880142;

final class Audio453704_TrackInfoListener implements TrackInfoListener {
    final Audio453665 owner;
    final AudioItem item;

    Audio453704_TrackInfoListener(Audio453665 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioTags theInfo) {
        // Every trackInfo field is set before fillTrackInfoViews and showDialog(2), so both read the
        // new values.
        this.owner.removeDialog(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO);
        Audio453665.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null AudioTags still shows the dialog. Artist, album and year are emptied so no values
        // from a previous track remain.
        if (theInfo != null) {
            this.owner.trackInfoArtist = theInfo.artist;
            this.owner.trackInfoAlbum = theInfo.album;
            this.owner.trackInfoYear = theInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio453665.fillTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio453665.showTrackInfoPanel(this.owner);
        this.owner.showDialog(Audio453665.DIALOG_CONTEXT_SHOW_TRACK_INFO);
    }
}
