package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets, from the asset file descriptor the screen
 * opened, and hands them to the callback on the main thread (null when the file has none or cannot
 * be read). The task closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private static final String TAG = "AssetTrackInfoTask";

    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of the asset", e);
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close the asset", e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
