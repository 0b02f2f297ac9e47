/*
 * Runnable that dismisses the progress dialog and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev686881.app880142;

import android.widget.Toast;

final class AudioTrackInfoErrorToast implements Runnable {
	final Audio453665 activity;

	AudioTrackInfoErrorToast(final Audio453665 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
