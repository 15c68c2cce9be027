/*
 * A single static check on the Environment state. A read-only, removed or unmounted volume gives
 * false.
 */
package com.mivorio.dev531981.app502656;

import android.os.Environment;

/**
 * Checks on the shared external storage that holds the audio cache.
 */
public class StorageUtils {

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
