package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new AudioCacheMap, registers
 * it with AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each
 * broadcast carries FILENAME and the MERGE_AND_DELETE flag of the request. A load still queued when
 * the service is destroyed is broadcast as CANCELLED.
 */
public class AudioCacheLoader extends QueuedIntentService {
    private static final String PREFIX = "com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.";
    public static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    void onDropped(Intent intent) {
        broadcast(BROADCAST_CANCELLED, intent);
    }

    @Override
    void handle(Intent intent) {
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
