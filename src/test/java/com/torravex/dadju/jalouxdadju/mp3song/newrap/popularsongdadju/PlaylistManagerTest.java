/*
 * Drives the two playlist manager services under Robolectric with the LOAD, EXPAND and CANCEL
 * intents the screen builds, and records every local broadcast they send, in arrival order, as
 * "NAME" or "NAME:STATUS". Each test first registers a receiver for one manager's action prefix.
 * It then runs intents through AndroidHost and checks three things: the broadcast list, the status
 * returned by readStatus, and the manager's current playlist. Within a test, the file that EXPAND
 * saves is the file a later LOAD reads. The cancel test reaches into IntentService's worker looper
 * so that a LOAD waits behind blocked work when CANCEL arrives.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** LOAD, EXPAND, SAVE and CANCEL sent to the playlist managers as the screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key the managers read is this prefix plus a name such as STATUS or FILENAME, so
     * renaming an extra in the managers means changing it here too.
     */
    private static final String EXTRA = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.";
    /**
     * The playlist file in app-private storage: SAVE_AFTER_EXPANDING writes it and LOAD reads it.
     * Tests overwrite it with "{not json" to force a failed load.
     */
    private static final String FILE = "Audio447711_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost(app);
    /**
     * Filled by the receiver from listen in delivery order, so the assertions compare whole
     * sequences and indexes such as get(3) count every earlier broadcast.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * The receiver keeps only the text after the last dot of the action, and adds ":" plus STATUS
     * when that extra is present. For example, prefix + "broadcast.PLAYLIST_NOT_LOADED" with
     * status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent only matches a filter that lists every category the intent carries, so adding
        // DEFAULT lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(status != null ? name + ":" + status : name);
            }
        }, filter);
    }

    /**
     * Builds an explicit EXPAND intent carrying the four string-array resource ids and the file
     * name. SAVE_AFTER_EXPANDING set to true is what makes PLAYLIST_SAVED follow
     * PLAYLIST_EXPANDED.
     */
    private static Intent expandIntent(Context context, String prefix, Class<?> manager) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio447711_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio447711_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio447711_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio447711_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Gives an expander with only its key set and no resources. Its build is the starting playlist
     * that EXPAND replaces, and saving that build gives a playlist file that exists on disk.
     */
    private static Playlist.PlaylistExpander placeholder(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio447711/playlist_873140_679314_447711";
        return expander;
    }

    /**
     * MAX_AGE_MILLISECS decides freshness. A value of 0 loads a file of any age in these tests,
     * while 1 against a file written 5 ms earlier is reported as STALE.
     */
    private Intent loadIntent(String prefix, Class<?> manager, long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD", null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackEqual() {
        String prefix = Audio447711_PlaylistManager.ACTION_PREFIX;
        listen(prefix);
        // The service is handed the placeholder first, so the assertSame below proves that EXPAND
        // passes its new playlist object to the service rather than leaving the old one there.
        Audio447711_PlaylistManager.setCurrentPlaylist(placeholder(app).build());
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(Audio447711_PlaylistManager.getCurrentPlaylist());
        host.run(expandIntent(app, prefix, Audio447711_PlaylistManager.class));
        Playlist expanded = Audio447711_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertSame(expanded, service.getPlaylist());
        assertEquals(PlaylistManagerStatus.SAVED, Audio447711_PlaylistManager.readStatus(app));

        // A one-day max age against a file just saved gives FRESH. The loaded playlist must be a
        // new object that equals the expanded one, with the folder Audio447711 kept through the
        // save and load.
        host.run(loadIntent(prefix, Audio447711_PlaylistManager.class, 86400000L));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        assertEquals(PlaylistManagerStatus.FRESH, Audio447711_PlaylistManager.readStatus(app));
        Playlist loaded = Audio447711_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != expanded && loaded.isEqualTo(expanded));
        assertEquals("Audio447711", loaded.folder);
    }

    @Test
    public void theOtherManagerDoesTheSameUnderItsOwnNames() throws Exception {
        // Runs the same flow for the second manager, whose prefix comes from a static getter
        // rather than a constant.
        String prefix = Audio447710_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audio447710_PlaylistManager.setCurrentPlaylist(placeholder(app).build());
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(Audio447710_PlaylistManager.getCurrentPlaylist());
        host.run(expandIntent(app, prefix, Audio447710_PlaylistManager.class));
        assertSame(Audio447710_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        host.run(loadIntent(prefix, Audio447710_PlaylistManager.class, 0L));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        assertEquals(PlaylistManagerStatus.FRESH, Audio447710_PlaylistManager.readStatus(app));
        assertEquals(4, Audio447710_PlaylistManager.getCurrentPlaylist().size());

        // Mode 0 (MODE_PRIVATE) replaces the file's contents, so the next load cannot parse it.
        // The result is the fourth broadcast, index 3, after the three from the successful flow.
        app.openFileOutput(FILE, 0).write("{not json".getBytes());
        host.run(loadIntent(prefix, Audio447710_PlaylistManager.class, 0L));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", broadcasts.get(3));
    }

    @Test
    public void missingFileIsNotFoundAndOldFileIsStale() throws Exception {
        String prefix = Audio447711_PlaylistManager.ACTION_PREFIX;
        listen(prefix);
        // No file has been saved yet in this test, so the first load reports NOT_FOUND rather than
        // an error.
        host.run(loadIntent(prefix, Audio447711_PlaylistManager.class, 86400000L));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, Audio447711_PlaylistManager.readStatus(app));

        new Playlist.PlaylistLoader(placeholder(app).build()).save(app, FILE);
        // The 5 ms sleep makes the file older than the 1 ms max age used next, which produces
        // STALE instead of a load.
        Thread.sleep(5);
        host.run(loadIntent(prefix, Audio447711_PlaylistManager.class, 1L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE"), broadcasts);

        // The two earlier not-loaded broadcasts put this error at index 2.
        app.openFileOutput(FILE, 0).write("{not json".getBytes());
        host.run(loadIntent(prefix, Audio447711_PlaylistManager.class, 0L));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", broadcasts.get(2));
    }

    @Test
    public void cancelStopsTheLoadWaitingBehindRunningWork() throws Exception {
        String prefix = Audio447711_PlaylistManager.ACTION_PREFIX;
        listen(prefix);
        new Playlist.PlaylistLoader(placeholder(app).build()).save(app, FILE);
        // create() alone starts the IntentService's worker thread without queueing any intent.
        ServiceController<Audio447711_PlaylistManager> controller = Robolectric.buildService(Audio447711_PlaylistManager.class).create();
        Audio447711_PlaylistManager manager = controller.get();
        // IntentService keeps its worker looper in the private field mServiceLooper, which is read
        // through reflection so the test can post work straight onto it.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(manager);
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the worker until the latch is released, so the LOAD started next sits in the
        // queue behind this task.
        new Handler(worker).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        manager.onStartCommand(loadIntent(prefix, Audio447711_PlaylistManager.class, 0L), 0, 1);
        // CANCEL arrives while the LOAD is still queued. The expected result is a single
        // ERROR:CANCELLED_LOADING with no PLAYLIST_LOADED, and the service stopping itself.
        manager.onStartCommand(new Intent(Audio447711_PlaylistManager.ACTION_CANCEL, null, app, Audio447711_PlaylistManager.class), 0, 2);
        busy.countDown();
        // The worker looper is drained first, so the queued work runs. Then the main looper is
        // drained, since LocalBroadcastManager delivers to receivers there.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), broadcasts);
        assertTrue(shadowOf(manager).isStoppedBySelf());
    }
}
