/*
 * Closes managed dialog 3 on the given Audio447711 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.widget.Toast;

final class Audio447710_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio447711 audio;

  Audio447710_TrackInfoErrorRunnable(Audio447711 audio)
  {
    this.audio = audio;
  }
  
  @Override
  @SuppressWarnings("deprecation")
public void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
