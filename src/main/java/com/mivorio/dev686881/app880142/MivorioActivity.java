package com.mivorio.dev686881.app880142;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the layout through the screen's setContentView() hook
 * and sets up the toolbar (the theme's action bar) from the screen's hooks.
 */
public class MivorioActivity extends AppCompatActivity {
    /**
     * The delay after which onDelayedAdLoad runs, so that the screen shows before an ad loads.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 2000;
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    //----------------------------------------------------------------------------------------------
    /**
     * Tells whether a theme family, such as "material", is available on this device.
     */
    static class ThemeChecker {
        boolean isReachable(Context aContext, String aThemeName) {
            if (null == aThemeName || aThemeName.length() == 0) {
                return false;
            }
            String style = "Theme." + Character.toUpperCase(aThemeName.charAt(0))
                    + aThemeName.substring(1);
            return 0 != aContext.getResources().getIdentifier(style, "style", "android");
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle aState) {
        super.onCreate(aState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || null != getParentClass());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostCreate(Bundle aState) {
        super.onPostCreate(aState);
        // The toolbar has no image to take a palette from: its swatch is the theme's colour. It is
        // ready once the screen's onCreate has built the views it colours.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Sets the screen's layout; called by onCreate before anything is looked up.
     */
    protected void setContentView() {
    }
    //----------------------------------------------------------------------------------------------
    protected void setToolbarTitle(int aTitleRes) {
        setTitle(aTitleRes);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Inflates nothing itself; the screen has inflated its own menu into aMenu. The app has no
     * standard items to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater aInflater, Menu aMenu,
                                          boolean aAddStandardItems) {
        return super.onCreateOptionsMenu(aMenu);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        if (aItem.getItemId() == android.R.id.home) {
            // Up goes to the first parent screen that exists.
            Class<?> parent = getParentClass();
            if (null != parent) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(aItem);
    }
    //----------------------------------------------------------------------------------------------
    private Class<?> getParentClass() {
        if (isParentReachable()) {
            String[] names = getParentClassNamesArray();
            if (null != names) {
                for (String name : names) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // Try the next parent
                    }
                }
            }
        }
        return null;
    }
    //----------------------------------------------------------------------------------------------
    // Hooks the screens override
    //----------------------------------------------------------------------------------------------
    protected boolean isToolbarEnabled() {
        return true;
    }
    //----------------------------------------------------------------------------------------------
    protected boolean isDetailActivity() {
        return false;
    }
    //----------------------------------------------------------------------------------------------
    protected boolean isParentReachable() {
        return false;
    }
    //----------------------------------------------------------------------------------------------
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
    //----------------------------------------------------------------------------------------------
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Called once the toolbar's colours are known; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int aBgColor, int aFgColor) {
    }
    //----------------------------------------------------------------------------------------------
    public void onDelayedAdLoad() {
    }
    //----------------------------------------------------------------------------------------------
    protected String getActivityTypeForAnalytics() {
        return null;
    }
    //----------------------------------------------------------------------------------------------
    protected String getActivityTitleForAnalytics() {
        return null;
    }
}
