package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447710_AssetTrackInfoCallback
		implements TrackInfoCallback {
	Audio447710_AssetTrackInfoCallback(Audio447711 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// A null ti still completes: artist, album and year become empty strings, so only the
		// title and description from the item are filled.
		audio.trackInfoTitle = item.title;
		if (ti != null)
		{
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// showingTrackInfo is set before trackInfoItem is cleared and before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}

	final Audio447711 audio;
	final AudioItem item;
}
