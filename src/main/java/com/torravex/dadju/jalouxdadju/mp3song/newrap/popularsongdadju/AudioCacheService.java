/*
 * Runs an Android service that keeps a cache map of downloaded audio items for one named cache
 * file at a time. It starts downloads, deletions, loads and saves through the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, and receives their results as
 * local broadcasts. Start intents and the public methods act on the active AudioCacheMap. Four
 * receivers, registered in onCreate and unregistered in onDestroy, update item states,
 * re-broadcast results and count active downloads, leaving foreground mode when that count reaches
 * zero. A static registry keyed by cache file name passes maps to the saver and receives maps back
 * from the loader.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallback
{
	// CLASS MEMBERS
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Adds or replaces the registry entry for filename, or removes it when map is null. Null or
	 * empty names are ignored. The registry is created on first registration, so getCacheMap
	 * returns null until then. Being a ConcurrentHashMap, it tolerates access from more than one
	 * thread.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMaps == null) return;
		if (map != null) cacheMaps.put(filename, map);
		else cacheMaps.remove(filename);
	}
	
	/**
	 * Returns null for an empty name, before any registration, or when nothing is registered under
	 * the name. The LOADED handler uses that null to give up on a merge it cannot find.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
		return cacheMaps.get(filename);
	}
	
	/**
	 * Records in private preferences that filename needs no further merging. mergeAndDelete reads
	 * the same notfound_ key and skips any file marked here.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() <= 0) return;
		
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		// apply writes to disk in the background, but later reads through the same preferences
		// already see the new value.
		editor.apply();
	}
	
	
	// INSTANCE MEMBERS
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Each receiver is created and registered once in onCreate and reset to null in onDestroy, so
	 * a non-null field means the receiver is registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Optional extra callback; statusListener forwards every item state change to it after
	 * broadcasting that change.
	 */
	private StatusListener listener;
	
	/**
	 * Name of the cache file AudioCacheSaver is writing, or empty when no save is running.
	 * startSaving refuses a second save of the same name, and the saver receiver acts only on
	 * results carrying this name.
	 */
	private String savingFileName;
	/**
	 * Wall-clock millis of the latest item state change, finished load or merge.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last save that reported SAVED. hasUnsavedChanges compares it with
	 * lastChangeTime.
	 */
	private long savedAt;
	/**
	 * Taken when a save starts rather than when it ends, so changes made while the saver writes
	 * keep a later time than savedAt.
	 */
	private long savingStartedAt;
	
	/**
	 * File a plain load is running for. loadFile ignores repeat requests for this name until the
	 * loader receiver clears it back to empty.
	 */
	private String loadingFileName;
	
	/**
	 * Cache file the active cacheMap belongs to, empty until setFile picks one. Download and
	 * cancel intents carry it so results can be matched back to the map.
	 */
	private String currentFileName = "";
	/**
	 * When non-empty, this file is loaded after the running save ends. loadFile and a LOADED
	 * result for it clear it.
	 */
	private String nextFileName = ""; 
	
	/**
	 * Local broadcast bus, used both to receive helper-service results and to publish this
	 * service's own events. It is set in onCreate before any receiver registers.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and reused, so each progress update edits the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * URLs whose download is in flight. download() adds the URL after starting the downloader, and
	 * the DOWNLOADING receiver adds it again. Result handlers check membership to decide whether
	 * to decrement activeDownloads. The field is null rather than empty when no URL is pending.
	 */
	private Set<String> pendingUrls;
	/**
	 * Downloads started by download() while in foreground. Each completion, cancellation or error
	 * for a pending or current-file URL decrements it. At zero or below it is reset to 0, unsaved
	 * changes are saved and foreground mode ends.
	 */
	private int activeDownloads;
	
	/**
	 * Given to every AudioCacheMap this service creates or adopts. It turns the map's delete
	 * result into a DELETED broadcast, or into an ERROR broadcast carrying a localized message
	 * that names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String key, String path, boolean success)
		{
			if (success) broadcastDeleted(key, path);
			else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	
	/**
	 * Active map, created with the instance so it exists before onCreate. onCreate replaces it if
	 * it is null or the shared EMPTY instance, setFile and the loader receiver swap it, and
	 * onDestroy sets it to null. The public methods check for that null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	
	/**
	 * Every item state change stamps lastChangeTime. hasUnsavedChanges then stays true until a
	 * SAVED broadcast for savingFileName sets savedAt, the time that save started, later than it.
	 */
	private StatusListener statusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.State state)
		{
			lastChangeTime = System.currentTimeMillis();
			
			// ---- Broadcast ---- 
			
			Intent broadcastIntent = new Intent();
			// Publishes the change locally as STATUS_CHANGE, with the state's enum name and the
			// item key as extras, before the optional listener is called.
			broadcastIntent.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcastIntent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.STATUS", state.name());
			broadcastIntent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);
			
			// ---- Listener ---- //
			
			if (listener != null) listener.onStatusChanged(key, state);
		}
	};
	
	
	// LIFECYCLE ---------------------------------------------------------------------------------------
	
	@Override 
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before the receivers below register through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// ---- Notification Channel (Android 8+ only) ---
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Notification channels exist only from Android 8. This low-importance channel has no
			// lights, vibration, badge or lockscreen content, which suits a silent progress
			// notification. Its id audio_cache must match the id used in getNotificationBuilder.
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// ---- Cache map and Broadcast Receiver : downloads ---
		
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteListener);
		// Without this, changes to the initial map would not be broadcast and would not stamp
		// lastChangeTime, so saveIfChanged would find nothing to save.
		cacheMap.statusListener = statusListener;
			
		if (downloaderReceiver == null)
		{
			// One receiver handles all five downloader results: started, progress, done, cancelled
			// and error.
			IntentFilter filter = new IntentFilter("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		// ---- Broadcast Receiver : saving ---
			
		if (this.saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// savingFileName starts empty so the first startSaving is not blocked by the same-name
			// check.
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
		
		// ---- Broadcast Receiver : loading and merging ---
		
		if (this.loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// loadingFileName starts empty so the first loadFile is not taken for a repeat.
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		
		// ---- Broadcast Receiver : updating secondary cache files after download ---
					
		if (this.updaterReceiver == null)
		{
			// Listens for results of AudioCacheUpdater, which records downloads that were started
			// for a cache file other than the current one.
			IntentFilter filter = new IntentFilter("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}


	@Override 
	public IBinder onBind(Intent intent)
	{
		// Bound clients get an AudioServiceBinder built around this instance.
		return new AudioServiceBinder<AudioCacheService>(this);
    }
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action string. START and SET_ITEM only bring the service up and do
		// nothing more.
		String action = intent.getAction();
		if (action.equals("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.START")) {}
		
		else if (action.equals("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. If that is empty too,
			// startSaving returns without doing anything.
			if (filename == null || filename.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
			}
			
			// With ONLY_IF_CHANGED, the save is skipped when nothing changed since the start of
			// the last finished save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) saveFile(filename);
		}
		
		else if (action.equals("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME");
			// Same fallback as for saving. loadFile ignores an empty name and a file that is
			// already loading.
			if (filename == null || filename.length() == 0)
			{
				if (currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
			}
			
			loadFile(filename);
		}
		
		else if (action.equals("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.SET_ITEM")) { }
		
		// ---- Download ---- 
		
		else if (action.equals("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.DOWNLOAD"))
		{
			// OVERWRITE downloads again even if a cached copy exists. AUTOPLAY_INTENT is sent when
			// the download completes with AUTOPLAY set.
			String fromUri = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY", false);
			PendingIntent onFinished = intent.getParcelableExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY_INTENT"); 
			download(fromUri, overwrite, autoplay, onFinished);
		}
		
		else if (action.equals("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI");
			delete(fromUri);
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until a new start intent arrives.
		return Service.START_NOT_STICKY;
	}
	
	
	
	@Override 
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override 
	public void onDestroy()
	{
		// Unregisters each receiver and resets the in-progress name that receiver tracked.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Runs before cacheMap is cleared, so the saver is started with the map still available
		// and registered under currentFileName.
		saveIfChanged();
		
		// Detaching the listeners stops a map that remains in the static registry from calling
		// back into this destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		
		cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override 
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	
	
	/**
	 * Makes fileName current. With no registered map, a new cache keeps the map in use and a
	 * switch gets a fresh empty one; either map is registered under the name and a load is started
	 * to fill it from disk. With a registered map, such as one the loader produced, that map is
	 * adopted, and for a new cache the map in use is merged into it first, so items tracked before
	 * any file was chosen are kept.
	 */
	private void setCurrentFile(String fileName, boolean isNewCache)
	{
		AudioCacheMap map = getCacheMap(fileName);
		if (map == null)
		{
			if (!isNewCache) cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(fileName, cacheMap);
			loadFile(fileName);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			
			// The identity check keeps a map from being merged into itself.
			if (isNewCache && cacheMap != null && map != cacheMap) map.mergeFrom(cacheMap);
			cacheMap = map;
		}
		
		currentFileName = fileName;
	}
	
	/**
	 * Example: save started at 4000 reported SAVED, so savedAt is 4000, and a change at 5000 gives
	 * 5000 > 4000, which is unsaved. Both fields start at 0, so nothing counts as unsaved before
	 * the first change.
	 */
	private boolean hasUnsavedChanges() { return lastChangeTime > savedAt; }
	
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			// Saves only the current file; an empty currentFileName makes startSaving return.
			startSaving(currentFileName, cacheMap);
		}
	}
	
	/**
	 * AudioCacheSaver receives only the file name, so the map is registered under that name first.
	 * The name and start time are recorded for the saver receiver. A request for a file already
	 * being saved is dropped, so changes made during that save are written only by a later save.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() <= 0 || cacheMap == null) return;
		if (filename.equals(savingFileName)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, cacheMap);
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME", filename);
		savingFileName = filename;
		savingStartedAt = System.currentTimeMillis();
		// On Android 8 and later, a service started this way must call startForeground soon after
		// it starts.
		android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}
	
	/**
	 * Public event for a finished download: FROM_URI is the item key and TO_PATH the local file.
	 */
	final void broadcastDownloaded(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI", url);
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Public event for a removed cached file, with the same two extras as DOWNLOADED.
	 */
	final void broadcastDeleted(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI", url);
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Tells local listeners that a cache file was loaded or merged.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent with the cache file name when a save or a plain load is cancelled.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Generic error event with an empty FILE extra, used when there is no message to pass on.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Error event carrying a message together with the key or file it concerns.
	 */
	final void broadcastErrorMessage(String file, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The builder is created once; later callers change only its text and progress. Ongoing and
	 * alert-once keep repeated progress updates silent and not dismissible.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
	                .setSmallIcon(android.R.drawable.stat_sys_download)
	                .setTicker("")
	                .setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}
	
	
	// ---- PUBLIC INTERFACE --------------------------------------------------------------------------------
	
	public void setFile(String fileName)
	{
		// Ignores an empty name and the file already current. The first file chosen keeps the map
		// in use (setCurrentFile with isNewCache true). Moving from one named file to another
		// registers and saves the old map under its own name, then installs the new file with a
		// fresh map.
		if (fileName.length() <= 0) return;
		
		if (cacheMap != null)
		{
			if (fileName.equals(currentFileName)) return;
			if (currentFileName == null || currentFileName.length() <= 0)
			{
				setCurrentFile(fileName, true);
				return;
			}
			else
			{
				if (cacheMap != null) registerCacheMap(currentFileName, cacheMap);
				saveFile(currentFileName);
			}
		}
		
		// Reached when there is no map, or after the old file has been handed to the saver.
		setCurrentFile(fileName, false);
	}
	
	/**
	 * Starts AudioCacheLoader for fileName unless the same file is already loading. The result
	 * comes back to AudioCacheLoaderReceiver.
	 */
	final void loadFile(String fileName)
	{
		if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);
		
		// A queued nextFileName is dropped once it has been loaded directly.
		if (fileName.equals(nextFileName)) nextFileName = "";
	}
	
	private void saveFile(String fileName)
	{
		// Always saves the active map, whatever file name is passed.
		startSaving(fileName, cacheMap);
	}
	
	public void mergeAndDelete(String fileName)
	{
		// Asks the loader to read another cache file in merge mode. Its LOADED handler merges the
		// active map into the loaded map, adopts the result, deletes the file and marks it not
		// found. Files already marked not found, and the current file, are skipped.
		if (fileName.length() <= 0) return;
		
		boolean notFound = false;
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) notFound = prefs.getBoolean("notfound_" + fileName, false);
		}
		if (!notFound && !fileName.equals(currentFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME", fileName);
			intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	
	
	// ------ Cancelling --------------------------------------------------------------------------------
	
	public void cancel(String url)
	{
		// Only QUEUED or DOWNLOADING items have a downloader job to stop; other states are left as
		// they are. Any CANCELLED result the downloader sends is handled in
		// FileDownloaderReceiver.
		if (cacheMap == null || url == null || url.length() <= 0) return;
		
		CacheItem.State state = cacheMap.getState(url);
		if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
		{
			Intent intent = new Intent("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI", url);
			intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}
	
	
	// ------ Downloading -------------------------------------------------------------------------------
	
	private void markPending(String url)
	{
		// A set, so a URL added twice is kept only once.
		if (pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<String>();
		pendingUrls.add(url);
	}
	
	final boolean isPending(String url)
	{
		// False when nothing is pending, because pendingUrls is then null.
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}
	
	/**
	 * Plain download: reuses a cached copy, does not autoplay and has no completion intent.
	 */
	public boolean download(String url)
	{ return download(url, false, false, null); }
	
	/**
	 * Returns true when the URL is already pending, is already on disk, or a download was started.
	 * Returns false for a missing map, an empty URL or disabled caching. A new download goes
	 * foreground first, then marks the item QUEUED, creates the directory and path, and starts
	 * FileDownloader.
	 */
	public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent onFinished)
	{
		// Checked before the null guard, so a pending URL returns true even once the map is gone.
		if (isPending(url)) return true;			// Avoid double download
		
		if (cacheMap == null || url == null || url.length() <= 0) return false;
		
		if (!overwrite && cacheMap.isCached(url))
		{
			String path = cacheMap.getPath(url);
			// If the map says the item is cached but its file is gone, control falls through and
			// the item is downloaded again.
			if (new File(path).exists())
			{
				cacheMap.setState(url, CacheItem.State.READY);
				
				// Broadcast
	
				Intent intent = new Intent();
				intent.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.ALREADY_IN_CACHE");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        
				intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI", url);
				intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}
		
		if (!CacheSettings.isEnabled()) return false;
		
		Notification notification = getNotificationBuilder()
										.setContentText("")
										.build();
		// This is the only place activeDownloads goes up. Each decrement happens only for a URL
		// that is pending or belongs to the current file.
		++activeDownloads;
		// Reusing the same id replaces the foreground notification instead of adding another one.
		startForeground(R.id.audio_download_notification, notification);
		
		cacheMap.setState(url, CacheItem.State.QUEUED);
		
		// Start downloading
		
		File folder = new File(cacheMap.getDirectory());
		// mkdirs does nothing when the directory already exists.
		folder.mkdirs();
		String path = cacheMap.createPath(url);
		cacheMap.setPath(url, path);
		
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI", url);
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TO_PATH", cacheMap.getPath(url));
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY", autoplay);
		// Result receivers compare this name with currentFileName to tell whether the download
		// still belongs to the map in use.
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUDIO_CACHE_FILENAME", currentFileName); 
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TIMESTAMP", System.currentTimeMillis());
		
		if (onFinished != null) intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY_INTENT", onFinished);
		// The downloader is always told not to overwrite. The overwrite argument only decides,
		// above, whether a cached copy is reused.
		intent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.OVERWRITE", false);
        
        ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		
		startService(intent);
		// Marked after the service is started; the DOWNLOADING receiver adds the same URL again.
		markPending(url);

		return true;
	}
	
	
	// ------ Deleting ----------------------------------------------------------------------------------
	
	public boolean delete(final String url)
	{
		// Returns false when caching is disabled, the map is missing or the URL is not cached.
		// Otherwise it returns true, even though the deletion finishes later. An item with no
		// stored path needs no work.
		if (cacheMap == null || url == null || url.length() <= 0 || !CacheSettings.isEnabled()) return false;
		if (!cacheMap.isCached(url)) return false;
	
		final String path = cacheMap.getPath(url);
		if (path == null || path.length() <= 0) return true;
		
		if (new File(path).exists())
		{
			// The callback may run after onDestroy has nulled cacheMap.
			final AudioCacheMap map = cacheMap;
			AsyncFileDeleter task = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
			{
				@Override 
				public void onResult(boolean success)
				{
					if (success)
					{
						// On success the item is reset to not completed and READY on the captured
						// map, then DELETED is broadcast. On failure an error message naming the
						// path is broadcast.
						map.setCompleted(url, false);
						map.setState(url, CacheItem.State.READY);
						broadcastDeleted(url, path);
					}
					else
					{
						broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
					}
				}
			});
			task.execute(path);
		}
		
		else
		{
			// No file on disk, so only the record is reset, and no DELETED broadcast is sent.
			cacheMap.setCompleted(url, false);
			cacheMap.setState(url, CacheItem.State.READY);
		}
		return true;
	}
	
	
	// ---- Cache ----
	
	public CacheItem getItem(String url) { return cacheMap != null? cacheMap.getItem(url) : CacheItem.empty(); }
	/**
	 * Once onDestroy has cleared the map, these accessors return neutral values: an empty item,
	 * false, or an empty path.
	 */
	public boolean isTracked(String url) { return cacheMap != null? cacheMap.isTracked(url) : false; }
	public boolean isCached(String url) { return cacheMap != null? cacheMap.isCached(url) : false; }
	public String getPath(String url) { return cacheMap != null? cacheMap.getPath(url) : ""; }
	
	public void setState(String url, CacheItem.State state)
	{
		// Setters are silently ignored once onDestroy has cleared the map.
		if (cacheMap != null) cacheMap.setState(url, state);
	}
	public void setProgress(String url, int progress)
	{
		if (cacheMap != null) cacheMap.setProgress(url, progress);
	}
	public void setCompleted(String url, boolean completed)
	{
		if (cacheMap != null) cacheMap.setCompleted(url, completed);
	}
	
	
	// BROADCAST RECEIVERS -----------------------------------------------------------------------------------

	/**
	* BroadcastReceiver to finalise download by updating the main cache map 
	* and updating indexes in the secondary cache.
	*
	*/
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
			// filename is the cache file the download was started for. isCurrent is true only when
			// it matches the file now in use. Otherwise a result is still applied to the active
			// map if that map tracks the URL.
			final String action = intent.getAction();
			
			String filename = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFileName);
	        
			// Sets DOWNLOADING, adds the URL to pendingUrls and forwards a local DOWNLOADING event
			// with the target path.
			if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isCurrent && !cacheMap.isTracked(fromUri)) return;
				String path = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TO_PATH");

				cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
				markPending(fromUri);
				
				// Broadcast
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.DOWNLOADING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        
		        broadcast.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TO_PATH", path);
				
				broadcastManager.sendBroadcast(broadcast);
			}
			
			// ---- Downloaded ---- 
			
			if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.broadcast.DOWNLOADED".equals(action))
		    {
		    	String fromUri = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI");
		    	if (fromUri == null || fromUri.length() <= 0) return;
		    	
		    	// Sets the completed flag and the DOWNLOADED state on the active map, then runs
		    	// the autoplay PendingIntent if one was requested. A cancelled PendingIntent is
		    	// ignored.
		    	if (isCurrent || cacheMap.isTracked(fromUri))
		    	{
					String path = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TO_PATH");

			    	AudioCacheService.this.cacheMap.setCompleted(fromUri, true);
					AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
					
					boolean autoplay = intent.getBooleanExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent onFinished = intent.getParcelableExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY_INTENT"); 
						if (onFinished != null)
						{
							try
							{
								onFinished.send();
							}
							catch (PendingIntent.CanceledException e) {}
						}
					}

					boolean wasManual = false;			// Detect manual download
					// Decided before the URL is removed from pendingUrls below; after removal,
					// isPending would return false.
					if (isCurrent || isPending(fromUri)) wasManual = true;
					
					if (pendingUrls != null)
					{
						pendingUrls.remove(fromUri);
						// Goes back to null when empty, matching the lazy creation in markPending.
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					
					AudioCacheService.this.broadcastDownloaded(fromUri, path);
					if (wasManual)
					{
						activeDownloads--;
						// Last counted download: the count is reset to 0 in case it went lower,
						// changes made by the downloads are saved and the notification is removed.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
		    	}
				
		    	// Downloads for another cache file are recorded in that file by AudioCacheUpdater
				if (!isCurrent)
				{
					// Runs for any download started for another file, even if the branch above
					// already updated the active map; a missing file name or path stops it. All
					// downloader extras are copied, including AUTOPLAY and AUTOPLAY_INTENT, which
					// AudioCacheUpdaterReceiver reads back from the updater's SAVED result.
					String path = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TO_PATH");
					if (filename == null || filename.isEmpty()) return;
					if (path == null || path.isEmpty()) return;
					Intent brd = new Intent("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) brd.putExtras(intent.getExtras());
					brd.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUDIO_CACHE_FILENAME", filename);
					brd.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.KEY", fromUri);
					brd.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.PATH", path);
					android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, brd);
				}
		    }
		    
		    // ---- Downloading -- Progress ---
		    
		    else if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.broadcast.PROGRESS".equals(action))
		    {
		    	String fromUri = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI");
		    	if (fromUri == null || fromUri.length() <= 0) return;
		    	if (!isCurrent && !cacheMap.isTracked(fromUri)) return;
		    	
		        // Only the notification changes; the item's stored progress is not updated here.
		        long progress = intent.getLongExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.PROGRESS_BYTES", 0);
		        long total = intent.getLongExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TOTAL_BYTES", 0);
		        
		        String filePath = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.TO_PATH");
		        // The text is the last path segment: /data/cache/song.mp3 becomes song.mp3. A
		        // backslash is tried only when no slash is found, and a path with neither is shown
		        // whole.
		        String title = "";
		        if (filePath != null)
		        {
		        	title = filePath;
		        	int index = title.lastIndexOf('/');
		        	if (index < 0) index = title.lastIndexOf('\\');
		        	if (index >= 0) title = title.substring(index + 1);
		        }
				
		        Notification notification = getNotificationBuilder()
												.setContentText(title)
												.setProgress((int)total, (int)progress, false)
		        								.build();
				// Same id as the startForeground call in download(), so this updates the
				// foreground notification in place.
				notificationManager.notify(R.id.audio_download_notification, notification);
		    }

			// ---- Cancelled ---
		    
		    else if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.broadcast.CANCELLED".equals(action))
		    {
		    	String fromUri = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI");
		    	if (fromUri == null || fromUri.length() <= 0) return;
		    	if (!isCurrent && !cacheMap.isTracked(fromUri)) return;
		    	
		    	// The state changes for any matching item, but the count drops only for downloads
		    	// this service counted. The error branch follows the same pattern.
		    	cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
				
				if (isCurrent || isPending(fromUri))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
		    }
			
		    // ---- Error ---
		    
		    else if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.FileDownloader.broadcast.ERROR".equals(action))
		    {
		    	String fromUri = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FROM_URI");
		    	if (fromUri == null || fromUri.length() <= 0) return;
		    	if (!isCurrent && !cacheMap.isTracked(fromUri)) return;
		    	
		    	cacheMap.setState(fromUri, CacheItem.State.ERROR);
				
				String error = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.ERROR_MESSAGE");
				// A message from the downloader is forwarded with the URL as FILE; without one,
				// the generic error is sent.
				if (error != null && error.length() > 0)
				{
					// Broadcast
	
					Intent broadcast = new Intent();
					broadcast.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.ERROR");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        
					broadcast.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.ERROR_MESSAGE", error);
					broadcast.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILE", fromUri);
					broadcastManager.sendBroadcast(broadcast);
				}
				else AudioCacheService.this.broadcastError();
				
				if (isCurrent || isPending(fromUri))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
		    }
	    } 
	}
	
	
	/**
	* BroadcastReceiver waiting until AudioCacheSaver is done.
	*
	*/
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver() {}
		
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
			// Each branch acts only when the result names the file in savingFileName.
			final String action = intent.getAction();
			
			// ---- Saved ----
			
			if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheSaver.broadcast.SAVED".equals(action))
		    {
		    	String filename = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME");
		    	
		    	if (filename != null && filename.equals(savingFileName))
		    	{
		    		// Example: save started at 1000, change at 1500, SAVED at 2000. savedAt
		    		// becomes 1000, and 1500 > 1000 keeps the change unsaved for the next save.
		    		savedAt = savingStartedAt;
		    		
		    		// Broadcast
		    		
		    		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCache.broadcast.SAVED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		
		    		broadcastIntent.putExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME", filename);
		    		broadcastManager.sendBroadcast(broadcastIntent);
		    			    		
		    		// ---- End ----
		    		
		    		savingFileName = "";
		    		
		    		// A queued nextFileName is loaded once the save ends, whether it succeeded,
		    		// was cancelled or failed.
		    		if (nextFileName != null && nextFileName.length() > 0)
		    		{
		    			loadFile(nextFileName);
		    			nextFileName = "";
		    		}
		    	}
		    }
			
			else if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		    {
		    	String filename = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME");
		    	
		    	if (filename != null && filename.equals(savingFileName))
		    	{
		    		// Broadcast
		    		
		    		AudioCacheService.this.broadcastCancelled(filename);
		    		
		    		// ---- End ----

		    		savingFileName = "";
		    		
		    		if (nextFileName != null && nextFileName.length() > 0)
		    		{
		    			loadFile(nextFileName);
		    			nextFileName = "";
		    		}
		    	}
		    }
			
		    else if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheSaver.broadcast.ERROR".equals(action))
		    {
		    	// savedAt is left unchanged, so the changes still count as unsaved and a later
		    	// saveIfChanged retries.
		    	String filename = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME");
		    	
		    	if (filename != null && filename.equals(savingFileName))
		    	{
		    		// Broadcast
		    		
		    		AudioCacheService.this.broadcastError();
		    		
		    		// ---- End ----

		    		savingFileName = "";
		    		
		    		if (nextFileName != null && nextFileName.length() > 0)
		    		{
		    			loadFile(nextFileName);
		    			nextFileName = "";
		    		}
		    	}
		    }
	    }
	}
	
	/**
	 * Handles AudioCacheLoader results both for plain loads from loadFile and for merge loads from
	 * mergeAndDelete; the MERGE_AND_DELETE extra tells them apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver() {}
		
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
			final String action = intent.getAction();
			
			// ---- Loaded ----
			
			if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheLoader.broadcast.LOADED".equals(action))
		    {
			    String filename = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME");
			    if (filename == null || filename.length() <= 0) return;
			    
			    boolean mergeAndDelete = intent.getBooleanExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.MERGE_AND_DELETE", false);
			    if (mergeAndDelete)
				{
			    	// Merge mode. The current file is never merged into itself, and a file with no
			    	// registered map ends the merge.
			    	if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) return;
			    	AudioCacheMap map = getCacheMap(filename);
			    	if (map == null) return;
			    	map.deleteListener = deleteListener;
				    map.statusListener = statusListener;

				    if (map != cacheMap && cacheMap != null)
				    {
				    	// The map in use is merged into the loaded one, which then replaces it,
				    	// and the combined map is registered under the current file name.
				    	map.mergeFrom(cacheMap);
				    }
			    	cacheMap = map;
			    	registerCacheMap(currentFileName, cacheMap);
			    	
			    	// Delete
			    	
			    	File parent = getFileStreamPath(filename);
		    		String path = parent.getAbsolutePath();
		    		if (parent.exists())
		    		{
			    		AsyncFileDeleter task = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
			    		{
			    			@Override
			    			public void onResult(boolean success) {}
			    		});
			    		task.execute(path);
		    		}
		    		
		    		// Marking the file not found and removing its registry entry stop
		    		// mergeAndDelete from processing it again. The new timestamp makes the
		    		// combined map count as unsaved.
		    		markNotFound(AudioCacheService.this, filename);
			    	registerCacheMap(filename, null);
			    	lastChangeTime = System.currentTimeMillis();
			    	
			    	// Broadcast
			    	
			    	broadcastLoaded(filename);
			    	return;
				}
			   
			    // A plain load result is used only for the current file; any other file is ignored
			    // here.
			    if (filename.equals(currentFileName))
			    {
			    	// With isNewCache true, setCurrentFile adopts the map the loader registered
			    	// and merges the map in use into it.
			    	setCurrentFile(filename, true);
			    	if (filename.equals(nextFileName)) nextFileName = "";
			    	// Marks the merged result as unsaved so the next save writes it back.
			    	lastChangeTime = System.currentTimeMillis();
			    	
			    	// Broadcast
			    	
			    	broadcastLoaded(filename);
			    	
			    	// Done
			    	
			    	loadingFileName = "";
			    }
		    }
			
			// ---- Cancelled ----
			
			else if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		    {
		    	String filename = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME");
		    	
		    	// Cancellation is acted on only for the file being loaded, which also clears the
		    	// loading guard.
		    	if (filename != null && filename.equals(loadingFileName))
		    	{
		    		// Broadcast
		    		
		    		AudioCacheService.this.broadcastCancelled(filename);
		    		
		    		// ---- End ----

		    		loadingFileName = "";
		    	}
		    }
			
			// ---- Not found ----
			
			else if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
		    {
		    	String filename = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME");
		    	boolean mergeAndDelete = intent.getBooleanExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.MERGE_AND_DELETE", false);
		    	// In merge mode the missing file is marked so mergeAndDelete skips it from now on.
		    	// For a plain load of the file being loaded, a generic error is broadcast and the
		    	// guard is cleared.
		    	if (mergeAndDelete)
		    	{
		    		markNotFound(AudioCacheService.this, filename);
		    	}
		    	else
		    	{
		    		if (filename != null && filename.equals(loadingFileName))
			    	{
			    		AudioCacheService.this.broadcastError();
			    		loadingFileName = "";
			    	}
		    	}
		    }
			
		    // ---- Error ---
			
		    else if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheLoader.broadcast.ERROR".equals(action))
		    {
		    	String filename = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.FILENAME");
		    	boolean mergeAndDelete = intent.getBooleanExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.MERGE_AND_DELETE", false);
		    	// Merge-mode errors are dropped without marking the file, so a later
		    	// mergeAndDelete tries it again.
		    	if (mergeAndDelete) return;
		    	
		    	if (filename != null && filename.equals(loadingFileName))
		    	{
		    		AudioCacheService.this.broadcastError();
		    		loadingFileName = "";
		    	}
		    }
	    }
	}
	
	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache file. It leaves
	 * cacheMap alone and only runs autoplay, releases the pending URL, adjusts the download count
	 * and broadcasts DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver() {}
		
		@Override
	    public void onReceive(Context context, Intent intent)
	    {
			final String action = intent.getAction();
			
			// ---- Saved ----
			
			if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheUpdater.broadcast.SAVED".equals(action))
		    {
				String url = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.KEY");
				if (url == null || url.length() <= 0) return;
				String path = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.PATH");
				
    			boolean autoplay = intent.getBooleanExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY", false);
    			if (autoplay)
    			{
    				PendingIntent onFinished = intent.getParcelableExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.AUTOPLAY_INTENT"); 
    				if (onFinished != null)
    				{
	                    try
	                    {
	                        onFinished.send();
	                    }
	                    catch (PendingIntent.CanceledException e) {}
    				}
    			}
				
				boolean wasManual = false;			// Detect manual download
				// Only pending URLs count here, since isCurrent does not apply. As above, the
				// check comes before the URL is removed.
				if (isPending(url)) wasManual = true;
				
				if (pendingUrls != null)
				{
					pendingUrls.remove(url);
					if (pendingUrls.isEmpty()) pendingUrls = null;
				}
				
				AudioCacheService.this.broadcastDownloaded(url, path);
				if (wasManual)
				{
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
		    }
			
			else if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
		    {
				String key = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.KEY");
		    	// A cancelled or failed update releases the pending URL and the count without
		    	// sending a broadcast; the error branch does the same.
		    	if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
		    }
			
		    else if ("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.AudioCacheUpdater.broadcast.ERROR".equals(action))
		    {
		    	String key = intent.getStringExtra("com.samplemaker.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key))
				{
					if (pendingUrls != null)
					{
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
		    }
	    }
	}
}
