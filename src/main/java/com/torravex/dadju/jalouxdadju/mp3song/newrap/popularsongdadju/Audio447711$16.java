package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447711$16 implements RemoteTrackInfoTask.PlaylistCallback {

    Audio447711$16(final Audio447711 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final PlaylistData result) {
        Audio447711.access$3300(audio, item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message for later use; every other error code is dropped
        // silently.
        switch (code) {
        case -3:
        case -1:
            audio.lastErrorMessage = message;
            break;
        }
    }

    final Audio447711 audio;

    final AudioItem item;
}
