/*
 * Fetches a stream's status page in the background and turns it into a StreamInfo. doInBackground
 * derives the status page address from the stream URL, requests it, reads a bounded amount and
 * parses the status line. Any failure leaves a null result and an ERROR_ code in error.
 * onPostExecute then reports that code through onError before it always calls onResolved, and
 * onCancelled reports ERROR_CANCELLED instead. url and error are volatile because the worker
 * thread writes them and the thread that delivers the callbacks reads them.
 */
package com.mivorio.dev531981.app502656;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the Shoutcast status page at the stream's host
 * ("http://host:port/7.html"). The page's body is one line of seven comma-separated figures:
 * current listeners, status, peak listeners, maximum listeners, unique listeners, bitrate and the
 * song title (which may hold commas itself). Executed with the stream's URL.
 */
public class RemoteInfoTask extends TrackInfoTask<StreamInfo> {
    /**
     * The server answered, but not with a status line: it is no Shoutcast server, or the address
     * led to some other page.
     */
    public static final int ERROR_NO_STATUS_LINE = -1;

    /**
     * No answer: the server could not be reached or stopped answering. It may answer later.
     */
    public static final int ERROR_NO_CONNECTION = -2;

    /**
     * The address gives no status page: the server refused it with an HTTP error, or the address
     * is no URL.
     */
    public static final int ERROR_NO_STATUS_PAGE = -3;

    /**
     * The task was cancelled before it delivered a result.
     */
    public static final int ERROR_CANCELLED = -4;

    /**
     * The most of a status page that is read; a status line is far shorter.
     */
    private static final int MAX_PAGE_LENGTH = 8192;

    /**
     * Receives the result of a {@link RemoteInfoTask}, on the thread that executed it.
     */
    public interface DownloadListener2 {
        /**
         * Called once the task ends without being cancelled: with the stream's status, or with null
         * when it could not be read, in which case {@link #onError} has been called first.
         */
        void onResolved(StreamInfo info);

        /**
         * Called with the stream's URL and one of the ERROR_ codes. Codes -3 and -1 will not get
         * better by asking again, so screens keep the URL in lastBadHtml and show the next request
         * for it without asking; the other codes leave lastBadHtml alone. The URL is null only
         * when the task was cancelled before it started.
         */
        void onError(String url, int code);
    }

    private final DownloadListener2 listener;
    /**
     * Set at the start of doInBackground. It stays null if the task is cancelled before it runs,
     * which is how onError can get a null URL.
     */
    private volatile String url;
    /**
     * Only meaningful when the result is null; it stays 0 on success.
     */
    private volatile int error;

    public RemoteInfoTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(Object... params) {
        // params[0] must be a String. A missing or non-String parameter throws here, before the
        // try.
        url = (String) params[0];
        try {
            URL stream = new URL(url);
            // Keeps only the protocol, host and port. For a stream at host h, port 8000, path
            // /stream, the request goes to /7.html on h:8000. A URL with no port passes -1, which
            // URL reads as the protocol's default port.
            HttpURLConnection connection = connect(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                                                           "/7.html"));
            try {
                // A Shoutcast server answers a browser with the page and anything else with the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status other than 200 counts as no status page, even another 2xx code such
                // as 204.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                StreamInfo info = parse(readPage(connection.getInputStream()));
                if (info == null) {
                    error = ERROR_NO_STATUS_LINE;
                }
                return info;
            } finally {
                // Runs on every way out of the inner try, including the early return and
                // exceptions thrown while reading.
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this catch must stay first or
            // a bad address would be reported as ERROR_NO_CONNECTION.
            error = ERROR_NO_STATUS_PAGE;
        } catch (IOException e) {
            // Any other I/O failure, while connecting or while reading, is treated as no
            // connection.
            error = ERROR_NO_CONNECTION;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, error);
        }
        listener.onResolved(info);
    }

    @Override
    protected void onCancelled() {
        // onResolved is not called on this path.
        listener.onError(url, ERROR_CANCELLED);
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // The size check comes before each read, so the page can pass MAX_PAGE_LENGTH by less than
        // one buffer. At 8191 bytes, one more read of 1024 gives 9215.
        while (page.size() < MAX_PAGE_LENGTH && (count = in.read(buffer)) != -1) {
            page.write(buffer, 0, count);
        }
        // Decoded as UTF-8. Invalid bytes, including a multi-byte character cut at the limit,
        // become replacement characters rather than an error.
        return page.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Reads the status line out of the page's markup, or gives null when the page holds none.
     */
    private static StreamInfo parse(String page) {
        // Strips every tag, trims, and splits into at most 7 pieces so commas in the song title
        // stay in the last piece. After stripping, 12,1,40,100,9,128,Artist, Song gives six
        // numbers and "Artist, Song".
        String[] figures = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than 7 pieces means no status line. An empty page gives one empty piece.
        if (figures.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // Only the first six pieces must be integers, with surrounding spaces trimmed. Any
            // other text, or a value too large for an int, rejects the whole page.
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(figures[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The page order (current, status, peak, max, unique, bitrate) is remapped to the
        // constructor's order (status, current, unique, peak, max, bitrate). 12,1,40,100,9,128
        // gives status 1, current 12, unique 9, peak 40, max 100, bitrate 128. The title is not
        // trimmed, so it keeps a space that follows its comma.
        return new StreamInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], figures[6]);
    }
}
