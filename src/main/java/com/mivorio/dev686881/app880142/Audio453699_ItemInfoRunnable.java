/*
 * Shows an AudioItem's own title and description as track info on an Audio453699, without reading
 * any tags: the other fields are blanked, the views are filled, and dialog 2 replaces dialog 3.
 */
package com.mivorio.dev686881.app880142;

final class Audio453699_ItemInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio453699 owner;

    Audio453699_ItemInfoRunnable(Audio453699 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Here both helper calls run before the fields are assigned.
        Audio453699.clearTrackInfo(this.owner);
        Audio453699.showTrackInfoPanel(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast text are emptied so nothing from a previously shown
        // track remains.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio453699.fillTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
