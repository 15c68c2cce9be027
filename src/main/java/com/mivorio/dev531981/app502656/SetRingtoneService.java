/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * sound type from the intent and builds a media store entry whose location depends on the platform
 * version. It then inserts that entry, streams the track's bytes into it and sets it as the
 * default for the type. The outcome is a local broadcast whose action is the class prefix plus
 * RINGTONE_SET or ERROR, so only receivers in this process hear it.
 */
package com.mivorio.dev531981.app502656;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the ringtone, notification or alarm sound (AUDIO_ITEM, AUDIO_FOLDER and the
 * RingtoneManager type in RINGTONE_TYPE): registers a new file with the media store in the shared
 * folder for that kind of sound, copies the track into it from the assets or over HTTP, and sets
 * it through RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes item.uri throw a NullPointerException inside the try, which is
        // reported as ERROR.
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE when the extra is absent.
        int type = intent.getIntExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // The file name is the last path segment of the item's URI, such as tone.mp3 for a
            // path ending in /sounds/tone.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Any type other than notification or alarm, an unknown value included, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            // From API level Q the media store places the file by display name and relative path.
            // Older versions take an absolute path in DATA, so the public folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // A null or empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            // getFileExtensionFromUrl gives the extension, such as mp3, and the MIME map turns it
            // into a type. An unknown extension yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one flag is true for the three known types. Any other type leaves all three
            // false, even though the file still goes to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the store rejects the row. Throwing here sends that case to
            // the ERROR path.
            if (uri == null) throw new IOException("The media store refused " + name);
            // Asset items are read from the path built from the folder and the item URI, and all
            // others through HttpHelper.openConnection. Try-with-resources closes both streams,
            // the output first.
            try (InputStream in = item.isAsset() ? getAssets().open(AudioService.getAssetPath(folder, item.uri))
                    : HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            }
            // Only reached after the whole copy finished, so the default never points at an entry
            // whose copy threw.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev531981.app502656.SetRingtoneService." + result);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category as well as the action in order to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
