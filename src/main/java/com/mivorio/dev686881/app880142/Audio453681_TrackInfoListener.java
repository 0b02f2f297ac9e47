/*
 * Receives the AudioTags read for one item and shows them in the owner's track info dialog. Title
 * and description always come from the item; artist, album and year come from the tags, or are
 * empty strings when the tags are null.
 */
package com.mivorio.dev686881.app880142;

final class Audio453681_TrackInfoListener implements TrackInfoListener {
    final Audio453665 owner;
    final AudioItem item;
    
    Audio453681_TrackInfoListener(final Audio453665 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final AudioTags trackInfo) {
        // Dialog 3 is removed first, and every info field is then reset, so nothing from an
        // earlier item survives.
        this.owner.removeDialog(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO);
        Audio453665.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio453665.fillTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        // Here the panel is shown only after the views are filled and showingTrackInfo is set, the
        // reverse of the order in Audio453681_ItemInfoRunnable.
        Audio453665.showTrackInfoPanel(this.owner);
        this.owner.showDialog(Audio453665.DIALOG_CONTEXT_SHOW_TRACK_INFO);
    }
}
