/*
 * Separate checks of the library's views and helpers, each built on a set-up Activity and called
 * the way the host calls it. AspectRatioImageView is measured with AT_MOST specs around a 200×100
 * bitmap, inside and outside an ancestor whose id it names. A subclass of InterstitialHelperBase
 * records "ad" and "action" events, so the order of the pending action and the ad can be compared
 * against each state. The static state receiver is fed STATE_CHANGED broadcasts and then
 * unregistered.
 */
package com.telbevik.jordansandhusongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The library pieces, each through its own code as the host calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /**
     * Each test instance gets its own activity, which serves as the context and window for the
     * views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView image(String fit, String widthRatio) {
        // fit names which sides follow the drawable, widthRatio the share of the ancestor's width,
        // and parentViewId which ancestor to measure against.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .build());
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Using the display's density keeps the drawable's intrinsic size at exactly 200×100.
        bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // Both sides are upper limits, so the result shows the size the view picks within them.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableWithinItsAncestorsShare() {
        // 200x100 in a 400-wide ancestor whose half it may take: 200x100, not 1000x500.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        AspectRatioImageView view = image("width|height", "0.5");
        ancestor.addView(view);
        // 400 × 0.5 = 200 wide; the 2:1 drawable then gives 100 high, though the spec allows 1000.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        assertEquals(200, measure(view, 1000, 1000)[0]);
        assertEquals(100, view.getMeasuredHeight());

        // In a window without that ancestor the spec limits it: the smaller scale of 1000x300
        // keeps the ratio.
        AspectRatioImageView free = image("width|height", "0.5");
        activity.setContentView(free);
        // Scale by width 1000 / 200 = 5 and by height 300 / 100 = 3; the smaller scale, 3, gives
        // 600×300.
        int[] size = measure(free, 1000, 300);
        assertEquals(600, size[0]);
        assertEquals(300, size[1]);
    }

    @Test
    public void aspectRatioImageViewFollowsTheRatioFromOneSide() {
        // Width 300 fixed, so height = 300 / 2 = 150; with height 50 fixed, width = 50 × 2 = 100.
        assertEquals(150, measure(image("width", "1"), 300, 1000)[1]);
        assertEquals(100, measure(image("height", "1"), 1000, 50)[0]);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        // A real PlaylistAdapter over an empty playlist, so only detaching is under test.
        list.setAdapter(new PlaylistAdapter(activity, null, null,
                new Playlist.PlaylistExpander(activity).build(), R.layout.audio_list_row_audio307704));
        // Removing the list from its parent detaches it, which clears the adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void maxTextureSizeLinearLayoutReadsTheLimitsFromAHardwareCanvasOnce() {
        // Reset first, since the limits are static and earlier tests may have set them.
        TextureLimits.maxBitmapWidth = 0;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // A software canvas leaves the limits untouched, yet drawing is still turned off
        // afterward.
        layout.onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureLimits.maxBitmapWidth);
        assertTrue(layout.willNotDraw());

        // Drawing is turned back on so the next call can be seen turning it off again.
        layout.setWillNotDraw(false);
        // This canvas claims hardware acceleration and reports 4096×2048 as its largest bitmap.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideConfigurationPrefersArgb8888() throws Exception {
        // Glide finds its modules in the manifest and lets each change the builder.
        GlideBuilder builder = new GlideBuilder(activity);
        // The modules listed in the manifest's meta-data each change the same builder, as at
        // Glide's start-up.
        for (GlideModule module : new ManifestParser(activity).parse()) {
            module.applyOptions(activity, builder);
        }
        // The builder has no getter for its decode format, so the private field is read by
        // reflection.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }

    /** An interstitial helper whose ad shows or fails as told, recording the order of events. */
    private static final class Helper extends InterstitialHelperBase {
        final List<String> events = new ArrayList<>();
        final int state;
        final boolean shows;

        Helper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected boolean prepareAd(Activity activity) {
            return true;
        }

        @Override
        protected boolean showAd(Activity activity) {
            events.add("ad");
            // Records the attempt even when showing fails.
            return shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isAdLoaded() {
            return true;
        }

        @Override
        protected void loadAd() {
        }

        /**
         * Runs the base show with an action that records "action", then returns the events so far.
         */
        List<String> show(Activity activity) {
            show(activity, new Runnable() {
                @Override
                public void run() {
                    events.add("action");
                }
            });
            return events;
        }
    }

    @Test
    public void interstitialHelperRunsThePendingActionOnceByItsState() {
        // RUN_BEFORE_SHOW runs the action first; RUN_AFTER_SHOW runs it after the ad; with
        // RUN_ON_STOP, a failed ad leads to the action at once.
        assertEquals(List.of("action", "ad"), new Helper(InterstitialState.RUN_BEFORE_SHOW, true).show(activity));
        assertEquals(List.of("ad", "action"), new Helper(InterstitialState.RUN_AFTER_SHOW, true).show(activity));
        assertEquals(List.of("ad", "action"), new Helper(InterstitialState.RUN_ON_STOP, false).show(activity));

        Helper onStop = new Helper(InterstitialState.RUN_ON_STOP, true);
        onStop.show(activity);
        // With RUN_ON_STOP, destroying does not run the action; the first onStop does, and the
        // second adds nothing.
        onStop.onDestroy();
        assertEquals(List.of("ad"), onStop.events);
        onStop.onStop();
        onStop.onStop();
        assertEquals(List.of("ad", "action"), onStop.events);

        Helper onDestroy = new Helper(InterstitialState.RUN_ON_STOP_OR_DESTROY, true);
        onDestroy.show(activity);
        // RUN_ON_STOP_OR_DESTROY runs the action on destroy as well.
        onDestroy.onDestroy();
        assertEquals(List.of("ad", "action"), onDestroy.events);
    }

    private static void broadcastState(String state, AudioItem item) {
        // Sends a STATE_CHANGED broadcast with the state name and the item, then idles the main
        // looper so the receiver gets it before the next line.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.telbevik.jordansandhusongs.broadcast.STATE_CHANGED")
                        .putExtra("com.telbevik.jordansandhusongs.extra.STATE", state)
                        .putExtra("com.telbevik.jordansandhusongs.extra.CURRENT_ITEM", item));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void interstitialReceiverKeepsTheFirstPausedItem() {
        InterstitialHelperBase.registerReceiver(RuntimeEnvironment.getApplication());
        // Sets the static fields directly so each run starts from the same state.
        InterstitialHelperBase.awaitingCurrentItem = true;
        InterstitialHelperBase.currentItem = null;
        broadcastState("Playing", new AudioItem("Playing", "", "playing.mp3", ItemType.ASSET));
        // A Playing state does not fill currentItem.
        assertNull(InterstitialHelperBase.currentItem);
        broadcastState("Paused", new AudioItem("Paused", "", "paused.mp3", ItemType.ASSET));
        // A second Paused item does not replace the first.
        broadcastState("Paused", new AudioItem("Later", "", "later.mp3", ItemType.ASSET));
        assertEquals("paused.mp3", InterstitialHelperBase.currentItem.uri);
        // Unregistered so the static receiver does not outlast this test.
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
    }
}
