package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.widget.Toast;

final class Audio447710$19
  implements Runnable
{
  final Audio447711 this$0;

  Audio447710$19(Audio447711 this$0)
  {
    this.this$0 = this$0;
  }
  
  @Override
  @SuppressWarnings("deprecation")
public void run()
  {
    // Failure path: dialog 3 is removed and a long toast shown; no track field changes.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
