package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447710$16
		implements RemoteTrackInfoTask.PlaylistCallback {
	Audio447710$16(Audio447711 this$0,
			final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public void onResult(PlaylistData data) {
		this$0.showTrackInfo(val$a, data);
	}

	@Override
	public void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml; all other codes are dropped
		// silently.
		switch (errorCode) {
		case -3: 
		case -1: 
			this$0.lastBadHtml = errorMessage;
			break;
		default: 
			break;
		}
	}

	final Audio447711 this$0;
	final AudioItem val$a;
}
