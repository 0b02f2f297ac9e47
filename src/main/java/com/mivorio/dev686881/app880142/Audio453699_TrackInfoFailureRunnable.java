/*
 * Runs when track info for Audio453699 can't be fetched; it changes no trackInfo field or
 * showingTrackInfo and opens no info dialog.
 */
package com.mivorio.dev686881.app880142;

import android.widget.Toast;

final class Audio453699_TrackInfoFailureRunnable implements Runnable {
    final Audio453699 owner;

    Audio453699_TrackInfoFailureRunnable(Audio453699 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dismiss dialog 3 and show a long toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
