/*
 * Hands one AudioItem's Shoutcast info from a MediaTask to Audio453665.showTrackInfo; an error may
 * leave its html in the owner's lastBadHtml.
 */
package com.mivorio.dev686881.app880142;

/**
 * Receives the result of a MediaTask for item on behalf of Audio453704.
 */
final class Audio453704_StreamInfoListener implements MediaTaskListener {
    final Audio453665 owner;
    final AudioItem item;

    Audio453704_StreamInfoListener(Audio453665 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String from, int code) {
        // Cases -3 and -1 store the html and fall through to the empty default; other codes change
        // nothing.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = from;
            default:
        }
    }
}
