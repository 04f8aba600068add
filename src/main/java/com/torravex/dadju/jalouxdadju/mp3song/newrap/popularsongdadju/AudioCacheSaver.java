package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's private files, and broadcasts SAVED or ERROR. A save still queued when the service is
 * destroyed is broadcast as CANCELLED. It runs in the foreground, as it is started with
 * startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.";
    public static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /** Intents started but not yet handled; the worker takes them out as it goes. */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache services that run in the foreground (saver and updater). */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The worker drops what is still queued, so each of those saves is reported as cancelled.
        synchronized (queued) {
            for (Intent intent : queued) {
                broadcast(BROADCAST_CANCELLED, intent.getStringExtra(EXTRA_FILENAME));
            }
            queued.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        queued.remove(intent);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        broadcast(result, filename);
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
