/*
 * IntentService that writes the map registered under a file name to internal storage, one intent
 * at a time, and reports the result through a local broadcast. Its static helpers are shared with
 * AudioCacheUpdater: startForeground puts the service in the foreground when it is created, and
 * save writes a map to a private file.
 */
package com.mivorio.dev531981.app502656;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under the FILENAME extra to that file in internal storage,
 * in the foreground, and broadcasts SAVED, CANCELLED (no map is registered under that name) or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache-file service in the foreground, as a service started with
     * startForegroundService must, on the "audio_cache" channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // AudioCacheSaver and AudioCacheUpdater use the same notification id, so one service's
        // notification replaces the other's instead of stacking.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    /** Writes map to fileName in internal storage, replacing the file. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates any existing file. try-with-resources closes the stream even when
        // writeTo throws.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so the service is in the foreground before the first intent is
        // handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.FILENAME");
        // The map is looked up fresh for each intent, so it writes whatever map is registered at
        // that moment.
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        String result = "SAVED";
        if (map == null) {
            // No map is registered under this name, so the file is left untouched.
            result = "CANCELLED";
        } else {
            try {
                save(this, fileName, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev531981.app502656.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev531981.app502656.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
