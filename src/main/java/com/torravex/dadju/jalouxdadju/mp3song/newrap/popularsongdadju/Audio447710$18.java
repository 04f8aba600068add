package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447710$18
  implements Runnable
{
  final Audio447711 this$0;
  final AudioItem val$a;

  Audio447710$18(Audio447711 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$a = paramAudioItem;
  }
  
  @Override
  @SuppressWarnings("deprecation")
  public void run()
  {
    // Path without track info: only title and description come from val$a, the other fields are blanked,
    // then showingTrackInfo is set and dialog 2 shown as on the callback path.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoItem = null;
    
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
