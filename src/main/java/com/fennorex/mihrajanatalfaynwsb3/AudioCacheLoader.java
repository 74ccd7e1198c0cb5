/*
 * Turns each intent into exactly one broadcast. The FILENAME extra names a file among the app's
 * private files, AudioCacheMap.read parses it, and the outcome goes out as the LOADED or ERROR
 * action of AudioCacheLoader.broadcast. The reply repeats the file name, so a receiver can tell
 * apart the replies for different files, and a LOADED reply carries the map in AUDIO_CACHE.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from a file in the app's private files, one intent at a time on the
 * worker thread, and reports LOADED with the map, or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A file that does not exist yet loads as an empty cache: AudioCacheService saves only the
     * file it has loaded, so the first cache of a name must load for it ever to be saved.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME");
        AudioCacheMap cache = null;
        // A missing or empty name leaves cache null, so the reply is ERROR carrying that same
        // name, which may be null.
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    openFileInput(fileName)))) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException e) {
                cache = null;
            }
        }
        final Intent push = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCacheLoader.broadcast."
                + (cache != null ? "LOADED" : "ERROR"));
        // A receiver's filter for this action must list CATEGORY_DEFAULT, because every category
        // of a broadcast must appear in the filter for it to match.
        push.addCategory(Intent.CATEGORY_DEFAULT);
        push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME", fileName);
        if (cache != null) {
            push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(push);
    }
}
