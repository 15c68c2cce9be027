/*
 * STAND-IN, not part of the app: a small Shoutcast-style radio server for this machine, so that
 * the stations' live streams, their status page and their remote-file tracks can be reached
 * without the real radio servers. It listens on localhost only and serves:
 *   /radio<N>       a station's live stream: silent MP3 frames at the configured bitrate, without
 *                   end, one open listener while the connection lasts (refused past the maximum);
 *   /7.html         the status line of a Shoutcast server, from this server's own state: open
 *                   listeners, status, peak, maximum, unique listener addresses, bitrate, title;
 *   /files/<name>   the file of that name in the files folder (default stubs/files).
 * Start from the project root:
 *   java stubs/com/mivorio/dev531981/app502656/StreamServer.java [port [folder]]
 * (port 8000 by default), or from tests: new StreamServer(0, folder, ...).start().
 */
package com.mivorio.dev531981.app502656;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {
    public static final int DEFAULT_PORT = 8000;

    /**
     * The MPEG-1 Layer III bitrates in kbit/s, in the order of their index in a frame header.
     */
    private static final List<Integer> BITRATES = Arrays.asList(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192,
                                                                224, 256, 320);

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final int bitrate;
    private final int maxListeners;
    private final byte[] silentFrame;
    private final String songTitle;
    /**
     * The address of each open stream listener, one entry per connection.
     */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    /**
     * @param port         0 for any free port
     * @param bitrate      in kbit/s, one of the MPEG-1 Layer III rates
     * @param maxListeners open streams allowed at once
     */
    public StreamServer(int port, File folder, int bitrate, int maxListeners, String songTitle) throws IOException {
        this.folder = folder;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.songTitle = songTitle;
        if (!BITRATES.contains(bitrate)) {
            throw new IllegalArgumentException("No MPEG-1 Layer III bitrate: " + bitrate);
        }
        // An all-zero frame body (side info included) decodes as silence: mono, 44.1 kHz, no padding.
        silentFrame = new byte[144000 * bitrate / 44100];
        silentFrame[0] = (byte) 0xff;
        silentFrame[1] = (byte) 0xfb;
        silentFrame[2] = (byte) ((BITRATES.indexOf(bitrate) + 1) << 4);
        silentFrame[3] = (byte) 0xc0;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StreamServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/files");
        StreamServer server = new StreamServer(port, folder, 128, 32, "Silent Track");
        server.start();
        System.out.println("Stream stand-in on http://localhost:" + server.getPort()
                           + "/ : live /radio<N>, status /7.html, files /files/<name> from " + folder);
    }

    public void start() {
        server.start();
    }

    /**
     * Closes every connection, open streams included.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            String line;
            synchronized (this) {
                // Status 1: the silent source is always connected.
                line = listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                       + new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle;
            }
            send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            File file = new File(folder, name);
            if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
                send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
            }
        } else if (path.startsWith("/radio")) {
            // The station number is ignored: any path that begins with /radio gets the same silent
            // stream and counts against one shared listener list and maximum.
            stream(exchange);
        } else {
            send(exchange, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sends silent frames until the listener leaves or the server stops, keeping about two seconds
     * ahead of real time as a radio server does.
     */
    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        boolean full;
        synchronized (this) {
            full = listeners.size() >= maxListeners;
            if (!full) {
                listeners.add(address);
                peakListeners = Math.max(peakListeners, listeners.size());
            }
        }
        if (full) {
            send(exchange, 503, "text/plain", "server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The reply is plain HTTP 200 with only a Content-Type. Unlike a Shoutcast server, it
            // sends no icy- headers, and a client asking with Icy-MetaData gets no title metadata
            // mixed into the stream, so the title is visible only on /7.html.
            exchange.sendResponseHeaders(200, 0);
            long start = System.currentTimeMillis();
            long sent = 0;
            while (true) {
                out.write(silentFrame);
                out.flush();
                sent += silentFrame.length;
                // bytes * 8 / (kbit/s) gives milliseconds of sound
                long ahead = sent * 8 / bitrate - (System.currentTimeMillis() - start) - 2000;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server stopped
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
