/*
 * Drives AudioService in Robolectric through the same start intents the screens send, and watches
 * it through its getters and the local broadcasts it sends. Every fake media player reports a 1000
 * ms track, so moving the main-looper clock on by that much finishes the current track. setUp
 * records each state, now-playing and error broadcast in order, and lastExtra reads the newest one
 * for an action. tearDown clears the registered cache map so one test's cache does not reach
 * another.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService driven through its intents, as the station screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The length every fake player reports; finishTrack moves the clock on by exactly this to
     * reach a track's end.
     */
    private static final int TRACK_MILLIS = 1000;
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(duration, preparationDelay): each data source lasts 1000 ms and prepares with
        // no delay, so a play reaches Playing within one idle.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match,
        // because a filter must hold every category of an intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager posts its deliveries to the main looper, so entries appear only
        // after an idle, as send performs.
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create runs here; each test starts commands through send or the controller, and the
        // service is never destroyed.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Registering null under this name removes the map that eachKindOfTrackPlaysFromItsSource
        // registers, so later tests find none.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** A list of remote files "Track 0", "Track 1", ... at http://localhost:8000/files/tN.mp3. */
    private Playlist playlist(int tracks, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:8000/files/t" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "remote";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(application);
        // The descriptions are a fresh array of nulls, and every track is of type remote.
        builder.addTracks(files, titles, new String[tracks], types);
        // Same id as the PLAYLIST_ID extra in playFromTheCacheServiceLoadsItsPlaylistFirst, which
        // hands over a list from this helper.
        builder.id = "Radio192389";
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    /** Sends an intent of one of the service's action getters, as the screens do. */
    private void send(String action, int trackIndex) {
        // An explicit intent to the service's own class; the track index is always attached, 0
        // where the test does not care about it.
        Intent intent = new Intent(action, null, application, service.getClass());
        intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
        // startCommand(0, 1) calls onStartCommand straight away; the idle that follows runs posted
        // work and delivers broadcasts before the caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every recorded broadcast so the last match wins; null if the action was never sent.
     */
    private String lastExtra(String action, String extra) {
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) value = intent.getStringExtra(extra);
        }
        return value;
    }

    private void finishTrack() {
        // The main looper is paused, so the clock only moves here; the fake player completes and
        // the service's handling of the end runs in this same idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
    }

    @Test
    public void listHandedOverAndPlayedReachesPlayingWithItsText() {
        service.setPlaylist(playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        service.playerType = 3;
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", lastExtra("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED",
                "com.mivorio.dev531981.app502656.extra.STATE"));
        assertEquals("Track 1", lastExtra("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT"));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Remote http tracks count as streaming; compare the asset and cached tracks in
        // eachKindOfTrackPlaysFromItsSource.
        assertTrue(service.isStreaming());
        // No clock time has passed since the start, so the position is still 0.
        assertEquals(0, service.getPosition());
    }

    @Test
    public void controlsMoveStateAndIndex() {
        service.setPlaylist(playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        // Every control below goes through the same intent path, with index 0 where the action
        // does not pick a track.
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        send(service.getNextAction(), 0);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        send(service.getPreviousAction(), 0);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // -1 tells "no track loaded" apart from a track at its start, which the first test sees as
        // 0.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void repeatAndShuffleDecideWhatFollowsAFinishedTrack() {
        service.setPlaylist(playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        // Track 2 is the last of three, so with repeat off its end stops playback.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue("the last track ends the list", service.isStopped());

        // The repeat mode is changed on the running service, not in the built list; replaying
        // track 2 now wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Set while track 0 plays: its end restarts the same track, so the index stays 0 and
        // playing goes on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // A new shuffled list replaces the previous one on the same service.
        service.setPlaylist(playlist(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 0);
        Set<Integer> played = new HashSet<>();
        // played.add is false on a repeated index, which ends the loop; with three tracks it
        // finishes at most three tracks before stopping or breaking.
        while (service.isPlaying() && played.add(service.getPlaylist().getCurrentIndex())) {
            finishTrack();
        }
        assertEquals("each track once, then the end", Set.of(0, 1, 2), played);
        assertTrue(service.isStopped());
    }

    @Test
    public void eachKindOfTrackPlaysFromItsSource() throws Exception {
        String cachedUri = "http://localhost:8000/files/cached.mp3";
        // The cache map marks cachedUri as cached under a generated file name, and an empty file
        // is then created at that path.
        AudioCacheMap cacheMap = new AudioCacheMap(16, null);
        cacheMap.setFileName(cachedUri, cacheMap.createFileName(cachedUri));
        cacheMap.setCached(cachedUri, true);
        File cached = new File(cacheMap.getFilePath(cachedUri));
        // Parent folders may be missing, so they are made first; createNewFile must report a new
        // file.
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // Registered under the same name that tearDown clears.
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(application);
        // One entry each of type asset, live and remote, with the remote one being the cached URI.
        builder.addTracks(new String[]{"tagged.mp3", "http://localhost:8000/radio192389", cachedUri},
                new String[]{"Asset", "Live", "Cached"}, new String[3], new String[]{"asset", "live", "remote"});
        builder.folder = "Radio192389/radio_playlist_34";
        service.setPlaylist(builder.build());

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // The asset plays without a network stream.
        assertFalse(service.isStreaming());
        send(service.getPlayAction(), 1);
        assertTrue(service.isStreaming());
        // This remote track plays from its cached file, so unlike the first test's remote tracks
        // it is not streaming.
        send(service.getPlayAction(), 2);
        assertFalse(service.isStreaming());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playFromTheCacheServiceLoadsItsPlaylistFirst() {
        // The load intent names the playlist manager by class name and is wrapped in a
        // PendingIntent that the service can fire.
        Intent load = new Intent("com.mivorio.dev531981.app502656.Radio192389.PlaylistManager.action.LOAD")
                .setClassName(application, "com.mivorio.dev531981.app502656.Radio192389_PlaylistManager");
        Intent play = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, application, AudioService.class);
        play.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", 2);
        play.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", "Radio192389");
        play.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(application, 1, load, 0));
        // Sent with no playlist on the service, so it must ask for one first.
        controller.withIntent(play).startCommand(0, 1);

        // The service fired the load intent instead of playing, and still has no playlist.
        assertEquals(load.getAction(), shadowOf(application).getNextStartedService().getAction());
        assertNull(service.getPlaylist());
        // Delivers the list through the static callback; after the idle the service plays the
        // requested index 2.
        AudioService.onPlaylistLoaded(playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackThatCannotBeOpenedReportsAnError() {
        service.setPlaylist(playlist(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        // setDataSource will throw IOException for track 0's URL, the only source in this list.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/files/t0.mp3"),
                new java.io.IOException("unreadable"));
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        // The error text names the track's title, not its URL.
        assertEquals("Unable to play Track 0", lastExtra("com.mivorio.dev531981.app502656.broadcast.ERROR",
                "com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE"));
    }
}
