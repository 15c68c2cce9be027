/*
 * Runs the same user-level checks once for every "Radio" entry of the home screen's list. Each run
 * opens its station through HomeActivity, builds the screen from the intent the home list started,
 * and lets StationServices run whatever services that screen asked for. startServices gives every
 * test its own StationServices and takes its AudioService as the player that assertions read.
 * closeScreen tears down the screen, the player and any StreamServer so the next run starts fresh.
 * A test must call open before it uses list, screen or the player's item, because open is what
 * sets and fills them.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * Every station that has joined the app, as a user meets it: opened from the home screen, then
 * driven through its buttons, its menu and its tracks' context menu, and read from its views.
 * The stations are the home screen's "Radio..." entries in src/main/res/values/home.xml; to run
 * some of them only, name them: mvn test -Dtest=StationsTest -Dstations=Radio192389,Radio192374.
 * The services that a screen starts are run by StationServices, as Android would run them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {
    /**
     * The song title that startStreamServer hands to its StreamServer, so the live stream's info
     * dialog title is checked to end with it.
     */
    private static final String SONG = "Test Song";

    /**
     * Each run is named by its station entry, so a failure report shows which station broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() throws Exception {
        // Without the property the default "" splits to a one-element list holding "", which the
        // filter below reads as "every station". A value such as "a,,b" also yields an empty
        // element and so runs every station. Names are not trimmed, so "a, b" only matches an
        // entry named " b".
        List<String> only = Arrays.asList(System.getProperty("stations", "").split(","));
        // home.xml is read straight from the source tree, with the path resolved against the
        // working directory, so the tests must run from the module root; the XPath picks every
        // item of the home_screens string-array.
        NodeList screens = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
                "//string-array[@name='home_screens']/item",
                new InputSource(new File("src/main/res/values/home.xml").toURI().toString()), XPathConstants.NODESET);
        List<Object[]> stations = new ArrayList<>();
        for (int i = 0; i < screens.getLength(); i++) {
            // The text is trimmed because XML item content can carry surrounding whitespace or
            // newlines that would break the prefix and name checks.
            String screen = screens.item(i).getTextContent().trim();
            // Only entries starting with "Radio" count as stations; every other entry of the home
            // list is skipped.
            if (screen.startsWith("Radio") && (only.contains("") || only.contains(screen))) {
                stations.add(new Object[] {screen});
            }
        }
        return stations;
    }

    private final String station;
    /**
     * The Robolectric application, used for resource lookups and for the shadows that record
     * started services and bound connections.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt before each test, so services started by one run never leak into the next.
     */
    private StationServices services;
    /**
     * Read directly by the tests to check playback state and the current item, independent of what
     * the screen shows.
     */
    private AudioService player;
    /**
     * Only set by startStreamServer, which is why closeScreen checks it for null.
     */
    private StreamServer server;
    /**
     * The controller of the last station screen opened; it stays null until open runs, and
     * closeScreen drives it through pause, stop and destroy.
     */
    private ActivityController<? extends Activity> opened;
    /**
     * The activity held by opened; a test that recreates the screen must reassign it, as
     * showsTheAssetsTagsWhenRecreatedBeforeItsListIsBack does.
     */
    private Activity screen;

    public StationsTest(String station) {
        this.station = station;
    }

    @Before
    public void startServices() {
        services = new StationServices();
        player = services.player.get();
    }

    @After
    public void closeScreen() {
        // The support library's LocalBroadcastManager outlives a test: a screen left open would
        // still receive the next test's broadcasts.
        if (opened != null) {
            opened.pause().stop().destroy();
        }
        // The player is destroyed even when no screen was opened, because startServices always
        // creates it.
        services.player.destroy();
        if (server != null) {
            server.stop();
        }
    }

    /** One of the station's four track arrays: files, titles, descriptions or types. */
    private String[] tracks(String array) {
        // The array is looked up by name as "<station>_track_<array>"; for example, station
        // Radio192389 with "titles" reads Radio192389_track_titles. A missing name makes
        // getIdentifier return 0, and getStringArray then throws Resources.NotFoundException.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(station + "_track_" + array, "array", app.getPackageName()));
    }

    /** Opens the station from the home screen and runs what it starts, until its list shows. */
    private void open() throws Exception {
        open(station);
    }

    private void open(String name) throws Exception {
        // setup takes the home screen through create, start and resume so that its list exists and
        // accepts clicks.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The position is the name's index in home_screens, and the click relies on the list
        // showing that array in the same order; an unknown name gives -1.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screens)).indexOf(name);
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, position, position);
        // Robolectric only records the activity the click starts; its component names the
        // station's screen class, which is then built with that same intent so its extras reach
        // it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        screen = opened.get();
        // Started services are only recorded under Robolectric, so without this run the screen's
        // list and the player would stay empty.
        services.run();
    }

    private RecyclerView list() {
        // Robolectric does no layout by itself, so the list is measured and laid out at an exact
        // 480 by 800 to make RecyclerView create its row views. Only rows that fit in that height
        // become children, so child-count checks hold only while all of a station's tracks fit.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(View view, int id) {
        // This throws if the id is missing from the view or is not a TextView, which fails the
        // calling test.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the row of the first track of the type and picks the context menu entry. */
    private void choose(String type, int entry) throws Exception {
        // The child index is the first position in the types array that matches, which is only
        // correct while the rows follow array order and are all laid out; an unknown type gives -1
        // and a null row.
        View row = list().getChildAt(Arrays.asList(tracks("types")).indexOf(type));
        assertTrue(row.performLongClick());
        // The long press is expected to open an AlertDialog listing the track's menu entries, and
        // it is taken as the latest dialog shown.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed text against the string resource. There is no
            // break, so every entry with that text gets clicked.
            if (entries.getAdapter().getItem(i).toString().equals(app.getString(entry))) {
                entries.performItemClick(null, i, i);
            }
        }
        // This runs whatever service the chosen entry started before the caller looks for its
        // result.
        services.run();
    }

    /** Lets the background tasks end and their results reach the screen, until it shows the view. */
    private View waitForDialogWith(int id) throws InterruptedException {
        // The wait only ends on a showing dialog that already holds the view, so a dialog without
        // it, such as a progress dialog, keeps it polling.
        BooleanSupplier shown = () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null;
        // It polls every 10 ms for up to 30 seconds and idles the main looper each round so that
        // posted task results can run; once the deadline passes, the assertion fails the test.
        for (long end = System.currentTimeMillis() + 30000; !shown.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("no dialog with the view", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The decor view is returned so callers can find any view in the dialog by id.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The stream stand-in on the port that the stations' arrays name; waits while others hold it. */
    private void startStreamServer() throws Exception {
        // Binding is retried every 250 ms for up to 120 seconds while the port is taken; after
        // that the BindException is rethrown. The 128 and 32 are the bitrate and maximum listener
        // count the server reports, as TrackInfoTasksTest checks for the same constructor.
        for (long end = System.currentTimeMillis() + 120000; server == null; ) {
            try {
                server = new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/files"), 128, 32, SONG);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
        // The server is only started once a bind has succeeded, so a failed attempt never leaves a
        // half-built server running.
        server.start();
    }

    @Test
    public void opensFromTheHomeScreenWithItsTitleAndTracks() throws Exception {
        open();
        // The expected title is the string resource "<station>_activity_title".
        assertEquals(app.getString(app.getResources().getIdentifier(station + "_activity_title", "string",
                app.getPackageName())), screen.getTitle().toString());
        String[] titles = tracks("titles");
        RecyclerView list = list();
        // One laid-out row per title; this relies on list() having laid out every row.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
            assertEquals(tracks("descriptions")[i], text(list.getChildAt(i), R.id.row_description));
        }
    }

    @Test
    public void playsItsFirstTrack() throws Exception {
        open();
        // Opening alone starts playback: the player must be playing the first entry of the files
        // array, and the controls must show its title.
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(tracks("files")[0], player.getCurrentItem().uri);
        assertEquals(tracks("titles")[0], text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void leavesAnotherStationPlayingWhenItsListIsReadyAtConnect() throws Exception {
        // The other station is the first Radio entry in home-list order that differs from this
        // one; get() throws when this is the only station.
        String other = Arrays.stream(app.getResources().getStringArray(R.array.home_screens))
                .filter(name -> name.startsWith("Radio") && !name.equals(station)).findFirst().get();
        open(other);
        // The item is kept so that its identity can be compared after this station opens.
        AudioItem playing = player.getCurrentItem();
        // Only the other station's screen is destroyed; the player is not, so it keeps playing
        // that item.
        opened.pause().stop().destroy();
        // The player's bind answers only after the station's list has loaded, as a slow bind does.
        ComponentName audio = new ComponentName(app, AudioService.class);
        shadowOf(app).declareComponentUnbindable(audio);
        // The count before opening makes index bound point at the connection the new screen adds.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        open();
        // The new screen's connection is completed by hand, after open has already loaded its
        // list, with the player's own binder.
        shadowOf(app).getBoundServiceConnections().get(bound).onServiceConnected(audio, player.onBind(null));
        // This delivers whatever the late connection started before the player is checked.
        services.run();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        // assertSame proves the new station left the other station's item in place rather than
        // starting its own first track.
        assertSame(playing, player.getCurrentItem());
    }

    @Test
    public void pausesAndStopsFromItsButtons() throws Exception {
        open();
        screen.findViewById(R.id.pause).performClick();
        // Each click is followed by a services run so that whatever it started reaches the player
        // before its state and the first row are read.
        services.run();
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals("paused", text(list().getChildAt(0), R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.stop).performClick();
        services.run();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals("stopped", text(list().getChildAt(0), R.id.row_state));
        // After stop the controls clear the track title to an empty string.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void switchesShuffleAndRepeatFromItsMenu() throws Exception {
        open();
        // The modes are asserted without a services run, so the menu items must change the
        // player's playlist synchronously.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void cyclesShuffleAndRepeatFromTheirIndicators() throws Exception {
        open();
        // Three clicks on the repeat indicator must give ONE_TRACK, ALL_TRACKS, then OFF, so the
        // cycle comes back to OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, player.getPlaylist().repeatMode);
        }
        // Two clicks on the shuffle indicator must give SHUFFLE, then SEQUENTIAL.
        for (Playlist.ShuffleMode mode : new Playlist.ShuffleMode[] {Playlist.ShuffleMode.SHUFFLE,
                Playlist.ShuffleMode.SEQUENTIAL}) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(mode, player.getPlaylist().shuffleMode);
        }
    }

    @Test
    public void refreshesItsListThroughItsManager() throws Exception {
        open();
        // The adapter's first item is kept to check that the refresh replaces it rather than
        // leaving it in place.
        AudioItem before = ((AudioListAdapter) list().getAdapter()).getItem(0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // peek leaves the intent queued, so the services run below still runs it; its class must
        // be "<package>.<station>_PlaylistManager".
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(app.getPackageName() + "." + station + "_PlaylistManager", expand.getComponent().getClassName());
        services.run();
        AudioItem after = ((AudioListAdapter) list().getAdapter()).getItem(0);
        // A new object carrying the same first title and the same row count shows the list was
        // rebuilt from the manager, not just redrawn.
        assertNotSame(before, after);
        assertEquals(tracks("titles")[0], after.title);
        assertEquals(tracks("titles").length, list().getChildCount());
    }

    @Test
    public void showsTheLiveStreamsListenersAndSong() throws Exception {
        startStreamServer();
        open();
        // One connection to the station's live URL is opened and a byte is read so the server
        // counts a listener; the stream stays open through the check and is closed by
        // try-with-resources.
        try (InputStream listener = new URL(tracks("files")[Arrays.asList(tracks("types")).indexOf("live")]).openStream()) {
            listener.read();
            choose("live", R.string.audio_context_menu_track_info);
            View info = waitForDialogWith(R.id.shoutcast_text);
            assertTrue(text(info, R.id.title_text).endsWith(SONG));
            // With that single open connection, the info text must hold the listener line
            // formatted with 1 and 1.
            assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
        }
    }

    @Test
    public void showsTheAssetsTags() throws Exception {
        open();
        // The asset track's info dialog must show the artist, album and year tags read from its
        // file.
        choose("asset", R.string.audio_context_menu_track_info);
        View info = waitForDialogWith(R.id.artist_text);
        assertEquals("Stream Stand-in", text(info, R.id.artist_text));
        assertEquals("Test Media", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void showsTheAssetsTagsWhenRecreatedBeforeItsListIsBack() throws Exception {
        open();
        // The lookups wait until the screen is back, as a slow read would.
        List<Runnable> lookups = new ArrayList<>();
        // Tasks started from here on are queued in lookups instead of run, so their results cannot
        // arrive before the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        choose("asset", R.string.audio_context_menu_track_info);
        // recreate destroys the screen and builds a new one, so screen must be fetched again.
        opened.recreate();
        screen = opened.get();
        // Android shows the saved progress dialog again; Robolectric leaves that to the test.
        screen.showDialog(3);
        // The recreated screen gets its list back first, and only then do the queued lookups
        // finish, so the results reach the new screen.
        services.run();
        lookups.forEach(Runnable::run);
        assertEquals("Stream Stand-in", text(waitForDialogWith(R.id.artist_text), R.id.artist_text));
    }
}
