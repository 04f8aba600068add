/*
 * Tests SetRingtoneService, which copies a track into a public sound folder, inserts it into
 * MediaStore and makes it the default ringtone, notification sound or alarm, broadcasting
 * RINGTONE_SET or ERROR. MediaStore is replaced by an in-memory provider, so tests can read the
 * inserted rows and make insertion fail. setUp marks external storage as mounted and grants the
 * write permissions. One test goes through the screen's context menu for an asset track and each
 * sound kind, and checks the live-stream refusal and that the ringtone group disappears on a
 * device without a phone. The other starts the service directly, with a remote URL served by a
 * local HTTP server and with failing steps.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    /** The host's MediaStore: keeps inserted rows in memory, answers their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Row ids are 1-based and follow insertion order. On the first insert, the key is size 0 +
         * 1 = 1 and the returned URI ends in the new size, 1, so the key and the id always agree.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * When set, insert returns null, which the second test expects the service to report as
         * ERROR without changing the default.
         */
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) return null;
            rows.put(rows.size() + 1L, values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Answers the MIME type stored for the URI's id, or null for an id never inserted.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost(app);
        // "media" is MediaStore's authority, so the service's MediaStore URIs reach this provider
        // instead of a real one.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_SETTINGS");
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction()); }
        }, filter);
    }

    @Test
    public void screenSetsAssetTrackAsEachKindOfSound() throws Exception {
        host.bindServices();
        // A GSM phone makes the context menu offer group 1, the ringtone group. Switching the
        // phone type to NONE later removes it.
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        Audio447711 screen = Robolectric.buildActivity(Audio447711.class).setup().get();
        host.runStartedServices();
        byte[] tone;
        // The expected bytes are those of the asset tone_a.wav, which the track at list position 0
        // is expected to copy.
        try (InputStream in = app.getAssets().open("Audio447711/tone_a.wav")) {
            tone = in.readAllBytes();
        }
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Groups 1, 2 and 3 map to ringtone, notification and alarm. Each pass runs the service
        // that the menu item started, then follows the new default URI to its row. The row's DATA
        // file must sit in the matching public directory, hold the asset's bytes and carry the
        // title "Tone A". One more RINGTONE_SET broadcast must also have arrived.
        for (int group = 1; group <= 3; group++) {
            assertTrue(screen.onContextItemSelected(menuItem(group, 0)));
            host.runStartedServices();
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            ContentValues row = media.rows.get(ContentUris.parseId(uri));
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(dirs[group - 1]), file.getParentFile());
            assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
            assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(group, broadcasts.size());
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(group - 1));
        }

        // Position 3 is the live stream. Choosing it as a notification sound only shows a toast
        // naming that sound kind, and starts no copy.
        screen.onContextItemSelected(menuItem(2, 3));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        assertTrue(groupsOfContextMenu(screen).contains(1));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(groupsOfContextMenu(screen).contains(1));
        assertTrue(groupsOfContextMenu(screen).containsAll(Arrays.asList(2, 3)));
    }

    @Test
    public void remoteTrackIsCopiedFromItsUrl_andErrorIsBroadcastWhenAStepFails() throws Exception {
        byte[] bytes = "RIFF remote".getBytes();
        // Port 0 lets the system pick a free port. The handler serves the bytes for a request
        // without a query string and 404 otherwise, where -1 as the length means no response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getQuery() == null;
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            exchange.getResponseBody().write(found ? bytes : new byte[0]);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/track.wav";
        try {
            host.run(setIntent(new AudioItem(url, "Remote Tone", "", AudioItem.Type.REMOTE), TYPE_NOTIFICATION));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION);
            File file = new File(media.rows.get(ContentUris.parseId(set)).getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

            // An HTTP error leaves the earlier copy of the same file and the default as they were.
            host.run(setIntent(new AudioItem(url + "?gone", "Remote Tone", "", AudioItem.Type.REMOTE), TYPE_NOTIFICATION));
            // The failed download must leave the bytes written earlier in place, and keep the
            // notification default pointing at the same URI.
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
            assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));

            // A missing asset and a refused insert each end in ERROR, and the alarm default stays
            // null. So the full broadcast list is one RINGTONE_SET followed by three ERRORs.
            host.run(setIntent(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), TYPE_ALARM));
            media.refuse = true;
            host.run(setIntent(new AudioItem("tone_e.wav", "Tone E", "", AudioItem.Type.ASSET), TYPE_ALARM));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
            assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR,
                    SetRingtoneService.BROADCAST_ERROR, SetRingtoneService.BROADCAST_ERROR), broadcasts);
        } finally {
            server.stop(0);
        }
    }

    /**
     * The track position is passed as the menu item's id, and the group selects the sound kind.
     */
    private static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /**
     * Builds the context menu the way the screen does on a long press, and collects the group id
     * of every item so the tests can see which sound kinds are offered.
     */
    private static Set<Integer> groupsOfContextMenu(Audio447711 screen) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, 0);
        Set<Integer> groups = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Builds the explicit intent with the item, the asset folder and one of RingtoneManager's
     * TYPE_ constants.
     */
    private Intent setIntent(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio447711")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    }
}
