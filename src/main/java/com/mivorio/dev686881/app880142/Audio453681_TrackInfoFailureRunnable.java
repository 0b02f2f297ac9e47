/*
 * Runnable for a failed track info fetch: it removes the owner's getting-track-info dialog and
 * shows a long toast, leaving every trackInfo field unchanged.
 */
package com.mivorio.dev686881.app880142;

import android.widget.Toast;

final class Audio453681_TrackInfoFailureRunnable implements Runnable {
    final Audio453665 owner;
    
    Audio453681_TrackInfoFailureRunnable(final Audio453665 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(Audio453665.DIALOG_CONTEXT_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
