/*
 * Receives the tags read for a track, or null when it has none.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
