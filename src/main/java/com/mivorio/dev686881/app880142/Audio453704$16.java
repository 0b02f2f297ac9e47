package com.mivorio.dev686881.app880142;

/**
 * Receives the result of a MediaTask for val$item on behalf of Audio453704.
 */
final class Audio453704$16 implements MediaTaskListener {
    final Audio453665 this$0;
    final AudioItem val$item;

    Audio453704$16(Audio453665 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String from, int code) {
        // For codes -3 and -1 the received text is kept in lastBadHtml. Other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = from;
            default:
        }
    }
}
