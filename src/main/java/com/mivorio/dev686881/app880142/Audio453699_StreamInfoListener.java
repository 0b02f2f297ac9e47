/*
 * Passes stream metadata for one audio item to its owner for display, and on error statuses -3 or
 * -1 stores the response text in the owner's lastBadHtml.
 */
package com.mivorio.dev686881.app880142;

final class Audio453699_StreamInfoListener implements MediaTaskListener {
    final AudioItem item;
    final Audio453699 owner;

    Audio453699_StreamInfoListener(Audio453699 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String responseText, int status) {
        switch (status) {
            case -3:
            case -1:
                this.owner.lastBadHtml = responseText;
            default:
        }
    }
}
