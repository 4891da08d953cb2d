package com.telbevik.jordansandhusongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A base class for interstitial ad helpers.
 * Combines running a pending action around showing an ad,
 * and common logic for a paused audio service.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean prepareAd(final Activity activity);

    protected abstract boolean showAd(final Activity activity);

    protected abstract int getState();

    protected abstract boolean isAdLoaded();

    protected abstract void loadAd();

    // Receiver for audio service state changes, registered and unregistered through the static methods below.
    private static AudioServiceReceiver stateReceiver;

    static boolean playing;
    static boolean awaitingCurrentItem;
    static AudioItem currentItem;
    static Context appContext;

    boolean adsEnabled = true;

    static void registerReceiver(final Context context) {

        // The receiver is static, so repeated calls keep one registration shared by every helper.
        if (stateReceiver == null) {

            final IntentFilter intentFilter = new IntentFilter("com.telbevik.jordansandhusongs.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(final Context context) {

        if (stateReceiver != null) {

            // Unregistering with a different context, or a receiver that is already gone, throws
            // IllegalArgumentException. It is caught so the static field is still cleared.
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (final IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            stateReceiver = null;
        }
    }

    protected void onDismissed() {
        // Subclasses can override.
    }

    private void runPendingAction() {

        // Runs the pending action once, if one was given to show().
        if (pendingAction != null) {

            pendingAction.run();
            // The action is cleared after running because show, onStop and onDestroy can all reach
            // here. This keeps it to at most one run.
            pendingAction = null;
        }
    }

    /**
     * Runs the pending action if the current state allows it here.
     */
    protected final void onStop() {

        if (getState() == InterstitialState.RUN_ON_STOP || getState() == InterstitialState.RUN_ON_STOP_OR_DESTROY) {
            runPendingAction();
        }
        AdManager.refresh();
    }

    protected final void onDestroy() {

        if (getState() == InterstitialState.RUN_ON_STOP_OR_DESTROY)
            runPendingAction();
        AdManager.refresh();
    }

    private Runnable pendingAction;

    public final boolean show(final Activity activity, final Runnable pendingAction) {

        // This replaces any earlier action that has not run yet, and that earlier action is
        // dropped without running.
        this.pendingAction = pendingAction;

        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            // Run the pending action before trying to show the ad.
            runPendingAction();
            AdManager.refresh();
        }

        final boolean result = showAd(activity);
        // A failed show always runs the action, so the caller's action is not lost. After
        // RUN_BEFORE_SHOW the action is already cleared, so it is not run twice.
        if (!result || getState() == InterstitialState.RUN_AFTER_SHOW) {

            // The ad could not be shown, or the action should run right after showing it.
            runPendingAction();
            AdManager.refresh();
        }

        return result;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        /** {@inheritDoc} */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (intent != null && "com.telbevik.jordansandhusongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String stateName = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.STATE");

                // The state extra must hold an exact PlaybackState name. valueOf throws on a
                // missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    case Paused:
                        // Remember the current item once, when paused
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.telbevik.jordansandhusongs.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
