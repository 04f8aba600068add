/*
 * Runnable that closes the screen's dialog 3, then shows a long toast saying the track info could
 * not be got.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(final Audio447711 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 before the toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The screen whose dialog is closed; it is also the toast's context.
     */
    final Audio447711 audio;
}
