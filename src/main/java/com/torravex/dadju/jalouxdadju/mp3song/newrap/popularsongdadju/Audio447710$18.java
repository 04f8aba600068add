package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

final class Audio447710$18
  implements Runnable
{
  final Audio447710 this$0;
  final AudioItem val$a;

  Audio447710$18(Audio447710 this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    this.val$a = paramAudioItem;
  }
  
  @Override
  @SuppressWarnings("deprecation")
  public void run()
  {
    // Path without track info: only title and URL come from val$a, the other fields are blanked,
    // then trackInfoReady is set and dialog 2 shown as on the callback path.
    this.this$0.removeDialog(3);
    Audio447710.access$5300(this.this$0);
    Audio447710.access$5500(this.this$0);
    
    this.this$0.trackTitle = this.val$a.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackArtworkUrl = "";
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.val$a.url;
    Audio447710.access$5100(this.this$0);
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
