/*
 * Runs the same playlist-manager tests once for each station, finding the stations by listing the
 * source files whose names end in _PlaylistManager.java. Each manager is an IntentService built by
 * reflection and attached to a context whose resources serve the test's string arrays. Requests
 * are run by calling onHandleIntent directly. Results are heard through a LocalBroadcastManager
 * receiver registered for the station's five broadcast actions. The playlist goes in and comes out
 * through a static setter and getter on the manager, found by their signatures; because that
 * static slot persists, it is cleared before every test.
 */
package com.mivorio.dev531981.app502656;

import static com.mivorio.dev531981.app502656.PlaylistTest.DESCRIPTIONS_ID;
import static com.mivorio.dev531981.app502656.PlaylistTest.FILES;
import static com.mivorio.dev531981.app502656.PlaylistTest.FILES_ID;
import static com.mivorio.dev531981.app502656.PlaylistTest.TITLES;
import static com.mivorio.dev531981.app502656.PlaylistTest.TITLES_ID;
import static com.mivorio.dev531981.app502656.PlaylistTest.TYPES_ID;
import static com.mivorio.dev531981.app502656.PlaylistTest.stationContext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Every station's PlaylistManager, driven through its own intents and observed through its broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys share this one prefix for every station, whereas action names carry the station
     * name (see prefix()).
     */
    private static final String EXTRA = "com.mivorio.dev531981.app502656.PlaylistManager.extra.";
    private static final String FILE = "Station_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        List<Object[]> stations = new ArrayList<>();
        // The relative path resolves against the working directory, so stations are found only
        // when tests run from the module directory. The TreeSet sorts the names, giving the runs a
        // stable order.
        for (String name : new TreeSet<>(Arrays.asList(new File("src/main/java/com/mivorio/dev531981/app502656").list()))) {
            if (name.endsWith("_PlaylistManager.java")) {
                // The station is the text before the first underscore, so
                // Radio1_PlaylistManager.java gives Radio1.
                stations.add(new Object[] {name.substring(0, name.indexOf('_'))});
            }
        }
        return stations;
    }

    private final String station;
    private final Class<?> managerClass;
    private final Context context = stationContext();
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentService manager;

    public PlaylistManagersTest(String station) throws ClassNotFoundException {
        this.station = station;
        // Resolving the class in the constructor makes a missing manager fail as
        // ClassNotFoundException before any test body runs.
        this.managerClass = Class.forName("com.mivorio.dev531981.app502656." + station + "_PlaylistManager");
    }

    @Before
    public void startManager() throws Exception {
        // Requires each manager to have a no-argument constructor, as the system also needs to
        // create it.
        manager = (IntentService) managerClass.getDeclaredConstructor().newInstance();
        // attachBaseContext is protected, so reflection calls it to give the service its base
        // context before onCreate, the same order the system uses.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(manager, context);
        manager.onCreate();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The static slot outlives manager instances, so a playlist left by a previous test is
        // cleared here.
        setPlaylist(null);
    }

    @After
    public void stopManager() {
        manager.onDestroy();
    }

    private String prefix() {
        return "com.mivorio.dev531981.app502656." + station + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Runs one request as the worker thread would, and returns the names of the broadcasts it sent. */
    private List<String> handle(Intent intent) throws Exception {
        broadcasts.clear();
        // getDeclaredMethod looks only at the manager's own class, so each manager must override
        // onHandleIntent itself.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers on the main looper; idling is what fills the broadcasts
        // list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips the station prefix and broadcast. part, so an action ending in
            // broadcast.PLAYLIST_SAVED gives PLAYLIST_SAVED.
            names.add(broadcast.getAction().substring(prefix().length() + "broadcast.".length()));
        }
        return names;
    }

    private String status() {
        // Reads the STATUS extra of the last broadcast received. It throws if the request sent no
        // broadcast at all.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    /** The manager's static slot that the screen sets before EXPAND or SAVE and reads after LOADED or EXPANDED. */
    private Method slot(boolean setter) {
        // Returns the first static method that matches the setter or getter shape. A manager must
        // therefore declare only one of each shape, because getDeclaredMethods returns methods in
        // no fixed order.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && (setter
                    ? method.getReturnType() == void.class && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})
                    : method.getReturnType() == Playlist.class && method.getParameterCount() == 0)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no playlist slot in " + managerClass);
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        slot(true).invoke(null, playlist);
    }

    private Playlist getPlaylist() throws Exception {
        return (Playlist) slot(false).invoke(null);
    }

    private Playlist threeTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = station;
        builder.folder = station + "/radio_playlist_1";
        // Builds the station's three fixture tracks from the resource ids that stationContext
        // answers.
        return builder.fromResources(context, FILES_ID, TITLES_ID, DESCRIPTIONS_ID, TYPES_ID).build();
    }

    @Test
    public void savedListLoadsBackEqualWithItsIndexAndModes() throws Exception {
        Playlist saved = threeTracks();
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setPlaylist(saved);
        assertEquals(List.of("PLAYLIST_SAVED"), handle(intent("SAVE")));

        // Clearing the slot means the loaded playlist can only have come from the file that SAVE
        // wrote.
        setPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(intent("LOAD")));
        Playlist loaded = getPlaylist();
        // Besides the items, the index, both modes, the id and the folder must survive a save and
        // a load.
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.folder, loaded.folder);
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        // Before anything is saved, no file exists, and the status is NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(intent("LOAD")));
        assertEquals("NOT_FOUND", status());

        setPlaylist(threeTracks());
        handle(intent("SAVE"));
        File file = context.getFileStreamPath(FILE);
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Overwrites the first saved timestamp with a small fixed value. The file is then found
        // but too old, so the load reports STALE instead of NOT_FOUND.
        Files.write(file.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes("UTF-8"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(intent("LOAD")));
        assertEquals("STALE", status());
    }

    @Test
    public void expandingBuildsTheTracksInOrderAndSaves() throws Exception {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.id = station;
        template.folder = station + "/radio_playlist_1";
        // The template carries only an id and a folder. EXPAND must fill in its tracks from the
        // resource ids in the intent.
        setPlaylist(template.build());
        Intent expand = intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", FILES_ID).putExtra(EXTRA + "TITLES_RES_ID", TITLES_ID)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS_ID).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES_ID)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes one request send two broadcasts, expanded first and saved
        // second.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));

        Playlist expanded = getPlaylist();
        assertEquals(station, expanded.id);
        assertEquals(station + "/radio_playlist_1", expanded.folder);
        assertEquals(3, expanded.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(FILES[i], expanded.getUri(i));
            assertEquals(TITLES[i], expanded.getItem(i).title);
        }
        // The type strings live, asset and remote map to LIVE_STREAM, ASSET and REMOTE_FILE.
        assertEquals(AudioItem.TrackType.LIVE_STREAM, expanded.getItem(0).type);
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(1).type);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, expanded.getItem(2).type);
        assertTrue(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelEndsALoad() throws Exception {
        setPlaylist(threeTracks());
        handle(intent("SAVE"));
        // CANCEL is sent through onStartCommand rather than handle. It is registered before the
        // queued LOAD runs, so the LOAD stops with one ERROR broadcast.
        manager.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 1);
        assertEquals(List.of("ERROR"), handle(intent("LOAD")));
        assertEquals("CANCELLED_LOADING", status());
    }

    @Test
    public void cancelEndsAnExpandWithOneError() throws Exception {
        setPlaylist(threeTracks());
        manager.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 1);
        // A cancel that is pending when EXPAND starts yields exactly one ERROR broadcast, with no
        // EXPANDED or SAVED broadcast.
        assertEquals(List.of("ERROR"), handle(intent("EXPAND")));
        assertEquals("CANCELLED_EXPANDING", status());
    }
}
