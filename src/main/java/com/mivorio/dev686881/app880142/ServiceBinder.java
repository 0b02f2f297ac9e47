package com.mivorio.dev686881.app880142;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It holds its service
 * weakly, so that a client keeping the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;
    //----------------------------------------------------------------------------------------------
    ServiceBinder(T aService) {
        reference = new WeakReference<T>(aService);
    }
}
