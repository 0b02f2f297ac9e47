/*
 * Runnable that swaps the progress dialog for the track-info dialog for one item, taking title and
 * description from the item and blanking artist, album, year and Shoutcast.
 */
package com.mivorio.dev686881.app880142;

final class AudioDialogRefresher implements Runnable {
	final Audio453665 activity;
	final AudioItem item;

	AudioDialogRefresher(final Audio453665 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO);
		Audio453665.clearTrackInfo(activity);
		Audio453665.showTrackInfoPanel(activity);
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		// The fields must be set before this call copies them into the views.
		Audio453665.fillTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio453665.DIALOG_CONTEXT_SHOW_TRACK_INFO);
	}
}
