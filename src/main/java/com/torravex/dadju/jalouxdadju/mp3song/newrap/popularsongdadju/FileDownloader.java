/*
 * Fetches a URL into a local file on the IntentService worker, one request after another. Each
 * stage is reported as a local broadcast that echoes the request's URL, path, cache file name and
 * autoplay extras. onStartCommand records a cancel's TIMESTAMP for its URL in a concurrent map.
 * The worker checks that map before connecting and after each buffer read, so a CANCEL affects
 * only requests for the same URL stamped no later than it.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the IntentService worker, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts. CANCEL is
 * acted on in onStartCommand, because a queued intent would wait behind the running download: it
 * stops the download of that URL started before it, running or queued, and removes the partial
 * file.
 */
public class FileDownloader extends IntentService {
    /**
     * Senders and receivers must use these prefixed constants to match.
     */
    private static final String PREFIX = "com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.";
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** PROGRESS is broadcast for the first bytes, then at most this often. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URL to the TIMESTAMP of its latest CANCEL. Written on the main thread and read by the worker;
     * a download whose own TIMESTAMP is not later counts as cancelled.
     */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate, before the worker handles any intent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name labels the worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // Without a TIMESTAMP the current wall-clock time is used. A later CANCEL for the
                // same URL overwrites the entry, and entries are never removed, so a later request
                // must carry a newer TIMESTAMP to run.
                cancelledAt.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // CANCEL is queued too, so the service stops only once the queue is done; it does nothing
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was already handled in onStartCommand; here it only takes up a place in the
        // queue.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Empty strings count as missing.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "No URL or file to download to");
            return;
        }
        // Checking before connecting means a request cancelled while still queued makes no network
        // call and reports CANCELLED.
        if (isCancelled(intent)) {
            broadcastManager.sendBroadcast(result(intent, BROADCAST_CANCELLED));
            return;
        }
        File file = new File(toPath);
        // An existing file is kept and reported as an error unless OVERWRITE is true.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastError(intent, "File already exists: " + toPath);
            return;
        }

        broadcastManager.sendBroadcast(result(intent, BROADCAST_DOWNLOADING));

        // Set once the file has been opened for writing: from then on, anything but a complete
        // download removes it.
        boolean writing = false;
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            // openConnection does not send anything yet; getResponseCode below performs the
            // request.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Only a 2xx status goes on. A 404, for example, gives an ERROR like "HTTP 404 Not
            // Found: url" before any file is opened.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped and the type is lower-cased, so "Audio/MPEG; charset=x"
                // becomes audio/mpeg; the unacceptable list must hold bare lower-case types.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
            }
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, "Unacceptable content type " + type + ": " + fromUri);
                return;
            }

            // 0 when the server does not say, which hides the notification's progress bar.
            long total = Math.max(connection.getContentLength(), 0);
            long received = 0;
            // -1 means no PROGRESS has been sent yet.
            long progressAt = -1;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                writing = true;
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked after each read, so a cancel stops the transfer
                    // within one 8192-byte buffer; the loop also ends at end of stream.
                    for (int count; (count = in.read(buffer)) != -1 && !isCancelled(intent); ) {
                        out.write(buffer, 0, count);
                        received += count;
                        long now = SystemClock.elapsedRealtime();
                        // For example, reads at 0, 200 and 600 ms send PROGRESS at 0 and 600 only.
                        if (progressAt < 0 || now - progressAt >= PROGRESS_INTERVAL_MILLIS) {
                            progressAt = now;
                            Intent progress = result(intent, BROADCAST_PROGRESS);
                            progress.putExtra(EXTRA_PROGRESS_BYTES, received);
                            progress.putExtra(EXTRA_TOTAL_BYTES, total);
                            broadcastManager.sendBroadcast(progress);
                        }
                    }
                } finally {
                    // The nested finally blocks close both streams even when a read or write
                    // throws.
                    out.close();
                }
            } finally {
                in.close();
            }

            // A cancel that arrived during the transfer leaves complete false, so the finally
            // block deletes the partial file.
            if (isCancelled(intent)) {
                broadcastManager.sendBroadcast(result(intent, BROADCAST_CANCELLED));
                return;
            }
            complete = true;
            broadcastManager.sendBroadcast(result(intent, BROADCAST_DOWNLOADED));
        } catch (IOException e) {
            // Network and file errors become one ERROR broadcast carrying the exception's message,
            // or its text when it has no message.
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // This frees the connection on every path, including the early error returns
                // inside the try.
                connection.disconnect();
            }
            if (writing && !complete) {
                file.delete();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelledAt.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A cancel at the same instant counts: a request stamped 1000 is cancelled by a CANCEL
        // stamped 1000 or later, but not 999. A request with no TIMESTAMP reads as 0, so any
        // cancel recorded for its URL cancels it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /** A broadcast carrying the request's URL, path, cache file name and autoplay extras. */
    private Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        // Every result carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The PendingIntent is passed on only when the request carried one.
        PendingIntent onFinished = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (onFinished != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, onFinished);
        }
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, BROADCAST_ERROR);
        // Errors carry the same echoed extras, so a receiver can tell which download failed.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
