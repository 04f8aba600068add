package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class RemoteTrackInfoCallback implements RemoteTrackInfoTask.PlaylistCallback {

    RemoteTrackInfoCallback(final Audio447711 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final PlaylistData result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // A missing status page or a page that is not the status line keeps the message for later
        // use and gives the plain dialog; any other error closes the progress dialog with a toast.
        switch (code) {
        case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE:
        case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE:
            audio.lastBadHtml = message;
            new PlainTrackInfoRunnable(audio, item).run();
            break;
        default:
            new TrackInfoErrorRunnable(audio).run();
        }
    }

    final Audio447711 audio;

    final AudioItem item;
}
