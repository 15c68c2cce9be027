/*
 * Background task that reads track tags from a bundled asset and hands them to a callback on the
 * main thread. doInBackground parses a TrackInfo from the descriptor's stream, and onPostExecute
 * forwards the result, which is null when reading failed.
 */
package com.mivorio.dev531981.app502656;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a track packaged with the app. Executed with the asset's file descriptor from
 * AssetManager.openFd, which the task closes; the asset must be stored uncompressed, as openFd
 * requires.
 */
public class AssetInfoTask extends TrackInfoTask<TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        // The stream covers only the asset's byte range. Closing it closes the descriptor too, so
        // the try block releases the descriptor on both paths.
        try (InputStream in = ((AssetFileDescriptor) params[0]).createInputStream()) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            // Callbacks get null for an unreadable asset and have to handle that case.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
