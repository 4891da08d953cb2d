/*
 * Two lookups: the primary colour through ThemeAttributes, and the application label from the
 * package manager.
 */
package com.telbevik.jordansandhusongs;

import android.content.Context;

/**
 * The colour of a screen's theme, and the label that share texts fall back to.
 */
final class ThemeColors {

    private ThemeColors() {
    }

    /** The theme's primary colour, the one the toolbar has. */
    static int getThemeColor(Context context) {
        // Gives 0 when the theme defines no colorPrimary.
        return ThemeAttributes.resolveColor(context, R.attr.colorPrimary);
    }

    /** The app's label, whatever the screen's colour. */
    static String getLabel(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
