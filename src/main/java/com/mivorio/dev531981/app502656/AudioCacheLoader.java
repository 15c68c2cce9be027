/*
 * IntentService that handles one load per intent on its worker thread. It parses the named file
 * into a fresh map and publishes the map only after a complete read. It then reports the outcome
 * through a local broadcast whose action ends in the result word. The MERGE_AND_DELETE flag is
 * only carried through, so the receiver decides what to do with the loaded map.
 */
package com.mivorio.dev531981.app502656;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file from internal storage into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * the FILENAME and MERGE_AND_DELETE extras it was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
        String result = "LOADED";
        // The map starts without an eviction listener. If the file holds more records than the
        // default size, readFrom drops the oldest ones as it adds records, and it deletes the
        // cached files of those dropped records.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = openFileInput(fileName)) {
            map.readFrom(in);
            // The map is registered only after readFrom has returned, so a file that fails to
            // parse never publishes a half-filled map.
            AudioCacheService.registerCacheMap(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev531981.app502656.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev531981.app502656.extra.FILENAME", fileName);
        // Defaults to false when the starting intent did not carry the flag.
        broadcast.putExtra("com.mivorio.dev531981.app502656.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev531981.app502656.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
