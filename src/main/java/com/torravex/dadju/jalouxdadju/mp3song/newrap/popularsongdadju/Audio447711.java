/*
 * Shows a list of audio tracks, plays them through a bound AudioService and mirrors the service's
 * state in a seek bar, time labels, title text, play/pause buttons and shuffle and repeat
 * indicators. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio447711_PlaylistManager, which hands results back through a static field plus a local
 * broadcast that PlaylistManagerReceiver turns into currentPlaylist. onStart binds the audio and
 * cache services and registers three local receivers, and onStop saves, unbinds and unregisters
 * them again, so service calls throughout are guarded against a null or unbound service.
 * Context-menu actions set a track as ringtone, notification or alarm sound through a
 * storage-permission and write-settings flow whose target is kept in pendingType and
 * pendingItemId, share a track, or drive the cache service. CacheSyncTask reconciles cached
 * entries with the playlist on a background thread.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons wired in
 * onCreate, and the item-click and context-menu listener for the AudioListAdapter built in
 * refreshList, so all list and button input arrives in the methods below.
 */
public class Audio447711 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * These three codes double as the sound kind in startSetSound and as the request code given to
     * requestPermissions, which lets onRequestPermissionsResult map a granted result straight back
     * to a RingtoneManager type without other state.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;

    private static boolean sFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate picks ColorNames.randomIndex, and then serves as the fallback name
     * in share text when no track description can be built.
     */
    int listeningIndex = -1;
    /**
     * Together with pendingItemId this carries one set-sound request across the permission dialog,
     * the system settings screen and the permission result; -1 in either means nothing is pending,
     * and each finishing path resets both.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private View trackInfoView;
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding is raised as soon
     * as bindService is called; onStart checks both so it does not bind twice, and onStop unbinds
     * if either is set, covering a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; whichever of
     * onServiceConnected or refreshList runs with both a playlist and a service consumes it and
     * puts it back to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once the service and playlist are both present; onCreate clears
     * it, and onServiceConnected and refreshList clear it after acting.
     */
    private boolean pendingStartPlayback;
    /**
     * True while the track info dialog (id 2) is meant to be visible; it is saved across
     * recreation and cleared by that dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Uri compared by isNewBadHtml; a live item whose uri equals it skips the remote lookup in
     * onPrepareDialog and shows empty station data instead. It is kept across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The item whose details are being fetched for the progress dialog (id 3); it is stored in the
     * saved state so the lookup can resume after recreation, and showTrackInfo clears it once
     * results arrive.
     */
    AudioItem trackInfoItem;
    /**
     * The text fields below are filled by showTrackInfo, rendered by onPrepareDialog for dialog 2,
     * and saved and restored so the dialog can be redrawn after recreation; an empty or null field
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The lookup currently running for dialog 3; cancelling that dialog and onDestroy both cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    private boolean playlistExpandable;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and dropped again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, kept only while needRefresh is true; refreshSpinning remembers a
     * spinner request made before the menu existed so onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and used to decide whether a new title may replace the current one.
     */
    private String statusText;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareMenu = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posting to it moves dialog work from the
     * track-info callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * The playlist this screen shows; it is compared with the service's playlist through
     * isSamePlaylist to decide whether service state belongs to this screen (see isServiceReady).
     */
    private Playlist currentPlaylist;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels and clears it.
     */
    private Audio447711.CacheSyncTask cacheSyncTask;
    private int displayRotation = -1;
    private AudioCacheCallback cacheCallback;
    /**
     * Runs after bindService from onStart or playTrack; the binder hands over the service object,
     * after which controls are refreshed and the playlists of screen and service are reconciled.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's reference, so it can come back null; the
            // checks below guard for that before calling it.
            Audio447711.this.audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            Audio447711.this.serviceBound = true;
            Audio447711.this.updateControls();
            // If the service is already paused on this screen's playlist, the elapsed time starts
            // blinking at once instead of waiting for a state broadcast.
            if (Audio447711.this.audioService != null && Audio447711.this.isServiceReady()
                    && Audio447711.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio447711.this.blinker != null) {
                    Audio447711.this.blinker.start();
                }
            }

            // Reconciles the two playlists: when the service already holds a non-empty playlist
            // that is the same one, the service's own instance is adopted and pushed to the
            // adapter; when it holds nothing, this screen's playlist is handed over; a different
            // non-empty playlist is left in place.
            if (Audio447711.this.currentPlaylist != null && Audio447711.this.audioService != null) {
                Playlist playlist = Audio447711.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio447711.this.currentPlaylist.isSamePlaylist(playlist)) {
                        Audio447711.this.currentPlaylist = playlist;
                        Audio447711.this.audioService.startIndex = 0;
                        Audio447711.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio447711.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio447711.this.audioService.setPlaylist(Audio447711.this.currentPlaylist);
                    Audio447711.this.audioService.startIndex = 0;
                    Audio447711.this.audioService.setAutoPlay(false);
                }

                // A track from the launching intent wins over a plain start request, and both
                // flags are cleared so the play request fires once per bind.
                if (Audio447711.this.autoPlayTrack >= 0) {
                    Audio447711.this.playTrack(Audio447711.this.autoPlayTrack);
                    Audio447711.this.autoPlayTrack = -1;
                    Audio447711.this.pendingStartPlayback = false;
                } else if (Audio447711.this.pendingStartPlayback) {
                    Audio447711.this.playTrack(0);
                    Audio447711.this.pendingStartPlayback = false;
                }
            }

            // Indicators are redrawn from the saved preferences after each connect.
            Audio447711.this.updateShuffleIndicator(Audio447711.this.getShuffleMode());
            Audio447711.this.updateRepeatIndicator(Audio447711.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            Audio447711.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The order matters: entries from the shared "audio_cache.dat" are merged and that
            // file deleted, then the service switches to this screen's own file, and only then
            // does startCacheSync run against it.
            Audio447711.this.cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            Audio447711.this.cacheServiceBound = true;
            Audio447711.this.cacheService.mergeAndDelete("audio_cache.dat");
            Audio447711.this.cacheService.setFile("Audio447711_cache.dat");
            Audio447711.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheCallback is dropped with the connection so nothing keeps pointing at the old
            // service.
            Audio447711.this.cacheServiceBound = false;
            Audio447711.this.cacheCallback = null;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Blinks the elapsed time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio447711.this.currentTimeView != null) {
                // Each run flips visibility, so two runs make one on-off cycle; the Blinker
                // decides how often it runs, and stopBlink forces the label back to visible.
                if (Audio447711.this.blinkOn) {
                    Audio447711.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio447711.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio447711.this.blinkOn = !Audio447711.this.blinkOn;
            }
        }
    });
    // Keeps the seek bar and elapsed time in step while a track is playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio447711.this.audioService != null) {
                if (Audio447711.this.seekBar != null) {
                    // A position of -1 means the service has none; ProgressBar clamps setProgress
                    // to its range, so the bar shows 0 alongside "0:00".
                    int position = Audio447711.this.audioService.getPosition();
                    if (position != -1) {
                        Audio447711.this.seekBar.setProgress(position);
                        Audio447711.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio447711.this.seekBar.setProgress(position);
                        Audio447711.this.setCurrentTimeText("0:00");
                    }

                    // The runnable re-posts itself every 1000 ms only while the service is
                    // playing, so the chain ends on pause or stop and is restarted by
                    // updateControls.
                    if (Audio447711.this.audioService.isPlaying()) {
                        Audio447711.this.seekBar.postDelayed(Audio447711.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item: the title plus whichever of album, artist and year are
     * non-empty in parentheses, then the uri for remote items, or only the uri when there is no
     * title. Example: title "Song", artist "Band", empty album and year gives "Song (Band)". A
     * null item or one with neither title nor uri yields an empty name, but the result is still
     * the formatted listening_to string.
     */
    private String describeItem(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Parts are joined with ", " in the fixed order album, artist, year; the nested
                // branches only decide which part comes first without a leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                if (item.isRemote()) {
                    // The title is never empty at this point, so a single space always separates
                    // it from the uri.
                    name = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    name = title;
                }
            } else {
                String trackName = item.uri;
                if (trackName != null && trackName.length() > 0) {
                    name = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, name);
    }

    /**
     * Routes a set-sound request through the WRITE_EXTERNAL_STORAGE permission. The type and
     * position are stored first; if the permission is missing, either a rationale dialog or the
     * system request follows and onRequestPermissionsResult finishes the job, and if it is already
     * held the type is mapped to a RingtoneManager constant, setAsSound runs, and the pending pair
     * is cleared.
     */
    private void startSetSound(final int type, final int itemId) {
        this.pendingType = type;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Dismissing the rationale by back or outside touch drops the pending request just
                // like the cancel button.
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio447711.this.pendingType = -1;
                        Audio447711.this.pendingItemId = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio447711.this.pendingType = -1;
                                Audio447711.this.pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, one of the three constants, so
                                // the result handler knows which sound to set.
                                ActivityCompat.requestPermissions(Audio447711.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio447711.this.pendingType);
                                return;
                            default:
                                Audio447711.this.pendingType = -1;
                                Audio447711.this.pendingItemId = -1;
                        }
                    }
                }, cl);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case RINGTONE_PERMISSION_REQUEST:
                    this.setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    this.setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST:
                    this.setAsSound(itemId, RingtoneManager.TYPE_ALARM);
            }

            this.pendingType = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio447711_playlist.json"; maxAge is passed in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.action.LOAD", null, this, Audio447711_PlaylistManager.class);
        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME", "Audio447711_playlist.json");
        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives a finished track lookup. Task and item are cleared right away so a later save no
     * longer records a pending lookup; the rest is posted to the handler, where the progress
     * dialog (3) is removed, the text fields are filled and the info dialog (2) is shown, its
     * contents being applied in onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final PlaylistData data) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio447711.this.removeDialog(3);
                    String text = "";
                    // Data equal by reference to what PlaylistData.empty() returns is treated like
                    // null: only the title is set and the station section stays empty.
                    if (data != null && data != PlaylistData.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty summary is added to the title after a blank line, using the
                        // platform line separator.
                        if (data.summary().length() > 0) {
                            Audio447711.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + data.summary();
                        } else {
                            Audio447711.this.trackInfoTitle = item.title;
                        }

                        // Station lines are built one per line: online or offline from a non-zero
                        // online flag, current listeners out of the limit, peak, maximum and
                        // bitrate; the last line gets no trailing separator.
                        text = text + Audio447711.this.getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        text = text + Audio447711.this.getString(R.string.metadata_current_listeners, data.currentListeners, data.listenerLimit) + lineSeparator;
                        text = text + Audio447711.this.getString(R.string.metadata_peak_listeners, data.peakListeners) + lineSeparator;
                        text = text + Audio447711.this.getString(R.string.metadata_max_listeners, data.maxListeners) + lineSeparator;
                        text = text + Audio447711.this.getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        Audio447711.this.trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those sections;
                    // only title, station text and description are shown.
                    Audio447711.this.trackInfoShoutcast = text;
                    Audio447711.this.trackInfoArtist = "";
                    Audio447711.this.trackInfoAlbum = "";
                    Audio447711.this.trackInfoYear = "";
                    Audio447711.this.trackInfoDescription = item.description;
                    Audio447711.this.trackInfoScrollY = 0;
                    Audio447711.this.showingTrackInfo = true;
                    Audio447711.this.showDialog(2);
                    Audio447711.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Shuffle on keeps the current drawable and tints it with the full control color; sequential
     * and any other mode reset the shuffle icon and use the indicator color, so color alone shows
     * the mode.
     */
    private void updateShuffleIndicator(Playlist.Mode mode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, then
     * redraws the indicator, stores the mode name under "PLAYLIST_MODE" for getShuffleMode, and
     * shows the message when one is given (menu callers pass null for no toast).
     */
    private void setPlaylistMode(Playlist.Mode mode, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.mode = mode;
            if (mode == Playlist.Mode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.mode = mode;
            // The service's playlist is shuffled only when hasSameItems reports no match with
            // currentPlaylist, which was just shuffled above, so a matching list is not shuffled a
            // second time.
            if (mode == Playlist.Mode.SHUFFLE) {
                boolean same = false;
                if (this.currentPlaylist != null) {
                    same = playlist.hasSameItems(this.currentPlaylist);
                }

                if (!same) {
                    playlist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after already sees
                // the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Each repeat mode gets its own look: OFF shows the plain repeat icon in the indicator color,
     * ONE_TRACK the repeat-one icon in the control color, and ALL_TRACKS the plain icon in the
     * control color.
     */
    private void updateRepeatIndicator(Playlist.Repeat repeat) {
        ImageView imageview = this.findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (repeat) {
                case OFF:
                    imageview.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    imageview.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageview.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Pushes the repeat mode to the service and the screen's playlist, redraws the indicator and
     * stores the enum name under "REPEAT_MODE", which getRepeatMode reads back with valueOf.
     */
    private void setRepeatMode(Playlist.Repeat repeat, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }

        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeat = repeat;
        }

        this.updateRepeatIndicator(repeat);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * separate cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service is on this screen's playlist;
     * otherwise play shows, so exactly one of the two is visible whenever both views exist. The
     * views are looked up lazily when the cached fields are still null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && this.isServiceReady()) {
            showPause = true;
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri == null ? false : !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to allow system-settings writes; OK opens the platform's manage-write-settings
     * screen for this package with request code 50, and onActivityResult re-checks the grant and
     * resumes startSetSound with the stored type and position.
     */
    private void startWriteSettings(final int type, final int itemId) {
        this.pendingType = type;
        this.pendingItemId = itemId;
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio447711.this.pendingType = -1;
                Audio447711.this.pendingItemId = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio447711.this.pendingType = -1;
                        Audio447711.this.pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju"));
                        Audio447711.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio447711.this.pendingType = -1;
                        Audio447711.this.pendingItemId = -1;
                }
            }
        }, cl);
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service has
     * no playlist, or one equal to currentPlaylist, the new one replaces it directly, keeping only
     * the playback state. If the service holds a different instance that is still the same
     * playlist, the service's current item is located in the new list and made current there; a
     * different playlist altogether is left untouched.
     */
    private void replaceCurrentPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.logDebug();
                if (!current.isEqualTo(this.currentPlaylist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The old index is trusted only while it still points at the item the service
                    // is playing; otherwise the item is searched in the new list first as an item
                    // and then by uri. Example: old index -1 with the service on an item now at
                    // position 5 gives index 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index unchanged.
                    if (playlist.isValid(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a rapid series of messages replaces the text on screen instead of
     * queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Sets the color of each playback control. -1 means no explicit color: the primary color of
     * the toolbar theme is used, and if that theme attribute is missing controlColor keeps its
     * previous value. The shuffle and repeat indicators get a tinted variant computed under the
     * toolbar theme, which updateShuffleIndicator and updateRepeatIndicator also use for their
     * inactive look.
     */
    private void applyThemeColors(int fillColor) {
        if (fillColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                fillColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.controlColor = fillColor;
            }
        } else {
            this.controlColor = fillColor;
        }

        this.indicatorColor = this.controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.indicatorColor = ThemeUtils.getTintedColor(ThemeUtils.getThemedContext(this, themeId), this.controlColor);
        }

        ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }

        TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.controlColor);
        }

        ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.controlColor);
        }

    }

    /**
     * Starts SetRingtoneService for the item at playlist position itemId, after checks that each
     * end in a long toast when they fail: external storage must report "mounted", a playlist and a
     * valid item must exist, live streams cannot be used, and a ringtone needs a device with
     * telephony. The service's RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int itemId, int sound) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem item = null;
                if (this.currentPlaylist.isValid(itemId)) {
                    item = this.currentPlaylist.getItem(itemId);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.nameOfSound(sound)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && sound == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.SetRingtoneService.RINGTONE_TYPE", sound);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.nameOfSound(sound)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * Makes trackNum current and starts it, but only when the adapter has an item there and the
     * service object exists; otherwise only the playlist index moves. The service gets this
     * playlist and a start intent with the index, then is bound if not bound yet, or the controls
     * are refreshed at once.
     */
    private void playTrack(int trackNum) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(trackNum);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackNum);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getStartAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TRACK_INDEX", trackNum);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers pass only the three types used in setAsSound.
     */
    private String nameOfSound(int sound) {
        int id;
        switch (sound) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + sound);
        }

        return this.getString(id);
    }

    /**
     * statusText is updated even if the title view cannot be found, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the json file. A bare playlist carrying the key, mode, repeat and owner is published
     * through the manager's static field before the service starts, and the refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio447711_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio447711/playlist_873140_679314_447711";
        expander.creation = Playlist.Creation.AUTOMATIC;
        expander.mode = this.getShuffleMode();
        expander.repeat = this.getRepeatMode();
        expander.ownerName = this.getClass().getName();
        Audio447711_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447711_track_files);
        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447711_track_titles);
        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447711_track_descriptions);
        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447711_track_types);
        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME", "Audio447711_playlist.json");
        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Shows currentPlaylist in the list: the adapter is created on the first call and only
     * re-pointed afterwards. Then cache sync restarts, the list scrolls back to the "listIndex"
     * stored by saveListPosition, and a deferred autoplay or start request is carried out if the
     * service can take it.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio447711));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }

            this.startCacheSync();
            // These are the activity's own preferences from getPreferences, separate from the
            // named file used by getPrefs for shuffle and repeat.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastIndex);
                }
            }

            if (this.currentPlaylist != null && this.audioService != null) {
                boolean same;
                if (this.autoPlayTrack >= 0) {
                    same = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                    // A track plays only when the service is preparing, or is paused on a
                    // different playlist; a paused service on this same playlist keeps its
                    // position. Example: autoPlayTrack 2 with the service paused on another
                    // playlist plays track 2.
                    if (this.audioService.isPreparing() || this.audioService.isPaused() && !same) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no pending request there is nothing more to do, and
                    // pendingStartPlayback is left as it is.
                    if (!this.pendingStartPlayback) {
                        return;
                    }

                    same = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isPreparing() || this.audioService.isPaused() && !same) {
                        this.playTrack(0);
                    }
                }

                this.pendingStartPlayback = false;
            }

        }
    }

    /**
     * Needs both a bound cache service and a playlist, and is called from both the cache
     * connection and refreshList, so whichever of the two arrives last actually starts the sync.
     */
    private void startCacheSync() {
        if (this.cacheServiceBound && this.currentPlaylist != null) {
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Named preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null, so the
     * fallbacks to the playlist, the service or OFF run only when no preferences object is
     * available; an unknown stored name makes valueOf throw.
     */
    private Playlist.Repeat getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.Repeat repeat = null;
        if (prefs != null) {
            repeat = Playlist.Repeat.valueOf(prefs.getString("REPEAT_MODE", Playlist.Repeat.OFF.name()));
        }

        if (repeat == null) {
            if (this.currentPlaylist != null) {
                repeat = this.currentPlaylist.repeat;
            } else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            } else {
                repeat = Playlist.Repeat.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.Mode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.Mode mode = null;
        if (prefs != null) {
            mode = Playlist.Mode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.mode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.Mode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is) for refreshList to scroll back to, plus
     * the playlist state name and current track. Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int lastIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == RecyclerView.NO_POSITION) {
                lastIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.state.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The central ownership test: service state belongs to this screen only when the service
     * exists and plays the same playlist. Controls, receivers and context actions check it before
     * trusting the service.
     */
    private boolean isServiceReady() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device counts as having telephony unless its phone type is PHONE_TYPE_NONE; a missing
     * TelephonyManager is treated as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a menu item the spinner starts at once and nothing needs remembering; without one,
     * refreshSpinning is raised so onCreateOptionsMenu starts it once the item exists.
     */
    private void showRefreshSpinner() {
        boolean spinning;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            spinning = false;
        } else {
            spinning = true;
        }

        this.refreshSpinning = spinning;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Redraws the playback controls from the service. The seek bar is looked up again on each call
     * since onStop drops it. When the service is on this playlist the bar is enabled and set from
     * duration and position, the title is taken from the service only if there is none yet or it
     * shows no_track, the once-a-second ticker starts while playing, and a seek listener is
     * installed. Otherwise the controls reset to the no-track state and the list is redrawn.
     */
    private void updateControls() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServiceReady()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingTitle());
                    }

                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    String totalTime = "0:00";
                    // -1 means the duration is not known yet, so the total stays "0:00".
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }

                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only while it plays this playlist;
                        // the time label follows the drag either way.
                        if (fromUser && Audio447711.this.audioService != null) {
                            if (Audio447711.this.isServiceReady()) {
                                Audio447711.this.audioService.seekTo(progress);
                            }

                            Audio447711.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The playlist is published through the manager's static field before the SAVE intent starts,
     * since the intent carries only the file name; the PLAYLIST_SAVED broadcast that follows needs
     * no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.action.SAVE", null, this, Audio447711_PlaylistManager.class);
        intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME", "Audio447711_playlist.json");
        Audio447711_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Nothing happens until the time view has been looked up, since the label it restores is that
     * view.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows that no longer have an adapter position and are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio447711.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry encodes its action in the group id and the playlist position in the item id,
     * which onContextItemSelected decodes: 6 track info, 1 ringtone (also needs telephony), 2
     * notification, 3 alarm, 4 share, each sound and share entry only while its flag is on. No
     * entries are added for positions that are not valid.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValid(position)) {
            AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio447711_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return Audio447711.parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen from startWriteSettings; the stored request
        // resumes only when the grant is now present and both pending values are set, and is
        // dropped when the grant is absent.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingItemId != -1) {
                    this.startSetSound(this.pendingType, this.pendingItemId);
                }
            } else {
                this.pendingType = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index; pause and stop send the service's own actions. Previous and next
     * go through the service when it owns this playlist, or else only move the playlist's index
     * and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getStartAction(), null, this, this.audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio447711.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isServiceReady()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServiceReady()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.Mode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.Mode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.Mode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.Repeat.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.Repeat.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.Repeat.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Decodes a context-menu choice: the group id picks the action and the item id is the playlist
     * position. Groups 1 to 3 set a sound, going through the write-settings screen first when
     * system settings cannot be written; 4 shares; 6 opens the track info progress dialog; 11 to
     * 19 drive caching and playback of one track. An item id of -1 and unknown groups go to the
     * superclass; the other paths return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            boolean changed = false;
            groups:
            switch (groupId) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.startSetSound(RINGTONE_PERMISSION_REQUEST, id);
                            return true;
                        }

                        this.startWriteSettings(RINGTONE_PERMISSION_REQUEST, id);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.startSetSound(NOTIFICATION_SOUND_PERMISSION_REQUEST, id);
                            return true;
                        }

                        this.startWriteSettings(NOTIFICATION_SOUND_PERMISSION_REQUEST, id);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.startSetSound(ALARM_SOUND_PERMISSION_REQUEST, id);
                            return true;
                        }

                        this.startWriteSettings(ALARM_SOUND_PERMISSION_REQUEST, id);
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        if (this.currentPlaylist != null) {
                            // The share text comes from describeItem, with the random color name
                            // as the fallback name.
                            AudioItem audioItem = this.currentPlaylist.getItem(id);
                            if (audioItem != null) {
                                String description = this.describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = this.getString(R.string.listening_to, ColorNames.nameOf(this, this.listeningIndex));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        case 11: {
                            if (this.currentPlaylist != null) {
                                // Group 11 downloads a cacheable, non-live track and plays it when
                                // done: the play request is wrapped in a PendingIntent for
                                // AudioService carrying the track index, playlist id, manager
                                // prefix, title and a second PendingIntent that reloads the
                                // playlist file, and that PendingIntent is handed to the cache
                                // download.
                                AudioItem cacheItem = this.currentPlaylist.getItem(id);
                                if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
                                    // Each PendingIntent gets a fresh request code, because the
                                    // system treats PendingIntents with equal intents and codes as
                                    // one and extras do not count in that comparison.
                                    int requestCode = IdGenerator.next();
                                    Playlist playlist = this.currentPlaylist;
                                    String title = cacheItem.title;
                                    Intent playIntent = new Intent("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TRACK_INDEX", id);
                                    playIntent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    playIntent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.PLAYLIST_MANAGER_PREFIX", Audio447711_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TITLE", title);
                                    }

                                    Intent playlistIntent = Audio447711_PlaylistManager.createLoadIntent(this, "Audio447711_playlist.json");
                                    playIntent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // A bound cache service gets the call directly; otherwise
                                        // the same request goes through a DOWNLOAD intent with
                                        // AUTOPLAY set, which starts the service.
                                        if (this.cacheService != null) {
                                            this.cacheService.download(cacheItem.uri, false, true, pendingIntent);
                                            break;
                                        }

                                        Intent cacheIntent = new Intent("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI", cacheItem.uri);
                                        cacheIntent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(cacheIntent);
                                        break;
                                    }

                                    // Reached only when PendingIntent.getService returns null.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break groups;
                        }
                        case 12: {
                            if (this.currentPlaylist != null) {
                                // Group 12 downloads without playing, again directly or through a
                                // start intent with AUTOPLAY false.
                                AudioItem downloadItem = this.currentPlaylist.getItem(id);
                                if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(downloadItem.uri);
                                        return true;
                                    }

                                    Intent cacheIntent = new Intent("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI", downloadItem.uri);
                                    cacheIntent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY", false);
                                    this.startService(cacheIntent);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        case 13: {
                            // Group 13 cancels a download and needs the bound service, as there is
                            // no intent path for it.
                            if (this.currentPlaylist != null && this.cacheService != null) {
                                AudioItem cancelItem = this.currentPlaylist.getItem(id);
                                if (cancelItem != null) {
                                    this.cacheService.cancel(cancelItem.uri);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        case 14:
                        case 15:
                            // Groups 14 and 15 both play the track; break leaves only the inner
                            // switch, so the shared return below runs.
                            this.playTrack(id);
                            break;
                        case 16:
                            // Group 16 pauses and group 17 stops, both only when the service plays
                            // this playlist and the chosen row is enabled.
                            if (this.audioService != null && this.currentPlaylist != null
                                    && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isEnabledAt(id)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(pauseIntent);
                                return true;
                            }
                            break groups;
                        case 17:
                            if (this.audioService != null && this.currentPlaylist != null
                                    && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isEnabledAt(id)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(stopIntent);
                                return true;
                            }
                            break groups;
                        case 18:
                            // Group 18 starts a track from the beginning: on the service's own
                            // playlist it seeks to 0 and clears the cached progress, on another
                            // playlist only the cached progress is cleared, and the list is
                            // redrawn when anything changed.
                            if (this.audioService != null && this.currentPlaylist != null) {
                                if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isEnabledAt(id)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.currentPlaylist.getUri(id), 0);
                                    }
                                    changed = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.currentPlaylist.getUri(id), 0);
                                    changed = true;
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;
                        case 19: {
                            if (this.currentPlaylist != null) {
                                // Group 19 deletes the cached copy, directly or through a DELETE
                                // intent.
                                AudioItem deleteItem = this.currentPlaylist.getItem(id);
                                if (deleteItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.delete(deleteItem.uri);
                                        return true;
                                    }

                                    Intent cacheIntent = new Intent("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI", deleteItem.uri);
                                    this.startService(cacheIntent);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        default:
                            return super.onContextItemSelected(item);
                    }

                    Audio447711.getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
            }
        } else if (this.currentPlaylist != null) {
            // Group 6: the chosen item is stored and the progress dialog is shown; onPrepareDialog
            // starts the actual lookup.
            AudioItem infoItem = this.currentPlaylist.getItem(id);
            if (infoItem != null) {
                this.trackInfoItem = infoItem;
                this.showDialog(3);
            }
        }

        return true;
    }

    /**
     * Sets up the screen in a fixed order: toolbar title, the music-controls layout inflated into
     * its stub, button listeners, the list and its layout manager, the random share name, restored
     * state, the autoplay extra, the playlist source, then volume stream, ads, display rotation
     * and colors. The playlist is not loaded here when the manager is already loading or
     * expanding, because its result broadcast reaches the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // This local flag is also raised when an unfinished lookup was saved, so it can differ
        // from the field set below; both decide the max age of the load.
        boolean showingTrackInfo = false;
        this.setToolbarTitle(R.string.Audio447711_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listeningIndex == -1) {
            this.listeningIndex = ColorNames.randomIndex(this);
        }

        Intent intent;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one used in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.pendingStartPlayback = false;
        // With the manager idle, an expandable playlist is loaded from its saved file (86400000
        // ms, that is 24 hours, of max age, or 0 when restoring a track info dialog) and keeps the
        // refresh item; a non-expandable one is built here from the four resource arrays and shown
        // at once.
        if (!Audio447711_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio447711_track_types, R.array.Audio447711_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio447711/playlist_873140_679314_447711";
                expander = expander.setResources(this, R.array.Audio447711_track_files, R.array.Audio447711_track_titles, R.array.Audio447711_track_descriptions, R.array.Audio447711_track_types);
                expander.creation = Playlist.Creation.AUTOMATIC;
                expander.mode = this.getShuffleMode();
                expander.repeat = this.getRepeatMode();
                expander.ownerName = this.getClass().getName();
                this.currentPlaylist = expander.build();
                this.refreshList();
            }
        } else {
            // A fresh start recomputes whether the playlist is expandable; after recreation the
            // saved values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio447711_track_types, R.array.Audio447711_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio447711_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);

        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates the track info layout and keeps it in trackInfoView, which onPrepareDialog
     * fills each time the dialog is shown; OK and cancel both clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops the running lookup and removes the
     * dialog so a new one is built next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio447711.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio447711.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (Audio447711.this.trackInfoTask != null) {
                            Audio447711.this.trackInfoTask.cancel(true);
                            Audio447711.this.trackInfoTask = null;
                            Audio447711.this.trackInfoItem = null;
                            Audio447711.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share action always visible when enabled, and keeps the refresh item only for an
     * expandable playlist, starting a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);
    }

    /**
     * Cancels any running track lookup and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The repeat items need a playlist; the shuffle items apply the mode
     * but report not handled, so the superclass also sees them. Share prefers the service's
     * now-playing title plus the uri of a remote current item, then describeItem of the playlist's
     * current item, then the random color name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Audio447711.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.Repeat.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingTitle();
                    // A title equal to the no_track text counts as no title, so it is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.currentPlaylist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ColorNames.nameOf(this, this.listeningIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.Mode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored on each pause so refreshList can scroll back to it after
        // recreation or reload.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 gets its contents here: the title, falling back to track_has_no_title, and five
     * optional sections (artist, album, year, station data, description), each with heading,
     * divider and text hidden when its field is empty. Dialog 3 starts the lookup that later calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = this.trackInfoTitle;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied after layout through post, since
                            // scrolling before the text is measured would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio447711.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            // Live items use the remote lookup unless their uri matches lastBadHtml, in which case
            // empty data is shown at once; other items read the asset file or load by uri. With no
            // item the progress dialog is removed and a toast is shown.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, PlaylistData.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    AssetTrackInfoCallback callback = new AssetTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTask;

                        try {
                            String filename = item.uri;
                            // An asset path gets the playlist folder prepended when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = this.currentPlaylist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            assetTask.execute(this.getAssets().openFd(filename));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog is still shown with
                            // the title and description only, since null data leaves the station
                            // section empty.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio447711.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        this.trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio447711.this.removeDialog(3);
                        Toast.makeText(Audio447711.this, Audio447711.this.getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored preferences each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem checkedItem;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.Mode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.Repeat repeat = this.getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                checkedItem = subMenu.findItem(resId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a set-sound request after the storage permission prompt; the codes are the ones
     * startSetSound used. The pending pair is cleared on every outcome, including denial and
     * unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Back from the stopped state, an expandable playlist is refreshed from what the manager last
     * recorded: after an expansion it expands again, and after a save it reloads the file with a
     * 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio447711_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to redraw the track info dialog and the refresh state after recreation.
     * The scroll offset is read from the view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent and BIND_AUTO_CREATE, binds the cache service,
     * and registers three receivers with the LocalBroadcastManager, so only in-process broadcasts
     * arrive. The connection callbacks run later, so the updateControls call at the end may draw
     * the no-track state until onServiceConnected redraws with the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.broadcast.STATE_CHANGED");
            filter.addAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.broadcast.POSITION_CHANGED");
            filter.addAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.broadcast.TRACK_CHANGED");
            filter.addAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.broadcast.ERROR");
            // The DEFAULT category lets broadcasts that carry it match these filters.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache sync, unbinds both services, unregisters the receivers, drops the
     * cached title and seek bar views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio447711_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // onStart binds it whenever it is not bound, so it is unbound here even before it connects.
        this.unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * -1 means no swatch color, leaving the controls' background unchanged; the item color goes to
     * applyThemeColors, where -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, int itemColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(itemColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored repeat and shuffle modes, hand it to the service, rebuild the list and redraw the
     * indicators; LOADED also saves and refreshes the controls, and EXPANDED always ends the
     * spinner. NOT_LOADED falls back to expanding from resources, and an ERROR with status
     * ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or one matching the old currentPlaylist, in which case the service is
                // given the new one too.
                boolean samePlaylist = Audio447711.this.audioService != null
                        && (Audio447711.this.audioService.getPlaylist() == null || Audio447711.this.audioService.getPlaylist().isSamePlaylist(Audio447711.this.currentPlaylist));
                Playlist.Repeat repeat = Audio447711.this.getRepeatMode();
                Playlist.Mode mode = Audio447711.this.getShuffleMode();
                Playlist playlist = Audio447711_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio447711.this.currentPlaylist = playlist;
                    Audio447711.this.currentPlaylist.repeat = repeat;
                    Audio447711.this.currentPlaylist.mode = mode;
                    Audio447711.this.replaceCurrentPlaylist(Audio447711.this.currentPlaylist);
                    Audio447711.this.refreshList();
                    Audio447711.this.updateShuffleIndicator(Audio447711.this.getShuffleMode());
                    Audio447711.this.updateRepeatIndicator(Audio447711.this.getRepeatMode());
                    Audio447711.this.savePlaylist();
                    if (samePlaylist) {
                        Audio447711.this.audioService.setPlaylist(Audio447711.this.currentPlaylist);
                        Audio447711.this.audioService.startIndex = 0;
                    }

                    Audio447711.this.updateControls();
                    if (Audio447711.this.audioService != null && Audio447711.this.isServiceReady() && Audio447711.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio447711.this.blinker != null) {
                        Audio447711.this.blinker.start();
                    }
                }
            } else if ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio447711.this.expandPlaylist();
            } else if ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = Audio447711.this.audioService != null
                        && (Audio447711.this.audioService.getPlaylist() == null || Audio447711.this.audioService.getPlaylist().isSamePlaylist(Audio447711.this.currentPlaylist));
                Playlist.Repeat repeat = Audio447711.this.getRepeatMode();
                Playlist.Mode mode = Audio447711.this.getShuffleMode();
                Playlist playlist = Audio447711_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio447711.this.currentPlaylist = playlist;
                    Audio447711.this.currentPlaylist.repeat = repeat;
                    Audio447711.this.currentPlaylist.mode = mode;
                    Audio447711.this.replaceCurrentPlaylist(Audio447711.this.currentPlaylist);
                    Audio447711.this.refreshList();
                    Audio447711.this.updateShuffleIndicator(Audio447711.this.getShuffleMode());
                    Audio447711.this.updateRepeatIndicator(Audio447711.this.getRepeatMode());
                    if (samePlaylist) {
                        Audio447711.this.audioService.setPlaylist(Audio447711.this.currentPlaylist);
                        Audio447711.this.audioService.startIndex = 0;
                    }
                }

                Audio447711.this.hideRefreshSpinner();
            } else if (!"com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447711.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistManagerStatus
                    // constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio447711.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. A broadcast is ignored unless the service
     * plays this screen's playlist, so playback started from another screen does not touch this
     * one. State changes also redraw the list so rows reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio447711.this.isServiceReady()) {
                String extraError;
                String nowPlayingText;
                if ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.STATE");
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button early and resets the time to "0:00";
                        // Stopped resets the bar and blanks a real title; Playing redraws the
                        // controls; Paused shows play and starts the blinking time.
                        case Preparing:
                            if (Audio447711.this.audioService != null) {
                                Audio447711.this.setTrackTitle(Audio447711.this.audioService.getNowPlayingTitle());
                            }

                            Audio447711.this.updatePlayPauseButtons(true);
                            Audio447711.this.stopBlink();
                            if (Audio447711.this.seekBar != null) {
                                Audio447711.this.seekBar.setProgress(0);
                            }

                            Audio447711.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio447711.this.resetSeekBar();
                            Audio447711.this.updatePlayPauseButtons(false);
                            Audio447711.this.stopBlink();
                            if (Audio447711.this.statusText != null && !Audio447711.this.statusText.equals(Audio447711.this.getString(R.string.no_track))) {
                                Audio447711.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio447711.this.updateControls();
                            Audio447711.this.updatePlayPauseButtons(true);
                            Audio447711.this.stopBlink();
                            break;
                        case Paused:
                            Audio447711.this.updatePlayPauseButtons(false);
                            if (Audio447711.this.blinker != null) {
                                Audio447711.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio447711.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int pos;
                    String timeText;
                    if ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio447711.this.seekBar != null) {
                            pos = intent.getIntExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.SEEK_POSITION", 0);
                            Audio447711.this.seekBar.setProgress(pos);
                            timeText = TimeFormatter.format(pos);
                            Audio447711.this.setCurrentTimeText(timeText);
                        }
                    } else if ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        nowPlayingText = intent.getStringExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.NOW_PLAYING_TEXT");
                        // An empty title becomes no_track; when the service is stopped and a real
                        // title is already shown, the new text is blanked instead.
                        if (nowPlayingText != null && nowPlayingText.length() != 0) {
                            if (Audio447711.this.audioService != null && Audio447711.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio447711.this.statusText != null && !Audio447711.this.statusText.equals(Audio447711.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        } else {
                            nowPlayingText = Audio447711.this.getString(R.string.no_track);
                        }

                        Audio447711.this.setTrackTitle(nowPlayingText);
                    } else if (!"com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.broadcast.TRACK_CHANGED".equals(action) && "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.broadcast.ERROR".equals(action)) {
                        extraError = intent.getStringExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.ERROR_MESSAGE");
                        if (extraError != null) {
                            Audio447711.this.setTrackTitle(extraError);
                        }
                    }
                }

            }
        }
    }

    /**
     * Reconciles the cache service's entries for each track in currentPlaylist on a background
     * thread and reports whether anything changed. Pinned entries lose their completed mark when
     * caching is off or the local file is missing; unpinned DOWNLOADED entries are re-marked
     * completed when the file exists, or reset to NONE. With an audio service it also starts
     * auto-downloads, stops stale PLAYING or STREAMING marks and writes the current track's
     * playback state. The loops check isCancelled each step, so a cancel from startCacheSync or
     * onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio447711 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isSamePlaylist = false;
            boolean isChanged = false;
            if (this.activity.currentPlaylist != null && this.activity.cacheService != null) {
                boolean isEnabled = CacheSettings.isEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownload();
                AudioItem currentItem;
                if (this.activity.audioService != null) {
                    isSamePlaylist = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, items are compared with
                        // AudioItem.empty() instead of the service's current item.
                        currentItem = AudioItem.empty();
                    }

                    int max = this.activity.currentPlaylist.size();

                    for (int i = 0; i < max && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            CacheItem.State state;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!isEnabled || this.activity.cacheService == null || cacheItem.localPath == null || cacheItem.localPath.length() <= 0 || !(new File(this.activity.cacheService.getPath(uri))).exists()) {
                                        this.activity.cacheService.setCompleted(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (isEnabled && this.activity.cacheService != null && cacheItem.localPath != null && cacheItem.localPath.length() > 0 && (new File(this.activity.cacheService.getPath(uri))).exists()) {
                                        this.activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.State.NONE);
                                    }

                                    isChanged = true;
                                }

                                state = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable non-live track is
                                // downloaded; otherwise a PLAYING or STREAMING mark is reset to
                                // STOPPED unless it belongs to the current track of this playlist.
                                if (isAutoDownload && state == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setState(uri, CacheItem.State.STOPPED);
                                    isChanged = true;
                                }
                            }

                            // The current track's entry mirrors playback: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is otherwise.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        state = CacheItem.State.STREAMING;
                                    } else {
                                        state = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.State.PAUSED;
                                }

                                this.activity.cacheService.setState(uri, state);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playback marks are not
                    // touched.
                    int max = this.activity.currentPlaylist.size();

                    for (int i = 0; i < max && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!isEnabled || this.activity.cacheService == null || cacheItem.localPath == null || cacheItem.localPath.length() <= 0 || !(new File(this.activity.cacheService.getPath(uri))).exists()) {
                                        this.activity.cacheService.setCompleted(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (isEnabled && this.activity.cacheService != null && cacheItem.localPath != null && cacheItem.localPath.length() > 0 && (new File(this.activity.cacheService.getPath(uri))).exists()) {
                                        this.activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.State.NONE);
                                    }

                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return isChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a result that reports changes and a task that was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
