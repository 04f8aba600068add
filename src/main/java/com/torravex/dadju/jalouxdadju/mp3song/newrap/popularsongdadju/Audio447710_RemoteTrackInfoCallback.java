package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447710_RemoteTrackInfoCallback
		implements RemoteTrackInfoTask.PlaylistCallback {
	Audio447710_RemoteTrackInfoCallback(Audio447711 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onResult(PlaylistData data) {
		audio.showTrackInfo(item, data);
	}

	@Override
	public void onError(String errorMessage, int errorCode) {
		// Only a missing status page or a page that is not the status line keeps the message in
		// lastBadHtml; all other codes are dropped silently.
		switch (errorCode) {
		case RemoteTrackInfoTask.ERROR_NOT_STATUS_LINE: 
		case RemoteTrackInfoTask.ERROR_NO_STATUS_PAGE: 
			audio.lastBadHtml = errorMessage;
			break;
		default: 
			break;
		}
	}

	final Audio447711 audio;
	final AudioItem item;
}
