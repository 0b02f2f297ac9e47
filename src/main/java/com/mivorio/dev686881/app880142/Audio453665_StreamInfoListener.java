/*
 * Passes a MediaTask's Shoutcast result for one AudioItem to Audio453665.showTrackInfo, and on
 * failure may keep the html the error reports in the owner.
 */
package com.mivorio.dev686881.app880142;

/**
 * Routes stream info for item back to owner.
 */
final class Audio453665_StreamInfoListener implements MediaTaskListener {
    final Audio453665 owner;
    final AudioItem item;
    
    Audio453665_StreamInfoListener(final Audio453665 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 store it; any other code leaves lastBadHtml as it was.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
