package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

/**
 * How tracks are played: streamed by the platform's media player.
 */
public enum PlayerType {
    STREAM
}
