package com.telbevik.jordansandhusongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Does for the tests what Android does for the app: binds a screen's services to the one running
 * instance of each, hands every startService intent to that service's onStartCommand (creating
 * the service first), and waits for the work that the services and tasks hand to other threads.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    /** Makes bindService of AudioService and AudioCacheService reach their running instances. */
    AppHost() {
        for (Class<? extends Service> bound : new Class[] {AudioService.class, AudioCacheService.class}) {
            Service service = service(bound.getName());
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, bound),
                    service.onBind(new Intent(app, bound)));
        }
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
    void run() {
        for (int round = 0; round < 200; round++) {
            idleLoopers();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                idleLoopers();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, round + 1);
        }
        throw new AssertionError("the app did not come to rest");
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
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
    static void idleLoopers() {
        for (int pass = 0; pass < 20; pass++) {
            org.robolectric.shadows.ShadowPausedAsyncTask.waitForIdle();
            boolean busy = false;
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
