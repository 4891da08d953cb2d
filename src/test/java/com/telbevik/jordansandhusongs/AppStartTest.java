/*
 * The first test launches each launcher activity with its own AppHost, so services start fresh for
 * each screen. It lets the host settle, then compares the visible text of each list row against
 * the expected listing. The second test checks the up button on Audio307704 and its absence on
 * Audio307701.
 */
package com.telbevik.jordansandhusongs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (Robolectric), as the README's start command does: launches each
 * launcher activity of the manifest as Android would, with the stand-in server up and the
 * services it starts running, prints what each screen shows, and checks that each screen lists
 * its tracks under its title.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void eachLauncherScreenListsItsTracks() throws Exception {
        List<String> shown = new ArrayList<>();
        // StandInServer is started once on port 8765 before any screen launches, so screens can
        // reach it while host.run() waits.
        StandInServer.start(8765);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Screens come in the order the package manager returns them, which the expected list
        // relies on: Songs first, then More Songs.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            AppHost host = new AppHost();
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            host.run();
            shown.add("== " + screen.getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            // measure(0, 0) passes UNSPECIFIED in both directions. The 10000-pixel-tall layout
            // leaves room for every row, since getChildCount sees only rows that were laid out.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 10000);
            for (int row = 0; row < list.getChildCount(); row++) {
                StringBuilder text = new StringBuilder();
                collectText(list.getChildAt(row), text);
                // Each row reads as its visible texts joined by two spaces, with the trailing pair
                // trimmed: "Tone A" and its description give "Tone A  A two-second tone in A.".
                shown.add("  " + (row + 1) + ". " + text.toString().trim());
            }
        }
        System.out.println(String.join("\n", shown));
        assertEquals(Arrays.asList("== Songs",
                "  1. Tone A  A two-second tone in A.",
                "  2. Tone C  A two-second tone in C.",
                "  3. Web Tone  A tone fetched over HTTP.",
                "  4. Live Radio  A live stream with a Shoutcast status page.",
                "  5. List Tone One  A list of tones fetched over HTTP.",
                "  6. List Tone Two  A list of tones fetched over HTTP.",
                "== More Songs",
                "  1. Tone E  A two-second tone in E.",
                "  2. Tone G  A two-second tone in G.",
                "  3. Web Tone  A tone fetched over HTTP.",
                "  4. Live Radio  A live stream with a Shoutcast status page."), shown);
    }

    @Test
    public void upGoesToTheParentScreenWhereTheThemeAllowsIt() throws Exception {
        // Built only for its side effect of registering the service bindings that the screen's
        // setup binds to.
        new AppHost();
        Activity child = Robolectric.buildActivity(Audio307704.class).setup().get();
        assertTrue((child.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The home item must be handled, must start the parent screen by class name, and must
        // finish the child.
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Audio307701.class.getName(),
                shadowOf(child).getNextStartedActivity().getComponent().getClassName());
        assertTrue(child.isFinishing());

        // The parent itself has no screen above it.
        Activity parent = Robolectric.buildActivity(Audio307701.class).setup().get();
        assertEquals(0, parent.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    private static void collectText(android.view.View view, StringBuilder text) {
        // Only TextViews that are themselves VISIBLE count. Groups are walked whatever their own
        // visibility.
        if (view instanceof TextView && view.getVisibility() == android.view.View.VISIBLE) {
            text.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
