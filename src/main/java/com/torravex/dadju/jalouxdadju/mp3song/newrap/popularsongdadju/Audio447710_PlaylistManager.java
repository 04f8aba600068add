/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is acted on at once in onStartCommand on the main thread, which is why the fields
 * it shares with the worker are volatile. Each step records its status both in a field and in
 * SharedPreferences, so the static helpers can read progress from any context. The playlist last
 * loaded or expanded is kept in a static field that EXPAND reads and callers can set. Results go
 * out as local broadcasts carrying the status name, file name or playlist id.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio447710_PlaylistManager
  extends IntentService
{
  /**
   * Mirror of the persisted status; broadcasts put its name in the STATUS extra.
   */
  private volatile PlaylistManagerStatus status;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Shared by every instance and by callers through setCurrentPlaylist. EXPAND fails with
   * ERROR_EXPANDING when it is null.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once a cancel sets this, nothing in this class clears it. Later LOAD and EXPAND requests
   * handled by the same instance therefore end as cancelled.
   */
  private volatile boolean cancelled;
  
  public Audio447710_PlaylistManager()
  {
    super("Audio447710_PlaylistManager");
    this.status = PlaylistManagerStatus.UNKNOWN;
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is not cancelled. savePlaylist puts its loader in this same field,
    // and the status is SAVING while it runs.
    if ((this.status != PlaylistManagerStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
    // reaches the running loader or expander while the worker is still busy with an earlier
    // request.
    if ((intent != null) && ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued through super, and onHandleIntent ignores it there.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistManagerStatus.LOADING);
        String filename = intent.getStringExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME");
        // Without the extra, a playlist up to one day old (86400000 ms) is accepted.
        // createLoadIntent sends 0, which accepts any age.
        long maxAgeMs = intent.getLongExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          // An empty name is broadcast with its FILENAME extra; a null one is broadcast without
          // it.
          broadcastError(filename, null);
        }
        else
        {
          playlist = loadPlaylist(filename, maxAgeMs);
          // The cancel check comes after the load and overrides its result. A playlist read just
          // before a cancel is still reported as CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
          } else {
            // Stale, missing and failed loads all end here, and the STATUS extra tells them apart.
            broadcastPlaylistNotLoaded(filename);
          }
        }
      }
      else if ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistManagerStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        String playlistId = null;
        Resources resources = null;
        Playlist expandedPlaylist = null;
        if (playlist == null)
        {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        playlistId = playlist.id;
        // Each of the four array ids defaults to 0, which is not a valid resource id.
        // getStringArray throws Resources.NotFoundException for such an id, so callers must send
        // all four.
        int filesResId = intent.getIntExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // Saving needs the flag and a non-empty name. A null name passes this test, and
        // savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) == true) {
          saveAfterExpanding = true;
        }
        if (this.cancelled)
        {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          resources = getResources();
          if (resources != null)
          {
            // The expander is stored in the field before it runs, so a cancel from onStartCommand
            // or onDestroy can reach it.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.author = playlist.author;
              this.expander.description = playlist.description;
              this.expander.authorUrl = playlist.authorUrl;
              this.expander.imageUrl = playlist.imageUrl;
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrived while tracks were being added is checked before the result is
        // used, so a cancelled expansion is never published.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // expandedPlaylist stays null when resources were unavailable, which leads to
        // ERROR_EXPANDING.
        if (expandedPlaylist != null)
        {
          // The steps run in order: the status becomes EXPANDED, AudioService gets the playlist,
          // and the broadcast makes it current. Only after that can a save move the status on to
          // SAVING and SAVED.
          setStatus(PlaylistManagerStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistManagerStatus.SAVING);
        String filename = intent.getStringExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is current. With no current playlist, or no file name, the save
        // reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if ("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    // All three helpers read the stored status. They reflect the last committed value, even when
    // an earlier service instance wrote it.
    PlaylistManagerStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistManagerStatus.LOADING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistManagerStatus currentStatus = readStatus(context);
    return currentStatus == PlaylistManagerStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistManagerStatus currentStatus = readStatus(context);
    return (currentStatus == PlaylistManagerStatus.SAVING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
  }
  
  private void broadcastError(String filename, String sourcePlaylistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The STATUS extra is always set; FILENAME and PLAYLIST_ID are set only when non-null.
    intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME", filename);
    }
    if (sourcePlaylistId != null) {
      intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  public static String getActionPrefix()
  {
    // Action and broadcast strings start with this prefix, for example the prefix plus
    // action.LOAD. Extra keys use a different prefix without Audio447710.
    return "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static PlaylistManagerStatus readStatus(ContextWrapper context)
  {
    PlaylistManagerStatus savedStatus = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences playlistMgrPrefs = context.getSharedPreferences("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager", Context.MODE_PRIVATE);
    if ((playlistMgrPrefs != null) && (playlistMgrPrefs.contains("STATUS"))) {
      // Only setStatus writes this value, using name(), so valueOf turns it back into the same
      // constant. With no key stored, the result is UNKNOWN.
      savedStatus = PlaylistManagerStatus.valueOf(playlistMgrPrefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    }
    return savedStatus;
  }
  
  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.STATUS", this.status.name());
    intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory("android.intent.category.DEFAULT");
      // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees
      // the new playlist. broadcastPlaylistLoaded does the same.
      currentPlaylist = playlist;
      intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void setStatus(PlaylistManagerStatus newStatus)
  {
    // The field is set first so any broadcast that follows carries the new status.
    this.status = newStatus;
    
    // commit writes synchronously, so a readStatus right after sees the new value.
    SharedPreferences playlistMgrPrefs = getSharedPreferences("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager", MODE_PRIVATE);
    if (playlistMgrPrefs != null)
    {
      SharedPreferences.Editor editor = playlistMgrPrefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.action.LOAD", null, context, Audio447710_PlaylistManager.class);
    
    intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME", filename);
    // 0 turns off the age check in loadPlaylist.
    intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, because every broadcast method sends through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist p = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // The time is taken before loading, so the age is measured from when the request began.
        long currentTimestamp = System.currentTimeMillis();
        this.loader.load(this, filename);
        // If the loader is cancelled or fails after open, null is returned; a failure is
        // ERROR_LOADING, and the caller reports a cancel as CANCELLED_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A non-positive maximum age accepts a playlist of any age
          long ageMs = currentTimestamp - this.loader.createdTimeMillis;
          // Example: with a 24 h limit, a playlist written 10 h ago is FRESH, while one written 30
          // h ago is STALE and gives a null result. A creation time in the future makes the age
          // negative, which counts as stale unless the limit is non-positive.
          if ((maxAgeMilliseconds <= 0L) || ((ageMs >= 0L) && (ageMs <= maxAgeMilliseconds)))
          {
            p = this.loader.toPlaylist(this);
            setStatus(PlaylistManagerStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(p);
          }
          else
          {
            setStatus(PlaylistManagerStatus.STALE);
          }
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is an IOException, so it must be caught first to get its own
        // NOT_FOUND status.
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    return p;
  }
  
  private void broadcastPlaylistLoaded(String filename, Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = playlist;
      intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void savePlaylist(Playlist p, String filename)
  {
    if ((p != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistManagerStatus.SAVING);
      // The save loader replaces the load loader in the shared field. With the status SAVING,
      // onDestroy leaves it running.
      this.loader = new Playlist.PlaylistLoader(p);
      if (this.loader != null) {
        try
        {
          this.loader.save(this, filename);
          // PLAYLIST_SAVED carries only the file name and no STATUS extra.
          setStatus(PlaylistManagerStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.Audio447710.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          
          setStatus(PlaylistManagerStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
    else
    {
      // A null playlist or a missing name fails without any loader being created.
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
}
