// Stand-in for the ad service: ads are not rebuilt here, so the ad layout stays empty.
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Shows no ad: the layout is emptied and hidden. */
    public static void loadInto(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** There are no ads to refresh. */
    public static void refresh() {
    }
}
