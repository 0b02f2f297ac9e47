package com.mivorio.dev686881.app880142;

import android.os.AsyncTask;

/**
 * The track-info lookup a screen keeps in its trackInfoTask field and cancels with cancel(true)
 * when the progress dialog is cancelled or the screen goes away. The lookup runs in the
 * background; its result or its error reaches the Callback on the main thread, and a cancelled
 * lookup reaches neither.
 */
abstract class TrackInfoTask<P, T> extends AsyncTask<P, Void, T> {
    /**
     * The screens name it StreamInfoTask.Callback and AudioInfoTask.Callback (the subclasses
     * inherit it).
     */
    interface Callback<T> {
        void onComplete(T aResult);
        void onError(Throwable aError);
    }
    //----------------------------------------------------------------------------------------------
    private final Callback<T> callback;
    private Throwable error;
    //----------------------------------------------------------------------------------------------
    TrackInfoTask(Callback<T> aCallback) {
        callback = aCallback;
    }
    //----------------------------------------------------------------------------------------------
    /** Looks the info up for the first parameter; runs in the background. */
    abstract T getInfo(P aParam) throws Exception;
    //----------------------------------------------------------------------------------------------
    @Override
    protected final T doInBackground(P... aParams) {
        T ret = null;
        try {
            ret = getInfo(aParams[0]);
        } catch (Exception ex) {
            error = ex;
        }
        return ret;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected final void onPostExecute(T aResult) {
        if (null != error) {
            callback.onError(error);
        } else {
            callback.onComplete(aResult);
        }
    }
}
