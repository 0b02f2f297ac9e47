package com.mivorio.dev686881.app880142;

final class Audio453699$16 implements MediaTaskListener {
    final AudioItem val$audioItem;
    final Audio453699 this$0;

    Audio453699$16(Audio453699 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$audioItem, info);
    }

    @Override
    public final void onError(String responseText, int status) {
        // Statuses -3 and -1 keep the response text in lastBadHtml. Every other status is ignored,
        // and the fall-through into the empty default has no effect.
        switch (status) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = responseText;
            default:
        }
    }
}
