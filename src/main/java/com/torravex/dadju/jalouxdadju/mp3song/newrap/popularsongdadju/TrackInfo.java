package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

/**
 * The tags of a track file shown in the track info dialog; a tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
