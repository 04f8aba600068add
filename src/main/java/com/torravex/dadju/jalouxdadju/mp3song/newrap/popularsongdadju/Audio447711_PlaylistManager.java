/*
 * Loads, expands and saves a playlist in an IntentService, which handles one intent at a time on
 * its worker thread and reports each outcome through local broadcasts. Each step records its
 * status in a volatile field and also in private shared preferences, so other components can query
 * it through readStatus and the is* helpers without binding to the service. The loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE work on, so a successful LOAD or a call
 * to setCurrentPlaylist must come before them. Cancel intents are handled in onStartCommand on the
 * main thread, which flags the loader and expander the worker may be running, and onDestroy flags
 * them in the same way.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio447711_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * EXTRA_LOAD_FILE, EXTRA_SAVE_FILE and EXTRA_ERROR_FILENAME share one key string, so a file
     * name put under any of them can be read back under the others.
     */
    public static final String EXTRA_LOAD_FILE = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds for a loaded file; a value of zero or less turns off the
     * staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * These four extras hold string-array resource IDs whose arrays are passed, in order files,
     * titles, descriptions and track types, to PlaylistExpander.addTracks.
     */
    public static final String EXTRA_FILES_DATA_RESOURCE_ID = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_DATA_RESOURCE_ID = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTION_DATA_RESOURCE_ID = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_DATA_RESOURCE_ID = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the save file name is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String EXTRA_SAVE_FILE = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers registered in this
     * process get it.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_STATUS = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.STATUS";
    public static final String EXTRA_ERROR_FILENAME = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME";
    /**
     * The success broadcasts for LOADED and EXPANDED also carry the playlist id under this key.
     */
    public static final String EXTRA_ERROR_PLAYLIST_ID = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREF_STATUS = "STATUS";
    /**
     * The loader, expander, status and cancelled fields are volatile because the worker thread
     * writes them and onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives any one service instance and is shared with the rest of the
     * process through the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public Audio447711_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio447711_PlaylistManager");
    }

    /**
     * A max age of 0 skips the staleness check, so a file from this factory loads whatever its
     * age; the 24-hour default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD,
                null, context, Audio447711_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_LOAD_FILE, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the saver built in savePlaylist, so a save in
        // progress is not flagged here.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The loader is flagged through its cancelMode field rather than a cancel() call,
                // just as in onStartCommand.
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status is written before any work, so readers of the preferences see LOADING at
                // once.
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_LOAD_FILE);
                // Defaults to 24 hours
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty file name gives ERROR_LOADING and an error broadcast; a null
                // name is then left out of that broadcast.
                if (filename != null
                        && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The expander field may still hold one from an earlier EXPAND in this service
                    // instance, and its cancellation counts here as well.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        // A playlist that did load is dropped here and currentPlaylist is left as
                        // it was.
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        if (playlist != null) {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh, uncancelled load replaces the current playlist; a
                            // stale, missing or failed load keeps the previous one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_LOAD_FILE, filename);
                            broadcastIntent.putExtra(EXTRA_ERROR_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Inform the calling activity that the file couldn't be loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_LOAD_FILE, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist with the track data held in the
                // string array resources given by the intent.

                setStatus(PlaylistManagerStatus.EXPANDING);

                // The static field is read once, so the whole expansion uses one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing resource extra reads as 0, and each ID must name a valid
                    // string-array resource, because getStringArray throws
                    // Resources.NotFoundException otherwise and nothing here catches it.
                    int filesDataResourceId = intent.getIntExtra(EXTRA_FILES_DATA_RESOURCE_ID, 0);
                    int titlesDataResourceId = intent.getIntExtra(EXTRA_TITLES_DATA_RESOURCE_ID, 0);
                    int descriptionDataResourceId = intent.getIntExtra(EXTRA_DESCRIPTION_DATA_RESOURCE_ID, 0);
                    int trackTypesDataResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_DATA_RESOURCE_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_SAVE_FILE);
                    // Example: with a null file name and the flag true this is true, and
                    // savePlaylist then reports ERROR_SAVING; with "" or no flag it is false and
                    // no save is tried.
                    boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Returning here skips the status checks below, so only the cancellation error
                    // is broadcast.
                    if (cancelled) {
                        // Cancelled before the expansion started
                        expandedPlaylist = null;
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Storing the new expander in the field lets onStartCommand and
                            // onDestroy cancel it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesDataArray = res.getStringArray(filesDataResourceId);
                                String[] titlesDataArray = res.getStringArray(titlesDataResourceId);
                                String[] descriptionDataArray = res.getStringArray(descriptionDataResourceId);
                                String[] trackTypesDataArray = res.getStringArray(trackTypesDataResourceId);
                                // Metadata is copied from the current playlist, so the expanded
                                // playlist keeps the same id, title, description, language, author
                                // and version.
                                expander.description = playlist.description;
                                expander.language = playlist.language;
                                expander.author = playlist.author;
                                expander.version = playlist.version;

                                expandedPlaylist = expander.addTracks(filesDataArray,
                                        titlesDataArray, descriptionDataArray,
                                        trackTypesDataArray).build();
                            }
                        }
                    }
                    // A cancel during expansion drops the result even if build() returned one.
                    if (expander != null && expander.isCancelled()) {
                        expandedPlaylist = null;
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Status becomes EXPANDED before AudioService is told and before the
                        // broadcast goes out.
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // Advise the AudioService that the playlist has been expanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        if (expandedPlaylist != null) {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the current playlist means a later SAVE writes the
                            // expanded one.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_ERROR_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

                        // Inform the calling activity that the playlist couldn't be expanded.
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to the given file.

                setStatus(PlaylistManagerStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_SAVE_FILE);
                // If no playlist has been loaded or set, currentPlaylist is null and savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so the flags
                // take effect while earlier queued work is still running instead of after it.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service makes onDestroy run, and it checks the loader and expander
                // again.
                stopSelf();
            }
        }

        // The super call still queues every intent, CANCEL included, for onHandleIntent, which
        // does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
        // The loader is stored in the field before loading so that a cancel can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before the load, so the time the load takes does not
                // count toward the age.
                final long loadStartTimeMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with max age 86,400,000 and a file created 90,000,000 ms before the
                    // load began, the age exceeds the limit and the result is STALE with no
                    // playlist.
                    final long ageMillisecs = loadStartTimeMillisecs - loader.createdTimeMillis;

                    if (maxAgeMillisecs > 0) {
                        // The playlist is stale if it was created more than the
                        // max age ago or has a creation time in the future.
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs ) {
                            setStatus(PlaylistManagerStatus.STALE);
                            // A stale file yields no playlist.
                            return null;
                        }
                    }

                    // The status is FRESH and AudioService is told before the caller sends the
                    // LOADED broadcast.
                    final Playlist loadedPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Save the playlist
        if (playlistToSave != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // A loader built from the playlist does the writing and replaces the load loader in
            // the field, which is why onDestroy leaves it alone while SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);

                    // Inform the calling activity that the playlist has been
                    // saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_SAVE_FILE, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returning here skips the error handling at the end, which runs only on
                    // failure.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty file name, or an IOException during the
        // write.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String fileName, String playlistId) {
        // Inform the calling activity that the operation failed, with the current status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one set just before this call, such as CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_ERROR_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_ERROR_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        // commit() writes synchronously on the worker thread, so the stored value is updated by
        // the time the next step runs.
        SharedPreferences settings = getSharedPreferences("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever written; a stored string that is not a
     * PlaylistManagerStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences customSharedPreferences = context.getSharedPreferences("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager", Context.MODE_PRIVATE);
        if (customSharedPreferences != null
                && customSharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistManagerStatus.valueOf(customSharedPreferences.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE use without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the status stored in the preferences, not the field, so they work from
     * any component and report the last status written, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.EXPANDING;
    }
}
