/*
 * Runs RemoteInfoTask, AssetInfoTask and StreamInfoTask against servers on the loopback address
 * and against files in stubs/files. The listener and the callback append "resolved", "error <code>
 * <url>" or "tags" to events and keep the last result, so tests can check both the order of calls
 * and what each call delivered. run executes a task, waits for its background part, and then idles
 * the main looper so its callbacks have fired before any assertion.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info tasks against servers on this machine and the test media in stubs/files.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private static final File FILES = new File("stubs/files");

    private StreamServer server;
    /**
     * Callback calls in the order they arrived; toString gives the bracketed form the assertions
     * compare against.
     */
    private final List<String> events = new ArrayList<>();
    private StreamInfo streamInfo;
    private TrackInfo trackInfo;

    private final RemoteInfoTask.DownloadListener2 listener = new RemoteInfoTask.DownloadListener2() {
        @Override
        public void onResolved(StreamInfo info) {
            events.add("resolved");
            streamInfo = info;
        }

        @Override
        public void onError(String url, int code) {
            events.add("error " + code + " " + url);
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            events.add("tags");
            trackInfo = info;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back. 128 is the reported
        // bitrate, 5 the maximum listener count, and the last argument the song title; the first
        // test checks all three.
        server = new StreamServer(0, FILES, 128, 5, "Night Jazz, Live");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the task to its end and delivers its result on the main thread. */
    private static void run(TrackInfoTask<?> task, Object param) throws Exception {
        task.execute(param);
        // get blocks until the background part ends and throws TimeoutException after 30 seconds.
        // The result callback is posted to the main looper, hence the idle that follows.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    @Test
    public void remoteInfoTaskReadsTheServersListenersBitrateAndSongTitle() throws Exception {
        List<InputStream> streams = new ArrayList<>();
        try {
            // Two connections each read one byte so the server counts them before the task asks.
            // Both come from this machine, and the expected counts are current 2, peak 2 and
            // unique 1.
            for (int i = 0; i < 2; i++) {
                InputStream stream = new URL(url("/radio192389")).openStream();
                stream.read();
                streams.add(stream);
            }
            run(new RemoteInfoTask(listener), url("/radio192389"));
        } finally {
            for (InputStream stream : streams) {
                stream.close();
            }
        }
        assertEquals("[resolved]", events.toString());
        assertEquals(1, streamInfo.status);
        assertEquals(2, streamInfo.currentListeners);
        assertEquals(1, streamInfo.uniqueListeners);
        assertEquals(2, streamInfo.peakListeners);
        assertEquals(5, streamInfo.maxListeners);
        assertEquals(128, streamInfo.bitrate);
        assertEquals("Night Jazz, Live", streamInfo.getSongTitle());
    }

    @Test
    public void remoteInfoTaskReportsAServerWithoutStatusLine() throws Exception {
        // A plain HTTP server on a free loopback port that returns the same HTML page for every
        // path, with none of the status data the task reads.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
        String stream = "http://localhost:" + web.getAddress().getPort() + "/radio192389";
        try {
            run(new RemoteInfoTask(listener), stream);
        } finally {
            web.stop(0);
        }
        // The task must report error -1 with the URL and then still call onResolved, with a null
        // info.
        assertEquals("[error -1 " + stream + ", resolved]", events.toString());
        assertNull(streamInfo);
    }

    @Test
    public void cancelledRemoteInfoTaskReportsCancellationOnly() throws Exception {
        // A server that takes the connection and never answers: the task is still reading.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String stream = "http://localhost:" + silent.getLocalPort() + "/radio192389";
        RemoteInfoTask task = new RemoteInfoTask(listener);
        task.execute(stream);
        // accept only returns once the task has connected, so the cancel below lands while the
        // task is blocked reading.
        Socket connection = silent.accept();
        task.cancel(true);
        // Closing the accepted socket ends the task's blocked read, so the task can finish after
        // the cancel.
        connection.close();
        silent.close();
        // This polls for up to 200 times 50 ms, that is 10 seconds, idling the main looper each
        // round until the first event arrives.
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A cancelled task must report only error -4, with no "resolved" after it.
        assertEquals("[error -4 " + stream + "]", events.toString());
    }

    @Test
    public void assetInfoTaskReadsTagsFromTheAssetsFileDescriptor() throws Exception {
        // An asset lies inside the package, so its descriptor starts at an offset into a larger file.
        byte[] tagged = Files.readAllBytes(new File(FILES, "tagged.mp3").toPath());
        // The tagged file is copied between 100 bytes of padding on each side. For example, a
        // 1000-byte file sits at bytes 100 to 1099 of a 1200-byte file, so the task has to honour
        // the descriptor's offset and length.
        File pack = File.createTempFile("package", ".apk");
        byte[] content = new byte[100 + tagged.length + 100];
        System.arraycopy(tagged, 0, content, 100, tagged.length);
        Files.write(pack.toPath(), content);
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(pack, ParcelFileDescriptor.MODE_READ_ONLY);
        run(new AssetInfoTask(callback), new AssetFileDescriptor(fd, 100, tagged.length));
        assertTags("Silent Track", "Stream Stand-in", "Test Media", "2024");

        // The untagged file is given from offset 0 with UNKNOWN_LENGTH, and every tag must come
        // back as an empty string rather than null.
        fd = ParcelFileDescriptor.open(new File(FILES, "untagged.mp3"), ParcelFileDescriptor.MODE_READ_ONLY);
        run(new AssetInfoTask(callback), new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH));
        assertTags("", "", "", "");
        pack.delete();
    }

    @Test
    public void streamInfoTaskReadsTagsFromARemoteFile() throws Exception {
        // The StreamServer serves stubs/files under the /files/ path.
        run(new StreamInfoTask(callback), url("/files/tagged.mp3"));
        assertTags("Silent Track", "Stream Stand-in", "Test Media", "2024");
        run(new StreamInfoTask(callback), url("/files/untagged.mp3"));
        assertTags("", "", "", "");
        run(new StreamInfoTask(callback), url("/files/missing.mp3"));
        // trackInfo still holds the untagged result here, because assertTags does not clear it, so
        // a missing file must make the task call back with null.
        assertNull(trackInfo);
    }

    private void assertTags(String title, String artist, String album, String year) {
        assertEquals(title, trackInfo.title);
        assertEquals(artist, trackInfo.artist);
        assertEquals(album, trackInfo.album);
        assertEquals(year, trackInfo.year);
        // Only events is cleared between checks; trackInfo keeps the last result until the next
        // callback replaces it.
        events.clear();
    }
}
