package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.widget.Toast;

final class Audio447711$19 implements Runnable {
    Audio447711$19(final Audio447711 arg1) {
        super();
        this.audio = arg1;
        return;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 before the toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
        return;
    }

    final Audio447711 audio;
}
