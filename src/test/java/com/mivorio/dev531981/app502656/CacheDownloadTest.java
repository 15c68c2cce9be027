/*
 * Exercises the audio cache end to end under Robolectric against a real HttpServer bound to a free
 * local port. The cache service starts loaders, downloaders and savers with startService. Each
 * test takes those intents in order from the shadow application's started-service queue, runs
 * onHandleIntent on the test thread, then idles the main looper so results posted back reach the
 * cache service. Cache maps are registered statically by file name, so each test clears the entry
 * before and after it runs, and no records carry over from one test to the next.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Downloading into the audio cache from an HTTP server on this machine, and the cache file. */
@RunWith(RobolectricTestRunner.class)
public class CacheDownloadTest {
    /**
     * Body the server returns; the tests only compare bytes, so it need not be decodable audio.
     */
    private static final byte[] TRACK = "ID3 not really an mp3, but bytes to cache".getBytes();
    private HttpServer server;
    private String url;
    /**
     * Every cache service made through createCacheService, kept so that tearDown can destroy them
     * all.
     */
    private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/a.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Passing the exact length makes HttpServer send a fixed-length body instead of a
            // chunked one.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.start();
        // The URL carries the port actually bound, which is known only after create.
        url = "http://localhost:" + server.getAddress().getPort() + "/files/a.mp3";
        // Reports external storage as mounted for any code that checks its state before writing to
        // the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Destroyed, so that their receivers hear no later test's broadcasts.
        for (ServiceController<AudioCacheService> cacheService : cacheServices) cacheService.destroy();
        // Clears the shared registry entry, so a later test does not find this test's map.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private AudioCacheService createCacheService() {
        // Clearing the entry before create means the new service starts from an empty map instead
        // of one left by an earlier test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cacheServices.add(Robolectric.buildService(AudioCacheService.class).create());
        // Returns the service instance from the controller just added to the list.
        return cacheServices.get(cacheServices.size() - 1).get();
    }

    /** Runs the next service the app started, as the system would. */
    private Intent runNextStartedService(Class<?> expected) {
        // getNextStartedService removes the oldest intent not yet taken. Checking its class keeps
        // the test in step with the order in which the app started services.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void downloadEndsWithTheItemCachedPlayedAndSaved() throws Exception {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Application application = RuntimeEnvironment.getApplication();
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        cacheService.setCurrentFilename("audio_cache.dat");
        // Choosing a cache file starts a loader first. That intent is taken off the queue so that
        // the next one taken is the downloader.
        runNextStartedService(AudioCacheLoader.class);
        Intent play = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, application, AudioService.class);

        // The PendingIntent targets AudioService with the PLAY action. The assertion further down
        // expects that action to be started once the download ends.
        assertTrue(cacheService.startDownload(url, false, true, PendingIntent.getService(application, 7, play, 0)));
        Intent download = runNextStartedService(FileDownloader.class);
        // Runs the download synchronously on the test thread, not on the IntentService worker
        // thread.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        // Idling delivers what the downloader posted back to the main thread, so the checks that
        // follow see the final state.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cacheService.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getCacheItem(url).state);
        assertArrayEquals(TRACK, Files.readAllBytes(Paths.get(cacheService.getCachePath(url))));
        assertEquals(play.getAction(), runNextStartedService(AudioService.class).getAction());
        // Asked again, the cached copy is ready at once, and no download notification stays.
        assertTrue(cacheService.startDownload(url, false, false, null));
        // A repeat request for an item already downloaded moves it from DOWNLOADED to READY.
        assertEquals(CacheItem.CacheState.READY, cacheService.getCacheItem(url).state);
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        // The finished download saves the cache file, and a new load finds the record in it.
        Intent save = runNextStartedService(AudioCacheSaver.class);
        // Running the saver writes the cache map to audio_cache.dat in storage.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Intent load = new Intent(application, AudioCacheLoader.class).putExtra("com.mivorio.dev531981.app502656.extra.FILENAME", "audio_cache.dat");
        // Unregistering the live map forces the loader to rebuild it from the saved file instead
        // of finding it in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        AudioCacheMap loaded = AudioCacheService.findCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(url));
        assertEquals(cacheService.getCachePath(url), loaded.getFilePath(url));
        // Clears the map the loader registered, so the next test starts empty.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void recordsOfTheDefaultMapStayWhenTheFirstCacheFileIsSelected() {
        AudioCacheService cacheService = createCacheService();
        // No cache file has been chosen yet, so the download records into the service's default
        // map.
        assertTrue(cacheService.enqueueDownload(url));
        Intent download = runNextStartedService(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();

        // Choosing the file only after the download has finished; the record made in the default
        // map must still be there afterwards.
        cacheService.setCurrentFilename("audio_cache.dat");
        assertTrue(cacheService.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getCacheItem(url).state);
    }

    @Test
    public void aCancelThatMatchesNoRunningDownloadLeavesTheFinishedOneAlone() {
        AudioCacheService cacheService = createCacheService();
        cacheService.setCurrentFilename("audio_cache.dat");
        runNextStartedService(AudioCacheLoader.class);
        assertTrue(cacheService.enqueueDownload(url));
        Intent download = runNextStartedService(FileDownloader.class);
        cacheService.cancelDownload(url);
        // The cancel goes through the same FileDownloader queue, as a second started intent behind
        // the download.
        Intent cancel = runNextStartedService(FileDownloader.class);

        // The downloader's queue runs the download, then the cancel, which came too early to match it.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onHandleIntent(download);
        // The cancel runs after the download has completed, so there is no running download for it
        // to stop.
        downloader.onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getCacheItem(url).state);
    }

    @Test
    public void aDownloadIntoADirectoryTakesTheSourcesFileName() throws Exception {
        // The target given is a directory, so the downloader must append the last segment of the
        // URL path, a.mp3.
        File directory = RuntimeEnvironment.getApplication().getFilesDir();
        Intent download = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", url)
                .putExtra("com.mivorio.dev531981.app502656.extra.TO_PATH", directory.getPath());
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);

        assertArrayEquals(TRACK, Files.readAllBytes(new File(directory, "a.mp3").toPath()));
    }
}
