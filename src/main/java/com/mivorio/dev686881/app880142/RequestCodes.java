package com.mivorio.dev686881.app880142;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on every call, so that no PendingIntent is reused.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);
    //----------------------------------------------------------------------------------------------
    static int next() {
        return lastCode.incrementAndGet();
    }
}
