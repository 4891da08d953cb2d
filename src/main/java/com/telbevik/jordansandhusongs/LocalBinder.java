/*
 * Gives a client that binds to a local service a direct handle to it, holding the service in a
 * weak reference so that get() returns null once it is collected.
 */
package com.telbevik.jordansandhusongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the activities that bind to it. It holds the service
 * weakly, so a client reads the service through {@code serviceRef.get()} and the binder does not
 * keep a destroyed service alive.
 *
 * @param <S> the service class
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
