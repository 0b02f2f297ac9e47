package com.mivorio.dev686881.app880142;

/**
 * Forwards fetched Shoutcast info for one item to the activity. Errors with other codes leave
 * lastBadHtml unchanged.
 */
final class AudioFileCheckCallback implements MediaTaskListener {
	final Audio453665 activity;
	final AudioItem item;

	AudioFileCheckCallback(final Audio453665 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		activity.showTrackInfo(
				item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only error codes -3 and -1 keep the message.
		if (code == -3
				|| code == -1) {
			activity.lastBadHtml = message;
		}
	}
}
