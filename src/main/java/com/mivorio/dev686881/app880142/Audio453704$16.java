package com.mivorio.dev686881.app880142;

/**
 * Receives the result of a MediaTask for val$item on behalf of Audio453704.
 */
final class Audio453704$16 implements MediaTask.Listener {
    final Audio453704 this$0;
    final AudioItem val$item;

    Audio453704$16(Audio453704 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onPlaylistReady(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onFailure(String from, int code) {
        // For codes -3 and -1 the received text is kept in lastBadHtml. Other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = from;
            default:
        }
    }
}
