package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Base of the background tasks that fetch what the track info dialog shows. The screen keeps the
 * running one in trackInfoTask and cancels it when the progress dialog is cancelled; a cancelled
 * task hands nothing back, since AsyncTask then skips onPostExecute.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private static final String TAG = "TrackInfoTask";

    /**
     * Reads artist, album and year from a retriever whose data source is set; null when the track
     * has none of the three tags.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Log.w(TAG, "Unable to release the retriever", e);
        }
    }
}
