/*
 * Runs on an IntentService worker thread, one intent at a time. onHandleIntent reads the extras,
 * and install copies the track through open and copy and registers it in the media store. The new
 * uri is then made the default sound and read back to check it. From Build.VERSION_CODES.Q on, the
 * media store creates the entry first and the bytes are written into it; before Q, the file is
 * written into the public folder and its old entry is replaced. Any exception on the way ends in
 * the ERROR broadcast instead of RINGTONE_SET.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. It copies the track (a packaged
 * asset under AUDIO_FOLDER, or a remote file) into the shared Ringtones, Notifications or Alarms
 * folder, adds it to the media store as that kind of sound and makes it the default one through
 * RingtoneManager. It then broadcasts RINGTONE_SET or ERROR.
 * Started by the audio screens with the extras AUDIO_ITEM (AudioItem), AUDIO_FOLDER (String) and
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.fennorex.mihrajanatalfaynwsb3.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** Broadcast when the sound is set; it carries RINGTONE_TYPE. */
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /** Broadcast when the sound couldn't be set; it carries RINGTONE_TYPE. */
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // This stays false unless install succeeds and the read-back below matches.
        boolean set = false;
        try {
            // A missing AUDIO_ITEM makes install throw a NullPointerException, which is caught
            // below like any other failure.
            Uri sound = install(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            // setActualDefaultRingtoneUri ignores a sound it can't use without saying so
            set = sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
        } catch (IOException | RuntimeException e) {
            // No track, unreadable track, no storage, or no right to change the setting
            e.printStackTrace();
        }

        // One broadcast is sent whether or not setting the sound worked, and receivers tell the
        // kinds of sound apart by RINGTONE_TYPE.
        Intent broadcast = new Intent(set ? RINGTONE_SET : ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(RINGTONE_TYPE, type);
        sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the shared folder of its kind of sound and adds it to the media store.
     * @return the track's media store uri
     */
    private Uri install(AudioItem item, String folder, int type) throws IOException {
        // The name is the uri's last path segment, e.g. a uri ending /night_song.mp3 gives
        // night_song.mp3. That name is used both for the media entry and for the copied file.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The extension is taken from the name, e.g. wav for soft_flute.wav. An extension the map
        // doesn't know gives a null MIME type, which is stored as audio/mpeg below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three known types exactly one of these flags is true. Any other int sets none of
        // them and, below, files the track under Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file, and the track is written into it
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // The entry is inserted before any bytes exist, so a failed copy has to delete it
            // again.
            Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store took no " + name);
            }
            try {
                copy(open(item, folder), resolver.openOutputStream(sound));
            } catch (IOException e) {
                // The half-written entry is removed before the failure is passed on, so no broken
                // sound stays listed.
                resolver.delete(sound, null, null);
                throw e;
            }
            return sound;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked: a folder that can't be made shows up as the FileOutputStream
        // failing.
        dir.mkdirs();
        File file = new File(dir, name);
        copy(open(item, folder), new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // A sound copied here before is replaced, with its media store entry
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        Uri sound = resolver.insert(table, values);
        if (sound == null) {
            throw new IOException("The media store took no " + file);
        }
        return sound;
    }

    /** The track's data: a packaged asset (e.g. folder "sounds" and uri "a.mp3") or a remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder Audio174395 and uri soft_flute.wav, the asset opened is
            // Audio174395/soft_flute.wav. A null or empty folder opens the uri at the root of the
            // assets.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Any other item is fetched from its uri as a URL, so a malformed uri fails with
        // MalformedURLException, which is an IOException.
        return new URL(item.uri).openStream();
    }

    /**
     * Both streams are closed in the finally block, so callers pass freshly opened streams and
     * don't use them afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // The loop copies in 8 KB chunks until read returns -1, writing only as many bytes as
            // each read gave.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
