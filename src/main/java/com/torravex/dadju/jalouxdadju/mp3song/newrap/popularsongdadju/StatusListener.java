/*
 * Callback that receives a cache entry's key and its new state.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.State state);
}
