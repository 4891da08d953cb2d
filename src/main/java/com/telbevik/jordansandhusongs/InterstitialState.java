/*
 * Holds int codes only; the private constructor keeps the class from being instantiated.
 */
package com.telbevik.jordansandhusongs;

/**
 * When an interstitial helper runs the action that waits on its ad.
 */
final class InterstitialState {

    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_STOP = 2;
    static final int RUN_ON_STOP_OR_DESTROY = 3;

    private InterstitialState() {
    }
}
