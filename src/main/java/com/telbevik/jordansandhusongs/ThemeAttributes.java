/*
 * Static helpers over Resources.Theme. The two attribute lookups resolve through the screen's
 * theme. The toolbar colours are read from a copy made by getToolbarTheme.
 */
package com.telbevik.jordansandhusongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values from themes: attributes of a screen's theme, and the text colours of the
 * toolbar's theme.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The resource an attribute of the screen's theme points at, or 0 when it has none. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs=true follows references to the final value. resourceId stays 0 when the
        // attribute holds a plain value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the screen's theme holds, or 0 when it has none. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // data is the packed colour only when the attribute resolves to a colour value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The toolbar's theme: its style resource laid over the screen's theme. */
    static Resources.Theme getToolbarTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the screen's own theme unchanged. force=true lets the toolbar style
        // override attributes the screen already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's secondary text colour, for controls that are off; the fallback without one. */
    static int getInactiveColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        // TypedArrays are pooled, so this one is recycled once its single colour is read.
        values.recycle();
        return color;
    }
}
