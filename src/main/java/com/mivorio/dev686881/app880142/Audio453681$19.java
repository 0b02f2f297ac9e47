package com.mivorio.dev686881.app880142;

import android.widget.Toast;

final class Audio453681$19 implements Runnable {
    final /* synthetic */ Audio453665 this$0;
    
    Audio453681$19(final Audio453665 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
