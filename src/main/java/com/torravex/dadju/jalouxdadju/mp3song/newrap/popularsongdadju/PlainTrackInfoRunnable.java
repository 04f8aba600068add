/*
 * Shows the track-info dialog for an item when there are no looked-up details: it removes dialog
 * 3, clears the pending task and item, keeps only the item's title and description, blanks artist,
 * album, year and shoutcast, and then shows dialog 2.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class PlainTrackInfoRunnable implements Runnable {
    PlainTrackInfoRunnable(final Audio447711 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset is reset together with the fields, so each new showing starts from
        // offset 0.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    final Audio447711 audio;
    final AudioItem item;
}
