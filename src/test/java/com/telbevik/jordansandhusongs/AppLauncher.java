package com.telbevik.jordansandhusongs;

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

import standin.StandInServer;

/**
 * Starts the app in its host (Robolectric): launches each launcher activity of the manifest as
 * Android would, with the stand-in server up and the services it starts running, and prints what
 * each screen shows. Run it with the README's start command; it is no test of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StandInServer.start(8765);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            AppHost host = new AppHost();
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            host.run();
            System.out.println("== " + screen.getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 10000);
            for (int row = 0; row < list.getChildCount(); row++) {
                StringBuilder text = new StringBuilder();
                collectText(list.getChildAt(row), text);
                System.out.println("  " + (row + 1) + ". " + text.toString().trim());
            }
        }
    }

    private static void collectText(android.view.View view, StringBuilder text) {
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
