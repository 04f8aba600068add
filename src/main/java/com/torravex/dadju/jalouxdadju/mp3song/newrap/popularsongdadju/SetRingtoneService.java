package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its bytes (an
 * asset or a remote file) into the shared folder for that kind of sound, adds the copy to the
 * MediaStore as that kind and sets it as the default. Broadcasts RINGTONE_SET when done, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String PREFIX = "com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's folder under assets/ that holds its asset tracks. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    private static final int TIMEOUT_MILLISECS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;

        if (item != null) {
            try {
                File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
                dir.mkdirs();
                File file = new File(dir, fileName(item));
                copy(item, folder, file);
                Uri uri = addToMediaStore(item, file, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** The track's file name (the last part of its asset path or URL), else its title. */
    private static String fileName(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        return name != null && name.length() > 0 ? name : item.title;
    }

    /**
     * Copies an asset from assets/folder/uri, or a remote track from its URL, into file. The bytes
     * go to a side file first, so a failed copy leaves an earlier copy (maybe the current default
     * sound) as it was.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            InputStream source;
            if (item.isAsset()) {
                String filename = item.uri;
                if (folder != null && !"".equals(folder)) {
                    filename = folder + "/" + filename;
                }
                source = getAssets().open(filename);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                // Throws for an HTTP error status, so an error page is never saved as a sound.
                source = connection.getInputStream();
            }
            try (InputStream in = source; OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Cannot rename " + partFile + " to " + file);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            partFile.delete();
        }
    }

    /** Adds file to the MediaStore as a sound of the given type; null if the MediaStore did not take it. */
    private Uri addToMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Setting the same track again replaces its row instead of listing it twice.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(table, values);
    }
}
