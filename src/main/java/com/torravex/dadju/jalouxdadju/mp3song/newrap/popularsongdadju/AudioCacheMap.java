package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per URL. It may be used from any thread (the
 * screen's cache sync reads it in the background). A state change is reported to statusListener;
 * a local file the map stops referring to is deleted and reported to deleteListener. save and load
 * keep it as JSON in the app's private files, for AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Keeps a save and a load of a cache file from overlapping. */
    private static final Object FILE_LOCK = new Object();

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** A copy of the URL's item, or an empty item for an untracked URL. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /** Tracks the URL if it is not yet; statusListener hears of an actual change. */
    public void setState(String url, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(url);
            changed = item.state != state;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /** True when the URL's file has been completely downloaded. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.pinned;
    }

    /** The full path of the URL's local file, or "" when it has none. */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null && item.localPath != null ? item.localPath : "";
    }

    /**
     * A new path is not complete yet, so the item is no longer cached; the file at the old path
     * is deleted unless another item uses it.
     */
    public void setPath(String url, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = entry(url);
            oldPath = item.localPath;
            if (oldPath != null && oldPath.equals(path)) {
                return;
            }
            item.localPath = path;
            item.pinned = false;
        }
        deleteIfDropped(url, oldPath);
    }

    /**
     * A path in getDirectory() named after the URL's last path segment, with "-1", "-2"... added
     * while a file of that name exists or another URL's item uses it.
     */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "") : "";
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        synchronized (this) {
            for (int n = 0; ; n++) {
                File file = new File(directory, n == 0 ? name : base + "-" + n + extension);
                String path = file.getAbsolutePath();
                if (!file.exists() && !isUsedByOther(url, path)) {
                    return path;
                }
            }
        }
    }

    /** The folder downloads are saved in: "audio_cache" in the shared Downloads folder. */
    public String getDirectory() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloads, "audio_cache").getAbsolutePath();
    }

    public synchronized void setCompleted(String url, boolean completed) {
        entry(url).pinned = completed;
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    /**
     * Puts the other map's entries into this one. For a URL both track, the other's state (unless
     * NONE) and progress win, and so do its path and completed flag when it has a path; a file this
     * map then no longer refers to is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> incoming = other.copyItems();
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = items.get(entry.getKey());
                if (item == null) {
                    items.put(entry.getKey(), from);
                    continue;
                }
                if (from.state != CacheItem.State.NONE) {
                    item.state = from.state;
                }
                item.progress = from.progress;
                if (from.localPath != null && from.localPath.length() > 0) {
                    if (item.localPath != null && !item.localPath.equals(from.localPath)) {
                        dropped.add(new String[] {entry.getKey(), item.localPath});
                    }
                    item.localPath = from.localPath;
                    item.pinned = from.pinned;
                }
            }
        }
        for (String[] keyAndPath : dropped) {
            deleteIfDropped(keyAndPath[0], keyAndPath[1]);
        }
    }

    // ---- Cache file ----

    /** Writes this map to the app's private file filename, replacing what it held. */
    void save(Context context, String filename) throws IOException {
        byte[] data = toJson().getBytes("UTF-8");
        synchronized (FILE_LOCK) {
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
    }

    /** Reads a new map from the app's private file filename; FileNotFoundException if there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        synchronized (FILE_LOCK) {
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    data.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        return fromJson(data.toString("UTF-8"));
    }

    /** {"url": {"state": "DOWNLOADED", "path": "/...", "completed": true, "progress": 0}, ...} */
    synchronized String toJson() throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("state", item.state.name());
                if (item.localPath != null) {
                    value.put("path", item.localPath);
                }
                value.put("completed", item.pinned);
                value.put("progress", item.progress);
                json.put(entry.getKey(), value);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IOException("Cannot write the audio cache", e);
        }
    }

    static AudioCacheMap fromJson(String text) throws IOException {
        try {
            JSONObject json = new JSONObject(text);
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.State.valueOf(value.getString("state"));
                item.localPath = value.optString("path", null);
                item.pinned = value.optBoolean("completed");
                item.progress = value.optInt("progress");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Cannot read the audio cache", e);
        }
    }

    // ---- Helpers ----

    /** The URL's item, created if the URL is untracked. Called with the lock held. */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private boolean isUsedByOther(String url, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && path.equals(entry.getValue().localPath)) {
                return true;
            }
        }
        return false;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /** Deletes a dropped file off the main thread, unless it is gone or still used. */
    private void deleteIfDropped(final String key, final String path) {
        if (path == null || path.length() == 0 || !new File(path).exists()) {
            return;
        }
        synchronized (this) {
            for (CacheItem item : items.values()) {
                if (path.equals(item.localPath)) {
                    return;
                }
            }
        }
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }).execute(path);
    }
}
