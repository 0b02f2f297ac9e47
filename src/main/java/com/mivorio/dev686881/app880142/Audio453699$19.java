package com.mivorio.dev686881.app880142;

import android.widget.Toast;

final class Audio453699$19 implements Runnable {
    final Audio453699 this$0;

    Audio453699$19(Audio453699 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dismiss dialog 3 and show a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
