package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast-style status page /7.html and hands the status to
 * the callback on the main thread. A server that has no such page (error -1) or whose page is not
 * the status line (error -3) is reported with the stream URL as message, so the screen stops asking
 * it; a network failure is error -2, with the failure's message.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, PlaylistData> {
    public interface PlaylistCallback {
        void onResult(PlaylistData data);

        void onError(String message, int code);
    }

    static final int ERROR_NO_STATUS_PAGE = -1;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_NOT_STATUS_LINE = -3;
    private static final int TIMEOUT_MILLIS = 15000;
    /** The page is one short line; reading stops here should a server send its stream instead. */
    private static final int MAX_PAGE_CHARS = 4096;

    private final PlaylistCallback callback;
    private String errorMessage;
    private int errorCode;

    public RemoteTrackInfoTask(PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistData doInBackground(String... urls) {
        String streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers give the status page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(streamUrl, ERROR_NO_STATUS_PAGE);
            }
            PlaylistData data = PlaylistData.parse(read(connection));
            return data != null ? data : fail(streamUrl, ERROR_NOT_STATUS_LINE);
        } catch (IOException e) {
            return fail(String.valueOf(e.getMessage()), ERROR_NETWORK);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistData data) {
        if (data != null) {
            callback.onResult(data);
        } else {
            callback.onError(errorMessage, errorCode);
        }
    }

    private PlaylistData fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            char[] buffer = new char[1024];
            for (int n; page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1; ) {
                page.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }
}
