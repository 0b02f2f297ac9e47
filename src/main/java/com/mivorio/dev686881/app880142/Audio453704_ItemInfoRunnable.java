/*
 * Runnable that closes the getting-track-info dialog and opens the track info dialog for one item
 * from its title and description alone, with artist, album, year and Shoutcast text set to empty
 * strings.
 */
package com.mivorio.dev686881.app880142;

final class Audio453704_ItemInfoRunnable implements Runnable {
    final Audio453665 owner;
    final AudioItem item;

    Audio453704_ItemInfoRunnable(Audio453665 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO);
        Audio453665.clearTrackInfo(this.owner);
        Audio453665.showTrackInfoPanel(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views are filled only after every field is assigned, so they show this item's values
        // and not those of an earlier one.
        Audio453665.fillTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(Audio453665.DIALOG_CONTEXT_SHOW_TRACK_INFO);
    }
}
