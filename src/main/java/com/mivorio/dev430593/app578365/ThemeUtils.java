package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes for the toolbar tint.
 */
final class ThemeUtils {

    /**
     * Returns the resource id the theme attribute points to, or 0 if the theme lacks it.
     */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Also 0 when the attribute holds a plain value rather than a reference to a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Returns the primary text colour of the given toolbar style applied over the context's theme.
     */
    static int getToolbarTextColor(Context context, int styleRes) {
        // The style is applied over the context's theme, so attributes the style lacks come from
        // that theme.
        TypedArray a = new ContextThemeWrapper(context, styleRes)
                .obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Black when neither the style nor the theme gives textColorPrimary.
        int color = a.getColor(0, Color.BLACK);
        // Must be recycled once the colour is read.
        a.recycle();
        return color;
    }
}
