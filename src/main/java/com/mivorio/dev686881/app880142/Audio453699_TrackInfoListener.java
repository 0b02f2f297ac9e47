/*
 * Shows the tags read for one AudioItem on an Audio453699: title and description come from the
 * item, artist, album and year from the tags, and the views are filled before the panel and dialog
 * 2 appear.
 */
package com.mivorio.dev686881.app880142;

final class Audio453699_TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio453699 owner;

    Audio453699_TrackInfoListener(Audio453699 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioTags trackInfo) {
        this.owner.removeDialog(3);
        Audio453699.clearTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank so no older
        // values remain.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio453699.fillTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio453699.showTrackInfoPanel(this.owner);
        this.owner.showDialog(2);
    }
}
