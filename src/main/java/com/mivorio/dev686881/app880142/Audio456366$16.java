package com.mivorio.dev686881.app880142;

/**
 * Forwards fetched Shoutcast info for one item to the activity. Errors with other codes leave
 * errorMessage unchanged.
 */
final class AudioFileCheckCallback implements ShoutcastInfoFetcher.Listener {
	final Audio456366 activity;
	final AudioItem item;

	AudioFileCheckCallback(final Audio456366 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		Audio456366.updateShoutcastInfo(
				activity, item, info);
	}

	@Override
	public final void onError(String message, int code) {
		// Only error codes -3 and -1 keep the message.
		if (code == -3
				|| code == -1) {
			activity.errorMessage = message;
		}
	}
}
