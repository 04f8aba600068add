package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's private files, and broadcasts SAVED or ERROR. A save still queued when the service is
 * destroyed is broadcast as CANCELLED. It runs in the foreground, as it is started with
 * startForegroundService.
 */
public class AudioCacheSaver extends QueuedIntentService {
    private static final String PREFIX = "com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.";
    public static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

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
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void onDropped(Intent intent) {
        broadcast(BROADCAST_CANCELLED, intent.getStringExtra(EXTRA_FILENAME));
    }

    @Override
    void handle(Intent intent) {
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
