package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URI and hands them to the callback on the main thread
 * (null when the track has none or cannot be read).
 */
public class TrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    private static final String TAG = "TrackInfoLoader";

    private final TrackInfoCallback callback;

    public TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The variant with headers is the one that accepts http URLs.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of " + uris[0], e);
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
