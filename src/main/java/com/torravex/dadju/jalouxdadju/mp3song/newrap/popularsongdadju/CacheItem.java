package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

/**
 * What the audio cache knows about one URL: its download or playback state, the full path of its
 * local file, whether that file is complete (pinned), and the playback progress.
 */
public class CacheItem {
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public State state = State.NONE;
    /** The full path of the local file, or null before one is chosen. */
    public String localPath;
    /** True once the file at localPath is completely downloaded. */
    public boolean pinned;
    public int progress;

    public CacheItem() {
    }

    /** A copy, so a caller on another thread reads a stable snapshot. */
    CacheItem(CacheItem other) {
        state = other.state;
        localPath = other.localPath;
        pinned = other.pinned;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
