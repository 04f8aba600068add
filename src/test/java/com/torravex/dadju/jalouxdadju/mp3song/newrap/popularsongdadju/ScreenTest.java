/*
 * Starts the Audio447711 activity under Robolectric, with services bound through AndroidHost, and
 * checks what it shows and what it keeps. It checks the title, the four list rows with "Live
 * Stream" last, and the idle player controls. It checks that the repeat button's choice survives a
 * restart. It checks that the cache sync drops an entry whose file is gone and keeps a downloaded
 * one. start() runs the activity through setup and then runs any services it started, so service
 * work begun during creation finishes before the assertions.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * bindServices makes the activity's bindService calls receive the services' binders, which
     * start relies on.
     */
    private final AndroidHost host = new AndroidHost(app).bindServices();

    private ActivityController<Audio447711> start() {
        ActivityController<Audio447711> controller = Robolectric.buildActivity(Audio447711.class).setup();
        host.runStartedServices();
        return controller;
    }

    @Test
    public void showsTheTracksUnderItsTitleWithTheControls() {
        Audio447711 screen = start().get();
        assertEquals("Popular Songs", screen.getSupportActionBar().getTitle());
        ViewGroup bar = (ViewGroup) screen.findViewById(R.id.toolbar);
        // Child 1 of the toolbar is taken to be the title TextView. Its text colour must differ
        // from the bar's background colour so the title stays readable.
        assertNotEquals(((ColorDrawable) bar.getBackground()).getColor(), ((TextView) bar.getChildAt(1)).getCurrentTextColor());
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Live Stream", ((AudioListAdapter) adapter).getItem(3).title);
        // With nothing played yet, the title reads "No track", play is shown and pause is hidden.
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void repeatButtonCyclesAndTheChoiceOutlivesTheScreen() {
        ActivityController<Audio447711> controller = start();
        ImageButton repeat = (ImageButton) controller.get().findViewById(R.id.indicator_repeat);
        // The first two toasts and the final drawable fit a three-step cycle. Click one gives
        // repeat one, click two gives repeat all, click three wraps round, and click four lands on
        // repeat one again.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        repeat.performClick();
        // The first screen is fully destroyed, so the second start must read the stored repeat
        // choice rather than reuse any in-memory state.
        controller.pause().stop().destroy();

        Audio447711 again = start().get();
        ImageButton indicator = (ImageButton) again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cacheSyncUnpinsAGoneFileAndPinsADownloadedOne() throws Exception {
        String remote = "http://localhost:8765/track.wav";
        File downloaded = new File(app.getFilesDir(), "tone_a.wav");
        downloaded.createNewFile();
        // Writes the activity's cache file before start with two entries. One is a remote entry
        // marked complete whose path names a file that does not exist. The other is a local entry
        // marked DOWNLOADED whose file was just created.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(remote, new File(app.getFilesDir(), "gone.wav").getPath());
        saved.setCompleted(remote, true);
        saved.setPath("tone_a.wav", downloaded.getPath());
        saved.setState("tone_a.wav", CacheItem.State.DOWNLOADED);
        saved.save(app, "Audio447711_cache.dat");
        // Running AsyncTasks inline on the calling thread makes the cache sync finish inside
        // start(), before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // isCached is expected to be false for the entry whose file is gone and true for the one
        // whose file exists.
        start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(cache.isCached(remote));
        assertTrue(cache.isCached("tone_a.wav"));
    }
}
