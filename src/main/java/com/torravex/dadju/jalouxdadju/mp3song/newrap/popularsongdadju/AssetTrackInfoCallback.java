/*
 * Finishes a track-info lookup for one item on the activity: it removes dialog 3, clears the
 * pending task, fills the activity's track-info fields from the lookup result and the item, and
 * then shows dialog 2.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class AssetTrackInfoCallback implements TrackInfoCallback {
    AssetTrackInfoCallback(final Audio447711 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank and only
        // the item's title and description filled in.
        if(trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
    }

    final Audio447711 audio;
    final AudioItem item;
}
