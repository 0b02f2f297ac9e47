/*
 * A RecyclerView that releases its adapter whenever it leaves its window, so a detached view keeps
 * neither the adapter nor its item views.
 */
package com.mivorio.dev686881.app880142;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With true, RecyclerView removes and recycles its current item views instead of keeping
        // them for the next adapter.
        swapAdapter(null, true);
    }
}
