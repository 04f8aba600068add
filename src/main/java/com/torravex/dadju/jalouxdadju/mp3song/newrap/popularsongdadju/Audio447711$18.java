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
        Audio447711.access$5300(this.audio);
        Audio447711.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;
        Audio447711.access$5100(this.audio);
        this.audio.infoChanged = true;
        this.audio.showDialog(2);
        return;
    }

    final Audio447711 audio;
    final AudioItem item;
}
