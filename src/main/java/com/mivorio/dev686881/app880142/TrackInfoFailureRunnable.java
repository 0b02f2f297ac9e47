/*
 * Closes the "getting track info" dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev686881.app880142;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
		final Audio453665 owner;

		TrackInfoFailureRunnable(Audio453665 owner)
		{
			this.owner = owner;
		}

		public void run()
		{
			this.owner.removeDialog(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
