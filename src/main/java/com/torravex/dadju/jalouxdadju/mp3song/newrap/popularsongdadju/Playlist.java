/*
 * Holds a screen's tracks, the current track index and a play order that advance and previous walk
 * through. In SEQUENTIAL mode a position in the order is the item index itself; in SHUFFLE mode
 * the order array maps each position to an item index. PlaylistExpander builds a playlist from
 * string-array resources and shuffles it when its mode is SHUFFLE. PlaylistLoader writes a
 * playlist as JSON to a private file or reads one back, exposing pending, running, cancelled and
 * failed state for other threads to poll. isExpandable checks the resource arrays for network
 * tracks.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, the one being played, and the order they are played in.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum Mode { SEQUENTIAL, SHUFFLE }

    public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the listener asked for the next track, or a track ended. */
    public enum Advance { MANUAL, TRACK_END }

    public enum Creation { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String language;
    public String version;
    public String authorUrl;
    public String imageUrl;
    /** The folder under assets/ that holds the asset tracks. */
    public String folder;
    public Mode mode = Mode.SEQUENTIAL;
    public Repeat repeat = Repeat.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Kept as passed, not copied; build hands the constructor a fresh list so later expander
     * changes do not reach it.
     */
    private final List<AudioItem> items;
    /** The shuffled play order, as item indices; used in SHUFFLE mode. */
    private final int[] order;
    /**
     * -1 means no current track; setCurrentIndex stores -1 for any out-of-range index, so
     * getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // The order starts as the identity, so SHUFFLE mode plays in file order until shuffle()
        // runs; its length is fixed to the item count at construction.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Whether debug logging of playlist changes is on. */
    public static boolean logDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** True when a track of the arrays lives on the network, so the playlist is loaded and refreshed. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < types.length; i++) {
            // A track counts as remote when its type is not ASSET, or when its file holds "://"
            // even if typed ASSET; the length check lets the files array be shorter than the types
            // array.
            if (AudioItem.Type.parse(types[i]) != AudioItem.Type.ASSET || (i < files.length && files[i].contains("://"))) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValid(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isEnabledAt(int index) {
        return isValid(index);
    }

    public AudioItem getItem(int index) {
        return isValid(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValid(index) ? index : -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses isSameAs rather than equals; with duplicates the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps in another version: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Playlist other) {
        return isSamePlaylist(other) && hasSameItems(other);
    }

    public boolean hasSameItems(Playlist other) {
        // Compares in list order, so the same tracks in another order are not the same items.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for SHUFFLE mode. */
    public void shuffle() {
        Random random = new Random();
        // Fisher-Yates: each step swaps slot i with a random slot in 0..i, giving every order the
        // same chance. currentIndex is left alone, so the playing track keeps playing at its new
        // position.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves to the next track of the play order. At a track's end ONE_TRACK plays the same track
     * again; past the last track only ALL_TRACKS starts over. Returns false when there is no
     * track to move to, leaving the current one as it is.
     */
    public boolean advance(Advance advance) {
        // Only a track end repeats; a MANUAL advance moves on even under ONE_TRACK. With no
        // current track this falls through and starts the order.
        if (advance == Advance.TRACK_END && repeat == Repeat.ONE_TRACK && isValid(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so position 0 picks the first track of the
        // order. Example: 3 items in SEQUENTIAL, current 2, gives position 3, which wraps to 0
        // only under ALL_TRACKS.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // For an empty list position 0 is already past the end; the isEmpty check keeps
            // ALL_TRACKS from reading order[0].
            if (repeat != Repeat.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /** Moves to the previous track of the play order; before the first only ALL_TRACKS wraps. */
    public boolean previous() {
        // With no current track the position is -2, so this starts at the last track under
        // ALL_TRACKS and fails otherwise.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeat != Repeat.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return true;
    }

    private int itemAt(int position) {
        // position must lie in 0..size-1; callers wrap it before calling.
        return mode == Mode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (mode != Mode.SHUFFLE) {
            return index;
        }
        // Linear search; an index not in the order, such as -1, yields -1.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes a playlist as JSON into the app's private files, or reads one back.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCELLED }

        private enum Work { PENDING, RUNNING, DONE }

        /**
         * Volatile so another thread can cancel; only load's item loop checks it.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded playlist was saved. */
        public long createdTimeMillis;

        private Playlist playlist;
        /**
         * Volatile so other threads see the state that save and load set.
         */
        private volatile Work work = Work.PENDING;
        /**
         * Set only by load, on bad JSON or an unknown enum name; I/O errors are thrown instead.
         */
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return work == Work.PENDING;
        }

        public boolean isRunning() {
            return work == Work.RUNNING;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        /**
         * Needs a playlist, from the one-argument constructor or an earlier load.
         */
        public void save(Context context, String filename) throws IOException {
            work = Work.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Epoch milliseconds; load reads it back into createdTimeMillis.
                json.put("created", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("version", playlist.version);
                json.put("authorUrl", playlist.authorUrl);
                json.put("imageUrl", playlist.imageUrl);
                json.put("folder", playlist.folder);
                // Enums are stored by name and read with valueOf, so renaming a constant makes
                // older files fail to load.
                json.put("mode", playlist.mode.name());
                json.put("repeat", playlist.repeat.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year));
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            } finally {
                // Set even when saving throws, so isRunning never stays true.
                work = Work.DONE;
            }
        }

        /** Reads the file; a missing one throws FileNotFoundException, one it cannot parse fails. */
        public void load(Context context, String filename) throws IOException {
            work = Work.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is buffered, then decoded as UTF-8 to match save.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                // Cancelling stops reading items, but the playlist is still built from the items
                // read so far and replaces the held one.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and type are required: a missing key throws JSONException and an unknown
                    // type name throws IllegalArgumentException, and both end in failed.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    // optString without a default gives "" for a missing key, unlike the title and
                    // description above, which give null.
                    item.album = o.optString("album");
                    item.artist = o.optString("artist");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), items);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.language = json.optString("language", null);
                loaded.version = json.optString("version", null);
                loaded.authorUrl = json.optString("authorUrl", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.folder = json.optString("folder", null);
                loaded.mode = Mode.valueOf(json.getString("mode"));
                loaded.repeat = Repeat.valueOf(json.getString("repeat"));
                createdTimeMillis = json.getLong("created");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
            } finally {
                work = Work.DONE;
            }
        }

        public Playlist toPlaylist(Context context) {
            // The last saved or loaded playlist; null for a loader made without one until a load
            // succeeds.
            return playlist;
        }
    }

    /**
     * Builds a playlist from the screen's string-array resources: track files, titles,
     * descriptions and types.
     */
    public static class PlaylistExpander {
        /** The playlist's id; the part before its '/' is the folder of the asset tracks. */
        public String key;
        public String title;
        public String description;
        public String author;
        public String language;
        public String version;
        public String authorUrl;
        public String imageUrl;
        public String ownerName;
        public Creation creation = Creation.AUTOMATIC;
        public Mode mode = Mode.SEQUENTIAL;
        public Repeat repeat = Repeat.OFF;

        /**
         * Accumulates across addTracks calls.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean pending = true;
        private volatile boolean running;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander setResources(Context context, int filesArrayId, int titlesArrayId,
                                             int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            // A cancel stops adding tracks. Missing titles or descriptions become "", but types
            // needs an entry for each file.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "", AudioItem.Type.parse(types[i])));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            // Copied, so later addTracks calls do not change a playlist already built.
            Playlist playlist = new Playlist(key, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.language = language;
            playlist.version = version;
            playlist.authorUrl = authorUrl;
            playlist.imageUrl = imageUrl;
            // Example: key "rap/top" gives folder "rap"; "top" or "/top" gives "", since the '/'
            // must come after at least one character.
            playlist.folder = key != null && key.indexOf('/') > 0 ? key.substring(0, key.indexOf('/')) : "";
            playlist.mode = mode;
            playlist.repeat = repeat;
            // Shuffled here so a SHUFFLE playlist has its order ready before playback starts.
            if (mode == Mode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
