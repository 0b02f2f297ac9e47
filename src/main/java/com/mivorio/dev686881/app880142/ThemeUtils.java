package com.mivorio.dev686881.app880142;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the theme for the music controls.
 */
public class ThemeUtils {
    //----------------------------------------------------------------------------------------------
    /**
     * The colour an attribute of the context's theme holds, 0 when it holds none.
     */
    static int resolveColor(Context aContext, int aAttr) {
        TypedValue value = new TypedValue();
        if (aContext.getTheme().resolveAttribute(aAttr, value, true)) {
            return value.data;
        }
        return 0;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The resource an attribute of the context's theme refers to, 0 when it refers to none.
     */
    static int resolveResource(Context aContext, int aAttr) {
        TypedValue value = new TypedValue();
        if (aContext.getTheme().resolveAttribute(aAttr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The background colour (colorPrimary) of the context's theme with the style aThemeRes laid
     * over it.
     */
    static int styleFor(Context aContext, int aThemeRes) {
        Resources.Theme theme = aContext.getResources().newTheme();
        theme.setTo(aContext.getTheme());
        theme.applyStyle(aThemeRes, true);
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(R.attr.colorPrimary, value, true)) {
            return value.data;
        }
        return Color.BLACK;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The foreground colour that reads on a background of colour aTheme: white on dark, black on
     * light.
     */
    static int contrastColor(int aTheme) {
        double luminance = (0.299 * Color.red(aTheme) + 0.587 * Color.green(aTheme)
                + 0.114 * Color.blue(aTheme)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The secondary colour: aColor half blended into the background aTheme.
     */
    static int blendColor(int aTheme, int aColor) {
        return Color.rgb((Color.red(aTheme) + Color.red(aColor)) / 2,
                (Color.green(aTheme) + Color.green(aColor)) / 2,
                (Color.blue(aTheme) + Color.blue(aColor)) / 2);
    }
}
