package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447711$17 implements TrackInfoCallback {
    Audio447711$17(final Audio447711 arg1, final AudioItem arg2) {
        super();
        this.audio = arg1;
        this.item = arg2;
        return;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, and dialog 2 opens only after every info field has been
        // set.
        this.audio.removeDialog(3);
        Audio447711.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null track info still opens the dialog, with artist, album and year blanked rather
        // than left over from an earlier track.
        if(trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }

        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;
        Audio447711.access$5100(this.audio);
        this.audio.infoChanged = true;
        Audio447711.access$5500(this.audio);
        this.audio.showDialog(2);
        return;
    }

    final Audio447711 audio;
    final AudioItem item;
}
