/*
 * Opens the file's URL on the background thread and hands the response stream to TrackInfo.read.
 * Whatever comes back, or null on any I/O failure, is passed to the callback.
 */
package com.mivorio.dev531981.app502656;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote (not live) audio file. Executed with the file's URL; only the start
 * of the file that holds its tag is downloaded.
 */
public class StreamInfoTask extends TrackInfoTask<TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        try {
            HttpURLConnection connection = connect(new URL((String) params[0]));
            // Try-with-resources closes the stream at the end of its block, before the finally
            // disconnects the connection.
            try (InputStream in = connection.getInputStream()) {
                return TrackInfo.read(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
