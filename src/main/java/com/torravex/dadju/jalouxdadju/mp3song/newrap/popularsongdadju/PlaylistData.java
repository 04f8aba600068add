package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

/**
 * A live stream's status, read from the one comma-separated line of its server's SHOUTcast-style
 * /7.html page: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate, song title. The fields take the line's values as follows:
 * currentListeners = field 1, online = field 2 (1 while a source is on the air), peakListeners =
 * field 3, listenerLimit = field 4 (the most listeners the server admits), maxListeners = field 5
 * (unique listeners), bitrate = field 6 (kbps), summary() = field 7.
 */
public class PlaylistData {
    /** The one instance meaning "no status"; the screen tells it apart by identity. */
    private static final PlaylistData EMPTY = new PlaylistData(0, 0, 0, 0, 0, 0, "");

    public int online;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String title;

    public PlaylistData(int currentListeners, int online, int peakListeners, int listenerLimit,
            int maxListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.listenerLimit = listenerLimit;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The song title the server is playing, "" when none. */
    public String summary() {
        return title;
    }

    public static PlaylistData empty() {
        return EMPTY;
    }

    /**
     * Reads a /7.html page (the line, bare or wrapped in html tags); null when the page is not that
     * line. The title may itself hold commas.
     */
    static PlaylistData parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new PlaylistData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
