/*
 * Ends a failed track-info lookup on an Audio453665: closes the getting-track-info dialog and
 * shows a long toast saying the info could not be got.
 */
package com.mivorio.dev686881.app880142;

import android.widget.Toast;

final class Audio453704_TrackInfoFailureRunnable implements Runnable {
    final Audio453665 owner;

    Audio453704_TrackInfoFailureRunnable(Audio453665 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
