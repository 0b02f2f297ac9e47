package com.mivorio.dev686881.app880142;

import android.widget.Toast;

final class Audio453704$19 implements Runnable {
    final Audio453665 this$0;

    Audio453704$19(Audio453665 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a long toast. No track info dialog is
        // opened.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
