package com.mivorio.dev686881.app880142;

/**
 * Routes stream info for val$item back to this$0.
 */
final class Audio453681$16 implements MediaTaskListener {
    final /* synthetic */ Audio453665 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio453681$16(final Audio453665 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String lastHtml, final int code) {
        // Only codes -3 and -1 record the text; any other code leaves lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = lastHtml;
        }
    }
}
