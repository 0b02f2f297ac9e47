package com.mivorio.dev686881.app880142;

/**
 * Shows dialog 2 for the item with only title and description; the tag fields stay "".
 */
final class AudioDialogRefresher implements Runnable {
	final Audio456366 activity;
	final AudioItem item;

	AudioDialogRefresher(final Audio456366 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not remain alongside dialog 2.
		activity.removeDialog(3);
		Audio456366.clearTrackInfo(activity);
		Audio456366.prepareDialog(activity);
		activity.infoTitle = this.item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = this.item.description;
		Audio456366.updateTrackFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
