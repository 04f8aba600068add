package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447711$18 implements Runnable {
    Audio447711$18(final Audio447711 arg1, final AudioItem arg2) {
        super();
        this.audio = arg1;
        this.item = arg2;
        return;
    }

    @Override
    public final void run() {
        // Gives the same dialog as a null track info: only title and location come from the item,
        // and the other fields are blanked.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        return;
    }

    final Audio447711 audio;
    final AudioItem item;
}
