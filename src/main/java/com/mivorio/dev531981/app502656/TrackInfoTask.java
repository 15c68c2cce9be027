/*
 * Adds nothing to AsyncTask's lifecycle. Subclasses supply doInBackground and open connections
 * through connect, so every server access has the same time limits.
 */
package com.mivorio.dev531981.app502656;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Common type of the tasks that read a track's details for the track-info dialog. A screen keeps
 * the running task in one field of this type and cancels it there when the progress dialog is
 * cancelled or the screen is destroyed. The three kinds differ in what they are given and what
 * they deliver:
 * <ul>
 * <li>{@link RemoteInfoTask}: a live stream's URL; delivers its server's {@link StreamInfo}.</li>
 * <li>{@link AssetInfoTask}: a packaged asset's file descriptor; delivers its {@link TrackInfo}.</li>
 * <li>{@link StreamInfoTask}: a remote file's URL; delivers its {@link TrackInfo}.</li>
 * </ul>
 * The parameter type is Object so that execute takes either kind of source. Results and errors are
 * delivered on the thread that executed the task.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
    /**
     * Milliseconds allowed to connect to a server, and to wait for each read from it.
     */
    static final int TIMEOUT_MILLIS = 10000;

    /**
     * Opens a GET request to the given address with the timeouts above. The caller disconnects.
     */
    static HttpURLConnection connect(URL url) throws IOException {
        // openConnection does not contact the server yet; the cast needs an http or https URL, and
        // other schemes throw ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Both timeouts are set before any request is sent, so a silent server ends in
        // SocketTimeoutException after 10 s and does not hold the background thread indefinitely.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }
}
