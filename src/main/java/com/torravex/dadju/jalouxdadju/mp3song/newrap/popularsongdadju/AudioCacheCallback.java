package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

/**
 * Marks AudioCacheService as the audio cache a screen holds (Audio447711.cacheCallback). It
 * declares no members: the screen talks to the service through its binder.
 */
public interface AudioCacheCallback {
}
