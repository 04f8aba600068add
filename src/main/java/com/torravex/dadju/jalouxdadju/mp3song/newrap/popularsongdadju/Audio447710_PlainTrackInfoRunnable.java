package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447710_PlainTrackInfoRunnable
  implements Runnable
{
  final Audio447711 audio;
  final AudioItem item;

  Audio447710_PlainTrackInfoRunnable(Audio447711 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  @SuppressWarnings("deprecation")
  public void run()
  {
    // Path without track info: only title and description come from the item, the other fields
    // are blanked, then showingTrackInfo is set and dialog 2 shown as on the callback path.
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
  }
}
