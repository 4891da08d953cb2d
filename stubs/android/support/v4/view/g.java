package android.support.v4.view;

import android.view.MenuItem;

import com.telbevik.jordansandhusongs.R;

/**
 * Stand-in for the support library's MenuItemCompat under its obfuscated name {@code g}: shows
 * and hides a spinning progress bar as a menu item's action view.
 */
public class g {

    /** Starts the spinner in place of the item's icon. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    /** Stops the spinner and brings the icon back. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
