package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447710$17
		implements TrackInfoCallback {
	Audio447710$17(Audio447711 this$0,
			final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onTrackInfo(TrackInfo ti) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		// A null ti still completes: artist, album and year become empty strings, so only the
		// title and description from val$a are filled.
		this$0.trackInfoTitle = val$a.title;
		if (ti != null)
		{
			this$0.trackInfoArtist = ti.artist;
			this$0.trackInfoAlbum = ti.album;
			this$0.trackInfoYear = ti.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		// showingTrackInfo is set before trackInfoItem is cleared and before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}

	final Audio447711 this$0;
	final AudioItem val$a;
}
