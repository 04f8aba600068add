/*
 * Drives AudioService through AndroidHost on Robolectric's shadow MediaPlayer, where every track
 * lasts 1500 ms and prepares in 100 ms. Advancing the main looper's clock with idle lets
 * preparation, track ends and scheduled errors happen. A receiver records each broadcast as its
 * state, as ERROR plus message, or as POSITION plus seek position. The tests compare that sequence
 * with the service's state and title and the playlist's current index. They cover playing from the
 * screen, next, previous and track end per repeat mode, failing items, and a playlist that must be
 * loaded first.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService as the screen and Android drive it, on Robolectric's shadow MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's broadcast, extra and action names.
     */
    private static final String P = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.";
    private static final int DURATION = 1500;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost(app);
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source is a 1.5 s track that takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 100));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // A state extra wins over an error message; a broadcast with neither is a position
                // change, -1 if it lacks the seek extra.
                heard.add(state != null ? state : error != null ? "ERROR " + error
                        : "POSITION " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
            }
        }, filter);
    }

    @Test
    public void tappedRowPlaysThenPausesSeeksAndStops() {
        host.bindServices();
        Audio447711 screen = Robolectric.buildActivity(Audio447711.class).setup().get();
        // Delivers the starts the screen made while coming up, before a row is tapped.
        host.runStartedServices();
        screen.onItemClick(0);
        host.runStartedServices();
        // 200 ms passes the 100 ms preparation, so the player reaches Playing.
        idle(200);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", service.getNowPlayingTitle());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        // A seek made directly on the service; idle(0) lets its POSITION broadcast arrive without
        // moving the clock.
        service.seekTo(700);
        idle(0);
        assertEquals(700, service.getPosition());
        host.run(new Intent(service.getStopAction(), null, app, AudioService.class));
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "POSITION 700", "Stopped"), heard);
        // After the stop the position reads -1 and the title falls back to the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingTitle());
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheRepeatMode() {
        AudioService service = host.service(AudioService.class);
        Playlist tones = playlist("Audio447711/tones", asset("tone_a.wav", "Tone A"), asset("tone_e.wav", "Tone E"));
        service.setPlaylist(tones);
        // Per repeat mode: the track after NEXT on the last, after PREVIOUS on the first, and
        // after the last one ends (-1: stopped).
        int[][] expected = {{1, 0, -1}, {1, 0, 1}, {0, 1, 0}};
        for (Playlist.Repeat repeat : Playlist.Repeat.values()) {
            service.setRepeatMode(repeat);
            int[] track = expected[repeat.ordinal()];
            start(service, 1);
            send(service.getNextAction());
            assertPlaying(service, tones, track[0]);
            start(service, 0);
            send(service.getPreviousAction());
            assertPlaying(service, tones, track[1]);
            start(service, 1);
            // 1700 ms covers 100 ms of preparation and the 1500 ms track, so the track ends and
            // the repeat mode picks what follows.
            idle(DURATION + 200);
            if (track[2] < 0) {
                assertEquals(AudioService.PlaybackState.Stopped, service.getState());
                assertFalse(service.hasTrack());
            } else {
                assertPlaying(service, tones, track[2]);
            }
        }
    }

    @Test
    public void unopenableItemAndPlayerErrorStopWithAnError() {
        AudioService service = host.service(AudioService.class);
        String broken = "http://localhost/broken.wav";
        MediaInfo failing = new MediaInfo(DURATION, 100);
        // Playback of the broken url fails 500 ms in, with what 1 and extra 0.
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), failing);
        service.setPlaylist(playlist("Audio447711/bad", asset("absent.wav", "Absent"),
                new AudioItem(broken, "Broken", "", AudioItem.Type.REMOTE)));

        start(service, 0);
        // The first Stopped comes from the stop that start() sends; the asset that cannot be
        // opened then stops again and reports an error.
        assertEquals(Arrays.asList("Stopped", "Stopped", "ERROR Unable to play Absent"), heard);
        assertFalse(service.hasTrack());

        heard.clear();
        start(service, 1);
        assertTrue(service.isStreaming());
        // 600 ms is the 100 ms preparation plus the 500 ms offset of the scheduled error.
        idle(600);
        assertEquals(Arrays.asList("Stopped", "Preparing", "Playing", "Stopped", "ERROR Unable to play Broken"), heard);
        assertFalse(service.isStreaming());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManager() throws Exception {
        Playlist saved = playlist("Audio447711/saved", asset("tone_a.wav", "Tone A"), asset("tone_e.wav", "Tone E"));
        new Playlist.PlaylistLoader(saved).save(app, "saved.json");
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(playlist("Audio447711/held", asset("tone_a.wav", "Tone A")));
        // PLAY names track 1 of a playlist the service does not hold, with its title and a
        // PendingIntent that starts the manager's load of saved.json.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio447711/saved")
                .putExtra(P + "extra.TITLE", "Tone E")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio447711_PlaylistManager.createLoadIntent(app, "saved.json"), 0));
        // The service prepares and shows the given title before the playlist itself is there.
        host.run(play);
        assertTrue(service.isPreparing());
        assertEquals("Tone E", service.getNowPlayingTitle());

        // Runs the manager's load; the service then plays track 1 of the loaded playlist.
        host.runStartedServices();
        idle(200);
        assertEquals("Audio447711/saved", service.getPlaylist().id);
        assertPlaying(service, service.getPlaylist(), 1);

        // A new version of the playlist replaces it at the same track.
        Playlist newer = playlist("Audio447711/saved", asset("tone_a.wav", "Tone A"), asset("tone_e.wav", "Tone E"));
        // Same id as the playing playlist, so it replaces it and playback stays at track 1.
        AudioService.onPlaylistExpanded(newer);
        idle(0);
        assertSame(newer, service.getPlaylist());
        assertPlaying(service, newer, 1);

        // autoPlay plays a handed-in playlist from startIndex once nothing plays.
        send(service.getStopAction());
        service.startIndex = 1;
        service.setAutoPlay(true);
        AudioService.onPlaylistLoaded(playlist("Audio447711/auto", asset("tone_a.wav", "Tone A"), asset("tone_e.wav", "Tone E")));
        idle(200);
        assertEquals("Audio447711/auto", service.getPlaylist().id);
        assertPlaying(service, service.getPlaylist(), 1);
    }

    @Test
    public void timeFormatterShowsMinutesAndHours() {
        // -1 is clamped to 0 ms; 65999 ms truncates to 65 s, which is 1:05; 3723000 ms is 3723 s,
        // which is 1 h 2 min 3 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("1:02:03", TimeFormatter.format(3_723_000));
    }

    /**
     * Stopping first means each start begins from Stopped, which adds a Stopped broadcast.
     */
    private void start(AudioService service, int index) {
        send(service.getStopAction());
        host.run(new Intent(service.getStartAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void send(String action) {
        host.run(new Intent(action, null, app, AudioService.class));
    }

    private static void assertPlaying(AudioService service, Playlist playlist, int index) {
        idle(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(index).title, service.getNowPlayingTitle());
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs whatever falls due, so the player's callbacks
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Playlist playlist(String id, AudioItem... items) {
        Playlist playlist = new Playlist(id, new ArrayList<>(Arrays.asList(items)));
        playlist.folder = "Audio447711";
        return playlist;
    }

    private static AudioItem asset(String uri, String title) {
        return new AudioItem(uri, title, "", AudioItem.Type.ASSET);
    }
}
