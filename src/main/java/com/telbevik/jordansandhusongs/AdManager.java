/*
 * Takes the banner slot a screen passes to setupAds and sets it to View.GONE, both then and on
 * each refresh, so the slot never takes layout room. The weak reference lets a finished screen's
 * layout be collected.
 */
package com.telbevik.jordansandhusongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service: no ad network is reached and no banner is loaded, so the
 * screen's banner slot is kept out of the way and a refresh leaves it that way.
 */
final class AdManager {

    /**
     * Starts empty, so a refresh before any setupAds finds no slot and does nothing.
     */
    private static WeakReference<LinearLayout> bannerSlot = new WeakReference<>(null);

    private AdManager() {
    }

    /** Takes the screen's banner slot; with no banner to show it takes no room. */
    static void setupAds(Activity activity, LinearLayout layout) {
        bannerSlot = new WeakReference<>(layout);
        refresh();
    }

    /** Loads the banner again: there is none, so the slot stays hidden. */
    static void refresh() {
        LinearLayout slot = bannerSlot.get();
        if (slot != null) {
            slot.setVisibility(View.GONE);
        }
    }
}
