package com.mivorio.dev686881.app880142;

/**
 * Fills the activity's info fields from the received track info, then shows dialog 2 in place of
 * dialog 3.
 */
final class AudioTrackInfoListener implements TrackInfoListener {
	final Audio456366 activity;
	final AudioItem item;

	AudioTrackInfoListener(final Audio456366 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio456366.clearTrackInfo(activity);
		activity.infoTitle = this.item.title;
		// A null result leaves artist, album and year as "" rather than null.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = this.item.description;
		Audio456366.updateTrackFields(activity);
		// Flag and fields are set before showDialog so the dialog is built from this item's data.
		activity.showingTrackInfo = true;
		Audio456366.prepareDialog(activity);
		activity.showDialog(2);
	}
}
