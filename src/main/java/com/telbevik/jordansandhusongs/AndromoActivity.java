/*
 * Sets up every screen in a fixed order, with one field shared across the steps. onCreate reads
 * the toolbar text colour from the theme into toolbarFontColor. onPostCreate and the options menu
 * helper read that field later, after onCreate has filled it. Up navigation uses a single parent
 * lookup: the arrow is shown when it finds a parent, and selecting the arrow restarts that parent.
 * ThemeHelper matches the name of a screen's theme resource.
 */
package com.telbevik.jordansandhusongs;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens. Its onCreate lets the subclass set its content through the
 * {@link #setContentView()} hook before the subclass looks its views up, then sets up the
 * toolbar (the action bar): shown or hidden, Up navigation to a parent screen, and the toolbar
 * colours handed to {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Stays white unless onCreate finds a toolbar_theme attribute.
     */
    private int toolbarFontColor = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes before
        // super.onCreate and the setContentView hook.
        if (!isToolbarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Uses the same lookup as onOptionsItemSelected, so the arrow is shown exactly when
            // pressing it has somewhere to go.
            actionBar.setDisplayHomeAsUpEnabled(getParentClassName() != null);
        }
        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        // A resource id of 0 means the theme sets no toolbar_theme, so the white default stays.
        if (theme != 0) {
            toolbarFontColor = ThemeAttributes.getTextColor(ThemeAttributes.getToolbarTheme(this, theme));
        }
    }

    /** The subclass has looked its views up by now, so it can colour them to the toolbar. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeColors.getThemeColor(this), toolbarFontColor);
    }

    /** Sets the screen's content view; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screens this one may go Up to, nearest first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colours are known: its opaque background colour and the colour of
     * its text. Subclasses colour their own controls to match.
     */
    protected abstract void onToolbarSwatchReady(int opaqueColor, int toolbarFontColor);

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu the subclass inflated: unless asked to keep their colours, the
     * icons take the toolbar's text colour so they read on it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        // keepIconColors is part of the loop condition, so true skips the loop and every icon
        // keeps its inflated colour.
        for (int i = 0; i < menu.size() && !keepIconColors; i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate() gives this icon its own drawable state, so the tint does not spread to
                // other uses of the same drawable.
                icon.mutate().setColorFilter(toolbarFontColor, PorterDuff.Mode.SRC_IN);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = getParentClassName();
        if (item.getItemId() == android.R.id.home && parent != null) {
            Intent intent = new Intent();
            intent.setClassName(this, parent);
            // With CLEAR_TOP, a parent already in the task is brought forward and the screens
            // above it are closed. finish() also removes this screen when the parent was not in
            // the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first parent screen other than this one, or null when Up is not offered: the screen's
     * theme must allow it, and a detail screen always goes Up.
     */
    private String getParentClassName() {
        if (isParentReachable() || isDetailActivity()) {
            // For example, an array listing this class first and then the main screen goes Up to
            // the main screen. An array holding only this class gives null.
            for (String name : getParentClassNamesArray()) {
                if (!name.equals(getClass().getName())) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Tells which theme family a screen uses.
     */
    public static class ThemeHelper {

        /** True when the screen's theme name contains the given name, ignoring case. */
        public boolean usesTheme(Context context, String themeName) {
            // The application's theme is the default, and it is replaced by the screen's own theme
            // when the context is an Activity.
            int themeId = context.getApplicationInfo().theme;
            try {
                if (context instanceof android.app.Activity) {
                    ActivityInfo info = context.getPackageManager().getActivityInfo(
                            ((android.app.Activity) context).getComponentName(), 0);
                    // getThemeResource gives the activity's theme, or the application's theme when
                    // the activity sets none.
                    themeId = info.getThemeResource();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A screen not in the manifest has the application's theme.
            }
            // Both names are lowercased before the test, so a theme entry named AppTheme_Dark
            // matches usesTheme(context, "Dark"). An id of 0 returns false without looking up a
            // name.
            return themeId != 0 && context.getResources().getResourceEntryName(themeId).toLowerCase()
                    .contains(themeName.toLowerCase());
        }
    }
}
