package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does in tests what Android does for the app: hands the local services' binders to
 * bindService, and runs each service that the app starts, the way Android runs it (an
 * IntentService's work on its worker thread, waited for here).
 */
final class AndroidHost {
    private final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AndroidHost(Application app) {
        this.app = app;
        // A new process: no singletons or registered cache maps left from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Creates AudioService and AudioCacheService and answers the app's binds with their binders. */
    AndroidHost bindServices() {
        IBinder audio = service(AudioService.class).onBind(new Intent(app, AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio);
        Intent cacheIntent = new Intent("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.START",
                null, app, AudioCacheService.class);
        IBinder cache = service(AudioCacheService.class).onBind(cacheIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, new ComponentName(app, AudioCacheService.class), cache);
        return this;
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Runs every service the app has started (Robolectric lists bound services there too), and what those start in turn, until none is left. */
    int runStartedServices() {
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            run(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    /** Delivers one start intent to its service, as Android does. */
    void run(Intent intent) {
        Class<? extends Service> type = serviceClass(intent);
        Service service = service(type);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            shadowOf(worker((IntentService) service)).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(service).isStoppedBySelf() && !(service instanceof AudioService) && !(service instanceof AudioCacheService)) {
            running.remove(type).destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper worker(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
