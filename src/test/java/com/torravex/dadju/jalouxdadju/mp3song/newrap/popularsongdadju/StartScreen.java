/*
 * Resolves the launcher activity from the package manager's launch intent and brings it up. It
 * then lays out the content view at 480 by 800 pixels so the RecyclerView creates its row views.
 * Finally it prints the action bar title, one line describing the player controls, and the text of
 * each row that fits on screen.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start on Robolectric: launches the manifest's launcher activity as Android would,
 * with the services' binders handed to bindService and each started service run, then prints
 * what the screen shows. Run it with: mvn -B -q test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app).bindServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        host.runStartedServices();
        Activity screen = controller.get();
        // RecyclerView only creates child views during layout. Without this measure and layout
        // pass, getChildCount would stay 0 and "(no tracks)" would be printed even when the
        // adapter has items.
        screen.findViewById(android.R.id.content).measure(
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.findViewById(android.R.id.content).layout(0, 0, 480, 800);

        System.out.println("== " + ((AppCompatActivity) screen).getSupportActionBar().getTitle() + " ==");
        System.out.println(describeControls(screen));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows that fit in the 800-pixel height exist as children, so a long list prints just
        // its first rows. Each row is cast to TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println((i + 1) + ". " + ((TextView) list.getChildAt(i)).getText());
        }
        if (list.getChildCount() == 0) {
            System.out.println("(no tracks)");
        }
    }

    /**
     * Produces "title | current / total" followed by one "[description]" per visible button, in
     * the order shuffle, previous, play, pause, next, repeat. For example, whichever of play and
     * pause is hidden is left out.
     */
    private static String describeControls(Activity screen) {
        StringBuilder line = new StringBuilder();
        line.append(text(screen, R.id.track_title)).append(" | ")
                .append(text(screen, R.id.time_current)).append(" / ").append(text(screen, R.id.time_total));
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View button = screen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                line.append(" [").append(button.getContentDescription()).append(']');
            }
        }
        return line.toString();
    }

    /**
     * Reads the text of the TextView with that id. Every id passed here must name a TextView in
     * the screen's layout.
     */
    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
