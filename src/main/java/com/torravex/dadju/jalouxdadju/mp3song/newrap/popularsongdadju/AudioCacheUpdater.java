package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the
 * file, else a new map) and saves that file. Broadcasts SAVED with KEY, PATH and the request's
 * autoplay extras, or ERROR with KEY; an update still queued when the service is destroyed is
 * broadcast as CANCELLED. It runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends QueuedIntentService {
    private static final String PREFIX = "com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.";
    public static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    void onDropped(Intent intent) {
        broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, intent));
    }

    @Override
    void handle(Intent intent) {
        // Its one action is SET_DOWNLOADED.
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = result(BROADCAST_ERROR, intent);
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setCompleted(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                map.save(this, filename);

                result = result(BROADCAST_SAVED, intent);
                result.putExtra(EXTRA_PATH, path);
                result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                PendingIntent onFinished = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (onFinished != null) {
                    result.putExtra(EXTRA_AUTOPLAY_INTENT, onFinished);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        broadcastManager.sendBroadcast(result);
    }

    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, request.getStringExtra(EXTRA_KEY));
        return intent;
    }
}
