package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An IntentService of the audio cache that keeps track of its requests still waiting: those it
 * drops when it is destroyed go to onDropped, so each can be reported as cancelled.
 */
abstract class QueuedIntentService extends IntentService {
    /** Intents started but not yet handled; the worker takes them out as it goes. */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    LocalBroadcastManager broadcastManager;

    QueuedIntentService(String name) {
        super(name);
    }

    /** Does the work of one request, on the worker thread. */
    abstract void handle(Intent intent);

    /** A request dropped unhandled when the service is destroyed. */
    abstract void onDropped(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        synchronized (queued) {
            for (Intent intent : queued) {
                onDropped(intent);
            }
            queued.clear();
        }
        super.onDestroy();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        queued.remove(intent);
        handle(intent);
    }
}
