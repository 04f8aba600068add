/*
 * Drives AudioCacheService end to end against a local HttpServer, with each started service
 * delivered through AndroidHost by run(). It exercises the screen's context menu, direct
 * downloads, cancel, overwrite and switching of the cache file. The server thread records each
 * request's Accept header, and for slow paths it blocks on the two latches so a download can be
 * caught half way. A receiver registered in setUp collects the cache's result broadcasts with the
 * prefix stripped. The tests check those names, item states, files on disk and saved cache maps.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache as the screen and Android drive it, downloading from a server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the cache's action and broadcast names; the receiver strips it, so broadcasts
     * holds names like AudioCache.broadcast.DOWNLOADED.
     */
    private static final String P = "com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.";
    /**
     * The body served for audio paths; setUp fills it so file contents can be compared byte for
     * byte.
     */
    private static final byte[] AUDIO = new byte[30000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test, so each test starts with no broadcast manager instance or registered cache
     * maps left from the last one.
     */
    private final AndroidHost host = new AndroidHost(app);
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    private final List<String> accepts = new CopyOnWriteArrayList<>();  // filled by the server thread
    /**
     * Counted down by the server once half of a slow body is sent; the test waits on it before
     * cancelling.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Counted down by the test to let the server send the rest of a slow body; the server stops
     * waiting after 5 s anyway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() {
        // The cast keeps the low byte, so AUDIO[300] is 44.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Deletions run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void screenDownloadsTheRemoteTrackFindsItCachedThenDeletesIt() throws Exception {
        // Any path not starting with /missing, /page or /slow gets the full audio.
        String url = serve() + "/track.wav";
        host.bindServices();
        Audio447711 screen = Robolectric.buildActivity(Audio447711.class).setup().get();
        run();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Points row 2 of the screen's playlist at the local server so the menu actions below act
        // on it.
        ReflectionHelpers.<Playlist>getField(screen, "currentPlaylist").getItem(2).uri = url;

        // Group 11 on row 2: as the asserts show, the track is downloaded to the cache, DOWNLOADED
        // is broadcast and AudioService is started with a PLAY action.
        screen.onContextItemSelected(menuItem(11, 2));
        run();
        String path = cache.getPath(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.isCached(url));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(started.stream().anyMatch(i -> (i.getComponent().getClassName().equals(AudioService.class.getName())
                && i.getAction().endsWith("audio.action.PLAY"))));
        assertEquals(1, downloads());
        assertTrue(app.getFileStreamPath("Audio447711_cache.dat").exists());

        // Group 12 on the same row finds the file cached: ALREADY_IN_CACHE, no second audio
        // request, and the cache service has left the foreground.
        screen.onContextItemSelected(menuItem(12, 2));
        run();
        assertTrue(broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(1, downloads());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Group 19 deletes the cached file and drops the url from the cache.
        screen.onContextItemSelected(menuItem(19, 2));
        run();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void notFoundAndHtmlAnswersEndInErrorWithoutAFile() throws Exception {
        String base = serve();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // /missing answers 404, and /page answers 200 with text/html; both must end in ERROR.
        for (String url : new String[] {base + "/missing.wav", base + "/page.wav"}) {
            cache.download(url);
            run();
            assertEquals(url, CacheItem.State.ERROR, cache.getItem(url).state);
            assertFalse(new File(cache.getPath(url)).exists());
        }
        assertEquals(List.of("AudioCache.broadcast.ERROR", "AudioCache.broadcast.ERROR"), broadcasts);
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesThePartialFile() throws Exception {
        String url = serve() + "/slow.wav";
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(url);
        // Driven by hand, not through run(), so the test can act while the first job is still
        // running on the IntentService's worker thread.
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until 15000 of the 30000 bytes are sent, so the download is mid-stream when
        // cancelled.
        assertTrue(halfSent.await(5, TimeUnit.SECONDS));

        // cancel queues another start for the downloader, which is handed over next while the
        // first job still blocks on the server.
        cache.cancel(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server finish the body; idling the worker looper then waits for the download
        // job to end.
        release.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        run();
        assertEquals(CacheItem.State.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void overwriteDownloadsToAFreshPathAndDeletesTheOldFile() throws Exception {
        String url = serve() + "/song.wav";
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(url);
        run();
        String oldPath = cache.getPath(url);

        // The second argument true is the overwrite the test names: the file is fetched again to a
        // new path and the old one is deleted, which shows up as DELETED between the two
        // DOWNLOADED broadcasts.
        cache.download(url, true, false, null);
        run();
        String newPath = cache.getPath(url);
        assertNotEquals(oldPath, newPath);
        assertFalse(new File(oldPath).exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(newPath).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(List.of("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.DOWNLOADED"), broadcasts);
    }

    @Test
    public void setFileSavesTheCacheAndMergeAndDeleteFoldsItIntoTheNextFile() throws Exception {
        String url = serve() + "/song.wav";
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Switches to audio_cache.dat before downloading, so the entry lands in that map.
        cache.setFile("audio_cache.dat");
        run();
        cache.download(url);
        run();
        String path = cache.getPath(url);

        // Switching writes audio_cache.dat and moves to a map that does not track the url.
        cache.setFile("Audio447711_cache.dat");
        run();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertFalse(cache.isTracked(url));

        // Only the saved file is left of the old cache.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Folds the saved entries into the current map, keeping the url's old path, and deletes
        // the file.
        cache.mergeAndDelete("audio_cache.dat");
        run();
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getPath(url));
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());

        // A SAVE_CACHE start writes the current map; loading it back shows the merged entry was
        // kept.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        run();
        AudioCacheMap saved = AudioCacheMap.load(app, "Audio447711_cache.dat");
        assertTrue(saved.isCached(url));
        assertEquals(path, saved.getPath(url));
    }

    @Test
    public void aDownloadFinishingUnderAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String url = serve() + "/song.wav";
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setFile("one.dat");
        run();
        Intent play = new Intent("test.audio.action.PLAY", null, app, AudioService.class);
        // Third argument true with a PendingIntent: when the download ends, that PLAY intent shows
        // up among the started ones.
        cache.download(url, false, true, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        // Switching before run() means the download finishes while two.dat is current, yet it is
        // recorded in one.dat.
        cache.setFile("two.dat");
        run();
        AudioCacheMap one = AudioCacheMap.load(app, "one.dat");
        assertTrue(one.isCached(url));
        assertEquals(CacheItem.State.DOWNLOADED, one.getState(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(one.getPath(url)).toPath()));
        assertFalse(cache.isTracked(url));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(started.stream().anyMatch(i -> "test.audio.action.PLAY".equals(i.getAction())));
    }

    /** Runs the started services as AndroidHost does; the autoplay PLAY is only recorded. */
    private void run() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            // Playback is not under test here, so AudioService's PLAY is kept from the host and
            // only checked through started.
            if (!intent.getComponent().getClassName().equals(AudioService.class.getName())
                    || !intent.getAction().endsWith("audio.action.PLAY")) {
                host.run(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Requests for audio, as the downloader sends them (the screen may ask for track info too). */
    private long downloads() {
        return accepts.stream().filter("audio/*"::equals).count();
    }

    /**
     * The group id chooses the screen's menu action and the item id the row.
     */
    private static RoboMenuItem menuItem(int groupId, int itemId) {
        RoboMenuItem item = new RoboMenuItem(itemId);
        item.setGroupId(groupId);
        return item;
    }

    /**
     * /missing* answers 404, /page* an HTML page, /slow* sends part of the audio and waits for
     * release, anything else the audio. Returns the base URL.
     */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port; the returned URL reads it back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = path.startsWith("/page") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Slow paths send 15000 bytes first; for the others half is 0, so the first write
                // sends nothing and the second sends all 30000.
                int half = path.startsWith("/slow") ? body.length / 2 : 0;
                out.write(body, 0, half);
                out.flush();
                if (half > 0) {
                    halfSent.countDown();
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException | java.io.IOException e) {
                // The client went away (a cancelled download).
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }
}
