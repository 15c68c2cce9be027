/*
 * The three helpers run in this order. openConnection only configures the request,
 * hasUnacceptableContentType reads the reply headers, and downloadToFile checks the status, copies
 * the body and disconnects. The ProgressCallback sets the buffer size, receives the running byte
 * count and can stop the copy after any buffer.
 */
package com.mivorio.dev531981.app502656;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP helpers for FileDownloader: open a connection, check its content type and copy its
 * body to a file while reporting progress.
 */
public class HttpHelper {

    /**
     * Reports the progress of downloadToFile. onProgress returns true to stop the transfer.
     */
    public interface ProgressCallback {
        int getBufferSize();

        boolean onProgress(long bytesRead);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens a GET connection that follows redirects. A null accept header or user agent leaves
     * the default in place. The timeouts are in milliseconds.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        // Nothing goes over the network yet. The request is sent on the first header read, such as
        // getContentType or getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * True when the reply's media type, without its parameters, is one of mimeTypes. A reply
     * without a content type is accepted.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        int separator = contentType.indexOf(';');
        // Parameters are cut off, so "Text/HTML; charset=UTF-8" becomes "text/html" after trim and
        // lowercase. Entries in mimeTypes must therefore be lowercase to match.
        if (separator >= 0) contentType = contentType.substring(0, separator);
        return mimeTypes.contains(contentType.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Copies the body to a ".tmp" file beside file and renames it to file once complete, so a
     * cancelled or failed transfer never leaves a partial file under the final name. Progress is
     * reported after each full buffer and at the end. An HTTP error status throws.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            int status = connection.getResponseCode();
            // Any status of 400 or more throws before a temp file is created. The body of any
            // lower status is copied.
            if (status >= 400) {
                throw new FileNotFoundException("HTTP " + status + " " + connection.getURL());
            }
            // getContentLengthLong returns -1 when the length is unknown, so the callback receives
            // 0 in that case.
            callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            // FileOutputStream overwrites any temp file left by an earlier run.
            File tempFile = new File(file.getPath() + ".tmp");
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                // The buffer size sets how often progress is reported. With 8192 bytes, a
                // 20000-byte body reports 8192, 16384 and then 20000.
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytesRead = 0;
                int filled;
                do {
                    filled = 0;
                    int count;
                    // One read may return fewer bytes than asked, so reading goes on until the
                    // buffer is full or the stream ends. A buffer that is not full therefore marks
                    // the end of the body.
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    bytesRead += filled;
                    // A body that is an exact multiple of the buffer ends with one more pass that
                    // reads 0 bytes and reports the same total again. For example, 16384 bytes
                    // with an 8192-byte buffer reports 8192, 16384 and 16384.
                    cancelled = callback.onProgress(bytesRead);
                } while (filled == buffer.length && !cancelled);
            }
            // try-with-resources has already closed both streams, so the temp file can be deleted
            // or renamed. A cancelled copy leaves no file and returns without an error.
            if (cancelled) {
                tempFile.delete();
            } else if (!tempFile.renameTo(file)) {
                tempFile.delete();
                throw new IOException("Unable to rename " + tempFile + " to " + file);
            }
        } finally {
            // Runs on every path, including the status error and a failed rename.
            connection.disconnect();
        }
    }
}
