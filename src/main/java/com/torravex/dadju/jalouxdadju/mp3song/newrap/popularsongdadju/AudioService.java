/*
 * Plays one Playlist at a time in a service that is both started and bound. It drives a single
 * MediaPlayer through Stopped, Preparing, Playing and Paused, and broadcasts each change locally.
 * Commands arrive as intents in onStartCommand. A PLAY for a playlist the service does not hold
 * records a pending request and fires the caller's load PendingIntent; the manager later calls
 * onPlaylistLoaded or onPlaylistExpanded, which posts the playlist to the main thread for the live
 * instance kept in a static weak reference. startTrack builds a new player for each track from an
 * asset, a cached file or the network URL, and onCompletion either advances or stops. Failures go
 * through fail, which stops the service and broadcasts ERROR.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with the platform's MediaPlayer. Started with the actions below
 * and bound by the screens, which follow it through the broadcasts it sends on the
 * LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Actions, extras and broadcasts all share this prefix, so senders and receivers must use
     * these exact constants.
     */
    private static final String PREFIX = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * setState copies the state into Playlist.state and broadcasts its name under EXTRA_STATE.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running instance, for the playlist managers' calls. */
    private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

    /** Where play starts when a PLAY names no track of the playlist, or autoPlay takes a playlist. */
    public int startIndex;

    /**
     * Used once: takePlaylist turns it off after it starts a handed-in playlist.
     */
    private boolean autoPlay;
    /**
     * takePlaylist replaces this reference as a whole, and setState writes the playback state into
     * whatever playlist it holds.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Each start intent sets this from its EXTRA_PLAYER_TYPE ordinal, or keeps it when the extra
     * is absent. Every STATE_CHANGED broadcast repeats it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A new instance is made for each track. The mp == player checks in the callbacks ignore any
     * player that has since been replaced.
     */
    private MediaPlayer player;
    /** The item the player holds, null when stopped. */
    private AudioItem currentItem;
    /**
     * open sets this for the current player, and releasePlayer resets it to false.
     */
    private boolean streaming;
    /** A PLAY waiting for its playlist to be handed in. */
    private String pendingPlaylistId;
    /**
     * clearPending does not reset this; it is only read when pendingPlaylistId matches a handed-in
     * playlist.
     */
    private int pendingIndex;
    private String pendingTitle;

    /** A playlist manager has loaded a playlist: hands it to the running service. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager has expanded a playlist: hands it to the running service. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Posting to the main looper runs takePlaylist on the main thread, the same thread as
        // onStartCommand, whichever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If no service is running, or the instance has been collected, the playlist is
                // dropped.
                AudioService service = instance.get();
                if (service != null && playlist != null) {
                    service.takePlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This replaces any earlier instance; onDestroy clears the reference only while it still
        // points to this one.
        instance = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Without this check, an instance being destroyed could unregister a newer instance that
        // was created before it.
        if (instance.get() == this) {
            instance = new WeakReference<AudioService>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service through the binder's weak reference.
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with no action are ignored, and the player type is left unchanged.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // This runs for every action, PAUSE and STOP included. The extra must be a valid
        // PlayerType ordinal; if it is absent, the current type is kept.
        playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal())];
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A playlist is requested only when the intent names one different from the held
            // playlist. A PLAY with no id, or with the held id, plays from the current playlist;
            // for example, index -1 resumes or starts its current track.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored while Preparing, Paused or Stopped, so player is non-null whenever
            // pause runs.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist is only moved when advance or previous returns true. moveTo then plays
            // the new current index, or just announces it if playback is stopped.
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                moveTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                moveTo(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** When on, the next playlist a manager hands in is played from startIndex if nothing plays. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * With no playlist the repeat mode is not kept, and getRepeatMode reports OFF.
     */
    public void setRepeatMode(Playlist.Repeat repeat) {
        if (playlist != null) {
            playlist.repeat = repeat;
        }
    }

    public Playlist.Repeat getRepeatMode() {
        return playlist != null ? playlist.repeat : Playlist.Repeat.OFF;
    }

    public Playlist.Mode getShuffleMode() {
        return playlist != null ? playlist.mode : Playlist.Mode.SEQUENTIAL;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Whether the held track plays from the network rather than from the app or the cache. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The held track's length in ms, -1 until it is prepared. */
    public int getDuration() {
        // Only Playing and Paused count as prepared, since querying a MediaPlayer that is still
        // preparing is not valid.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The play position in ms, -1 until the track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingTitle() {
        if (currentItem != null) {
            return titleOf(currentItem);
        }
        // While a PLAY waits for its playlist, the title it carried is shown; otherwise the
        // no_track string is returned.
        if (pendingPlaylistId != null && pendingTitle != null) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    public void seekTo(int millis) {
        // Seeks made before preparation are dropped. The broadcast carries the requested position,
        // not the one the player actually lands on.
        if (isPrepared()) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public String getStartAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player starts; a callback from a player that has been replaced is
        // ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // If the playlist does not advance, playback stops and the service stops itself.
        if (playlist != null && playlist.advance(Playlist.Advance.TRACK_END)) {
            // startTrack is called here rather than play, so the next item starts even if it
            // equals the current one, as when one track repeats. play would only see the same item
            // and leave it alone.
            startTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            fail(getString(R.string.unable_to_play, titleOf(currentItem)));
        }
        return true;
    }

    /**
     * Plays the track at index; an index outside the playlist means its current track, or
     * startIndex when it has none. The track the player already holds is resumed, not restarted.
     */
    private void play(int index) {
        // Any pending request is dropped first, so a direct PLAY replaces a playlist that is still
        // loading.
        clearPending();
        if (playlist == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValid(index)) {
            // For example, with index -1 and a valid current index of 3, track 3 plays. If the
            // current index is invalid too, startIndex is tried, and if that also fails, play
            // fails.
            index = playlist.isValid(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        if (!playlist.isValid(index)) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // When type, uri and title match, the player already holds this track. A paused track
        // resumes, and a playing or preparing one is left as it is.
        if (currentItem != null && currentItem.isSameAs(playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /** After NEXT or PREVIOUS: plays the new current track unless playback is stopped. */
    private void moveTo(int index) {
        // A null currentItem means nothing is held, so the new index is only announced.
        if (currentItem != null) {
            startTrack(index);
        } else {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        }
    }

    private void startTrack(int index) {
        // The old player is released before the index changes, so only one MediaPlayer is alive at
        // a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        MediaPlayer mp = new MediaPlayer();
        // The stream type must be set before prepare for it to take effect.
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            // If open fails, the new player is released and fail stops playback, which clears
            // currentItem; the old player was already released above.
            streaming = open(mp, item);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            mp.release();
            fail(getString(R.string.unable_to_play, titleOf(item)));
            return;
        }
        // These fields are assigned only after open succeeds, so a failed open never leaves player
        // pointing at a released instance.
        player = mp;
        currentItem = item;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, titleOf(item)));
        // Preparing asynchronously keeps network buffering off the main thread; onPrepared then
        // starts playback.
        mp.prepareAsync();
    }

    /** Sets the player's data source for the item; true when it plays from the network. */
    private boolean open(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder when it is non-empty: folder songs
            // and uri a.mp3 give songs/a.mp3.
            String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            }
            return false;
        }
        // The cache map is keyed by the folder plus _cache.dat, so folder music gives
        // music_cache.dat; a null folder gives null_cache.dat through string concatenation.
        AudioCacheMap map = AudioCacheService.getCacheMap(playlist.folder + "_cache.dat");
        // A cached file is used only if the map lists it and the file still exists; otherwise the
        // remote uri is streamed.
        if (map != null && map.isCached(item.uri) && new File(map.getPath(item.uri)).exists()) {
            mp.setDataSource(map.getPath(item.uri));
            return false;
        }
        mp.setDataSource(item.uri);
        return true;
    }

    /** Asks the playlist's manager to load it; the PLAY waits until the playlist is handed in. */
    private void requestPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        // Whatever is playing stops at once, so the old track does not keep playing while the new
        // playlist loads.
        releasePlayer();
        currentItem = null;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;
        boolean sent = false;
        // With no load intent, or one that was cancelled, nothing will deliver the playlist, so
        // the request fails.
        if (loadIntent != null) {
            try {
                loadIntent.send();
                sent = true;
            } catch (PendingIntent.CanceledException e) {
                // The manager can no longer be reached: nothing will hand the playlist in.
            }
        }
        if (!sent) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // Preparing is reported while the service waits, and getNowPlayingTitle announces the
        // pending title.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingTitle()));
    }

    /**
     * A manager hands in a playlist: the one a PLAY waits for is played; a new version of the
     * held one replaces it at the same track; otherwise autoPlay plays it when nothing plays.
     */
    private void takePlaylist(Playlist handed) {
        // Order matters: a pending request comes before refreshing the held playlist, and that
        // comes before autoPlay.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(handed.id)) {
            playlist = handed;
            play(pendingIndex);
        } else if (playlist != null && playlist.isSamePlaylist(handed)) {
            // The new version keeps the held position and state, so next and previous carry on
            // from where they were.
            handed.setCurrentIndex(playlist.getCurrentIndex());
            handed.state = state;
            playlist = handed;
        } else if (autoPlay && currentItem == null && pendingPlaylistId == null) {
            autoPlay = false;
            playlist = handed;
            play(startIndex);
        }
    }

    private void stopPlayback() {
        clearPending();
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, though clients that are still bound keep it alive
        // until they unbind.
        stopSelf();
    }

    /** Stops, then tells the listeners why. */
    private void fail(String message) {
        // Stopping first means the ERROR broadcast comes after a Stopped state broadcast.
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTitle = null;
    }

    private boolean isPrepared() {
        // A non-null player is not enough, because during Preparing it exists but is not ready.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // streaming is reset even when no player was held.
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Keeping the playlist's copy up to date lets takePlaylist pass the state on to a newer
        // version.
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
    }

    private String titleOf(AudioItem item) {
        // A null or empty title falls back to the uri; item itself must not be null.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    private void broadcast(Intent intent) {
        // Each broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager, so it
        // stays within this app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
