/*
 * Receives tag data for one item, closes the progress dialog and shows the track-info dialog,
 * taking artist, album and year from the tags.
 */
package com.mivorio.dev686881.app880142;

final class AudioTrackInfoListener implements TrackInfoListener {
	final Audio453665 activity;
	final AudioItem item;

	AudioTrackInfoListener(final Audio453665 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioTags trackInfo) {
		activity.removeDialog(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO);
		Audio453665.clearTrackInfo(activity);
		activity.trackInfoTitle = this.item.title;
		// A null result blanks those three fields instead of failing.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast info never comes from tags, so it is always cleared here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Audio453665.fillTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio453665.showTrackInfoPanel(activity);
		activity.showDialog(Audio453665.DIALOG_CONTEXT_SHOW_TRACK_INFO);
	}
}
