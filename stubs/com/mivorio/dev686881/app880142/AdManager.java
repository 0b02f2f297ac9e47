package com.mivorio.dev686881.app880142;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be had here: it loads no ad and leaves the ad layout
 * hidden.
 */
public class AdManager {
    static void loadInto(Activity aActivity, LinearLayout aAdLayout) {
        if (null != aAdLayout) {
            aAdLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
