/*
 * Saves one AudioCacheMap per intent: the AUDIO_CACHE extra is written with AudioCacheMap.write
 * into the private file named by FILENAME, replacing what that file held. A SAVED or ERROR action
 * of AudioCacheSaver.broadcast then goes out with the same name. AudioCacheLoader reads this
 * format back.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to a file in the app's private files, one intent at a time
 * on the worker thread, and reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.fennorex.mihrajanatalfaynwsb3.extra.AUDIO_CACHE");
        // Stays ERROR when the name is missing or empty, when the map extra is absent, or when
        // writing fails.
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0 && cache != null) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                cache.write(out);
                result = "SAVED";
            } catch (IOException e) {
                // Runs after try-with-resources has closed the stream, so a failed write or flush
                // leaves no truncated file behind; the next load then finds no file and starts an
                // empty cache instead of reporting ERROR.
                deleteFile(fileName);
            }
        }
        final Intent push = new Intent("com.fennorex.mihrajanatalfaynwsb3.AudioCacheSaver.broadcast." + result);
        push.addCategory(Intent.CATEGORY_DEFAULT);
        push.putExtra("com.fennorex.mihrajanatalfaynwsb3.extra.FILENAME", fileName);
        sendBroadcast(push);
    }
}
