/*
 * IntentService that marks a finished download in a chosen cache file. It prefers the map
 * registered in memory so that unsaved changes are kept, and otherwise loads the file or starts
 * empty. After updating the record it saves the map and broadcasts the outcome together with all
 * of the starting intent's extras.
 */
package com.mivorio.dev531981.app502656;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the cache service's current one
 * (action SET_DOWNLOADED): the record of KEY gets the file at PATH, cached and DOWNLOADED, in the
 * map registered under AUDIO_CACHE_FILENAME or else in the file itself, and the file is saved.
 * Runs in the foreground and broadcasts SAVED or ERROR with every extra it was started with, so
 * the autoplay extras travel back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, and no broadcast is sent for them.
        if (!"com.mivorio.dev531981.app502656.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String cacheFilename = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.PATH");
        String result = "SAVED";
        try {
            // The registered map is updated in place, so any screen that uses it sees the change
            // at once.
            AudioCacheMap map = AudioCacheService.findCacheMap(cacheFilename);
            if (map == null) {
                // The default capacity applies, so loading a long file drops its oldest records.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(cacheFilename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A cache file not written yet starts empty.
                }
            }
            // Only the last part of PATH is stored, and getFilePath rebuilds the full path from
            // the cache directory. Example: ".../audio_cache/ab12_song.mp3" stores
            // "ab12_song.mp3".
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // Each of these three setters calls changed, so a registered map's listener hears
            // three updates, and the last one reports DOWNLOADED.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The save runs even when the map came from memory, so the file on disk catches up
            // with it.
            AudioCacheSaver.save(this, cacheFilename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev531981.app502656.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra, including ones this service never reads.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
