package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

/**
 * The audio cache settings, fixed when the app is built: caching is on, and queued tracks are
 * not downloaded automatically.
 */
public final class CacheSettings {
    private static final boolean ENABLED = true;
    private static final boolean AUTO_DOWNLOAD = false;

    private CacheSettings() {
    }

    /** Whether tracks may be downloaded into the cache and cached files used. */
    public static boolean isEnabled() {
        return ENABLED;
    }

    /** Whether the screen's cache sync downloads QUEUED tracks by itself. */
    public static boolean isAutoDownload() {
        return AUTO_DOWNLOAD;
    }
}
