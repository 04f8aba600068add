package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the cache file FILENAME from the app's private files into a new AudioCacheMap, registers
 * it with AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each
 * broadcast carries FILENAME and the MERGE_AND_DELETE flag of the request. A load still queued when
 * the service is destroyed is broadcast as CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.";
    public static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /** Intents started but not yet handled; the worker takes them out as it goes. */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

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
        // The worker drops what is still queued, so each of those loads is reported as cancelled.
        synchronized (queued) {
            for (Intent intent : queued) {
                broadcast(BROADCAST_CANCELLED, intent);
            }
            queued.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        queued.remove(intent);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            broadcast(BROADCAST_LOADED, intent);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, request.getStringExtra(EXTRA_FILENAME));
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(intent);
    }
}
