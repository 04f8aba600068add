package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447710$17
		implements TrackInfoCallback {
	Audio447710$17(Audio447710 this$0,
			final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onTrackInfo(TrackInfo ti) {
		this$0.removeDialog(3);
		Audio447710.access$5300(this$0);
		// A null ti still completes: artist, album and artwork become empty strings, so only the
		// title and URL from val$a are filled.
		this$0.trackTitle = val$a.title;
		if (ti != null)
		{
			this$0.trackArtist = ti.artist;
			this$0.trackAlbum = ti.album;
			this$0.trackArtworkUrl = ti.artworkUrl;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackArtworkUrl = "";
		}
		
		this$0.trackComment = "";
		this$0.trackUrl = val$a.url;
		Audio447710.access$5100(this$0);
		// trackInfoReady is set before access$5500 and before dialog 2 is shown.
		this$0.trackInfoReady = true;
		Audio447710.access$5500(this$0);
		this$0.showDialog(2);
	}

	final Audio447710 this$0;
	final AudioItem val$a;
}
