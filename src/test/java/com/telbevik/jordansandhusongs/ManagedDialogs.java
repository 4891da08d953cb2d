/*
 * Sends showDialog and removeDialog on every Robolectric activity to Android's own Activity code
 * instead of the shadow's handling, so the framework runs each dialog's prepare step and saves and
 * restores the dialogs.
 */
package com.telbevik.jordansandhusongs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric keeps an activity's managed dialogs to itself, so they are neither prepared on each
 * show nor saved and restored with the screen: this shadow (robolectric.properties) hands them to
 * Android's own Activity code, which does all three.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Direct.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Direct.class, realActivity).removeDialog(id);
    }

    @ForType(value = Activity.class, direct = true)
    interface Direct {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }
}
