package com.mivorio.dev686881.app880142;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the network is up, and what the cache may do. The application Context is kept here
 * by AudioCacheService when it is created.
 */
public final class ConnectionSettings {

    static Context context; // application context, set by AudioCacheService.onCreate

    /**
     * Returns true if a network connection is up.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns true if cached files may be used. The app has no setting that turns this off.
     */
    public static boolean isCachingAllowed() {
        return true;
    }

    /**
     * Returns true if tracks may be downloaded into the cache now: a connection is up.
     */
    public static boolean isDownloadingAllowed() {
        return isConnected();
    }
}
