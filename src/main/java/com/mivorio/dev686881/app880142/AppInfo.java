package com.mivorio.dev686881.app880142;

import android.content.Context;

/**
 * The app's name for share texts.
 */
public class AppInfo {
    //----------------------------------------------------------------------------------------------
    /**
     * The resource of the app's title. Audio453665 keeps it in its appTitleRes field and hands it
     * back to getTitle.
     */
    static int getAppNameRes(Context aContext) {
        return aContext.getApplicationInfo().labelRes;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The app's title from the resource getAppNameRes gave, or the app's label without one.
     */
    static String getTitle(Context aContext, int aTitleRes) {
        if (0 != aTitleRes) {
            return aContext.getString(aTitleRes);
        }
        return aContext.getApplicationInfo().loadLabel(aContext.getPackageManager()).toString();
    }
}
