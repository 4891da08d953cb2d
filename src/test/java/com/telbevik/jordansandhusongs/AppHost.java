/*
 * The constructor registers bind results for the two services, and service creates and caches each
 * service once. run feeds queued start intents to those instances, and idleLoopers drains the
 * AsyncTask pool and every looper between steps.
 */
package com.telbevik.jordansandhusongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does for the tests what Android does for the app: binds a screen's services to the one running
 * instance of each, hands every startService intent to that service's onStartCommand (creating
 * the service first), and waits for the work that the services and tasks hand to other threads.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so every intent for one service reaches the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();

    /**
     * Makes bindService reach the running AudioCacheService (bound with a plain intent) and
     * AudioService (bound with its START or PLAY intent, so it takes the default binding).
     */
    AppHost() {
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // The intent-specific binding applies only to the plain cache intent. Calling
        // cacheService() here creates the service before any screen binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cacheService().onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService().onBind(new Intent(app, AudioService.class)));
    }

    AudioService audioService() {
        return (AudioService) service(AudioService.class.getName());
    }

    AudioCacheService cacheService() {
        return (AudioCacheService) service(AudioCacheService.class.getName());
    }

    /**
     * Runs until the app is idle: started services get their commands, and the main thread, the
     * services' worker threads and the app's tasks have nothing left to do.
     */
    void run() throws InterruptedException {
        // At most 200 rounds, each taking one started-service intent. Past that an AssertionError
        // ends a run in which intents keep arriving.
        for (int round = 0; round < 200; round++) {
            idleLoopers();
            Intent intent = shadowOf(app).getNextStartedService();
            // An empty queue is checked again after a second idle, because idling can run code
            // that starts another service. Only a queue that is still empty then counts as rest.
            if (intent == null) {
                idleLoopers();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            if (!isBindIntent(intent)) {
                // startId is round+1, so it is never 0. Bind intents are taken off the queue but
                // not delivered.
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, round + 1);
            }
        }
        throw new AssertionError("the app did not come to rest");
    }

    /**
     * Robolectric lists bind intents among the started services too; Android gives them to
     * onBind only: the cache service's plain intent and the audio service's START intent.
     */
    private static boolean isBindIntent(Intent intent) {
        String name = intent.getComponent().getClassName();
        return (name.equals(AudioCacheService.class.getName()) && intent.getAction() == null)
                || (name.equals(AudioService.class.getName())
                        && "com.telbevik.jordansandhusongs.audio.action.START".equals(intent.getAction()));
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
                // create() runs onCreate. The service is not started or bound through the
                // controller, only called directly.
                ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
                service = controller.get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Lets every looper (the main one and the services' workers) and the AsyncTasks finish. */
    static void idleLoopers() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int pass = 0; pass < 200; pass++) {
            // Waits up to 500 × 10 ms, 5 seconds, for the AsyncTask pool to have no running or
            // queued work before the loopers are idled.
            for (int wait = 0; wait < 500 && tasks.getActiveCount() + tasks.getQueue().size() > 0; wait++) {
                Thread.sleep(10);
            }
            // A pass is busy if a task still runs or any looper had pending work before idling.
            // Only a quiet pass returns, so work one looper posts to another is handled on the
            // next pass. After 200 busy passes it returns without failing.
            boolean busy = tasks.getActiveCount() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (!shadow.isIdle()) {
                    busy = true;
                }
                shadow.idle();
            }
            if (!busy) {
                return;
            }
        }
    }
}
