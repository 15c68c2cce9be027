/*
 * Tests Playlist navigation under each repeat and shuffle mode, the expandability check over
 * resource arrays, and AudioItem parceling and equality. It also holds the station fixtures that
 * PlaylistManagersTest imports: three tracks, one of each type, and stationContext, which wraps
 * the application so that getStringArray answers the fixture ids from a map and passes every other
 * id through.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The arrays are parallel: entry i of each one describes track i.
     */
    static final String[] FILES = {"http://localhost:8000/radio122537", "track.mp3", "http://localhost:8000/files/x.mp3"};
    static final String[] TITLES = {"Live", "Asset", "Remote"};
    static final String[] DESCRIPTIONS = {"A stream", "A bundled file", "A file on the server"};
    static final String[] TYPES = {"live", "asset", "remote"};
    static final String[] ASSET_TYPES = {"asset", "asset", "asset"};
    /**
     * These are only keys of the map in stationContext; the overriding Resources answers them
     * instead of the app's resources.
     */
    static final int FILES_ID = 0x7f990001, TITLES_ID = 0x7f990002, DESCRIPTIONS_ID = 0x7f990003, TYPES_ID = 0x7f990004,
            ASSET_TYPES_ID = 0x7f990005;

    /** The app's context, with the test's station arrays under the ids above. */
    static Context stationContext() {
        Context base = RuntimeEnvironment.getApplication();
        Map<Integer, String[]> arrays = Map.of(FILES_ID, FILES, TITLES_ID, TITLES, DESCRIPTIONS_ID, DESCRIPTIONS,
                TYPES_ID, TYPES, ASSET_TYPES_ID, ASSET_TYPES);
        Resources real = base.getResources();
        // The new Resources shares the real assets, display metrics and configuration, so every
        // lookup except the overridden one behaves as before.
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays.containsKey(id) ? arrays.get(id) : super.getStringArray(id);
            }
        };
        // Only getResources is overridden; every other call goes to the application context.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /**
     * Builds count asset tracks named track0.mp3 to trackN.mp3, each using Track i as both its
     * title and its description.
     */
    private static Playlist tracks(int count, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count], texts = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            texts[i] = "Track " + i;
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "folder");
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, texts, texts, types).build();
    }

    /**
     * Sets the start index, advances once as a manual skip, and returns where the playlist landed.
     */
    private static int next(Playlist playlist, int from) {
        playlist.setCurrentIndex(from);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        return playlist.getCurrentIndex();
    }

    private static int previous(Playlist playlist, int from) {
        playlist.setCurrentIndex(from);
        playlist.previous();
        return playlist.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(0, off.getCurrentIndex());
        assertEquals(1, next(off, 0));
        // With repeat off, next on the last track stays on it instead of wrapping.
        assertEquals(2, next(off, 2));
        assertEquals(0, previous(off, 0));
        // Starting from -1, next lands on the first track.
        assertEquals(0, next(off, -1));

        Playlist one = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps the current index for both next and previous.
        assertEquals(1, next(one, 1));
        assertEquals(1, previous(one, 1));

        Playlist all = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps at both ends: from 2, next gives 0; from 0, previous gives 2.
        assertEquals(0, next(all, 2));
        assertEquals(2, previous(all, 0));
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStopsOrWraps() {
        Playlist playlist = tracks(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(3);
        List<Integer> order = new ArrayList<>(List.of(3));
        for (int i = 0; i < 5; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            order.add(playlist.getCurrentIndex());
        }
        // Six distinct indices from six tracks means the shuffle visited every track once,
        // starting at 3.
        assertEquals(6, new HashSet<>(order).size());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // Repeat off: at the end of the shuffle order, next stays on the last track played.
        assertEquals(order.get(5), (Integer) playlist.getCurrentIndex());
        playlist.previous();
        // previous steps back through the shuffle order, not to index minus one.
        assertEquals(order.get(4), (Integer) playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.MANUAL);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // With ALL_TRACKS, the first next goes from order[4] to order[5], and the second wraps to
        // order[0], which is 3.
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void onlyListsWithServerTracksAreExpandable() {
        Context context = stationContext();
        // TYPES contains a remote track, so that list is expandable; the all-asset list is not.
        assertTrue(Playlist.isExpandable(context, TYPES_ID, FILES_ID));
        assertFalse(Playlist.isExpandable(context, ASSET_TYPES_ID, FILES_ID));
    }

    @Test
    public void itemSurvivesTheSavedStateAndMatchesOnlyItsEqual() {
        Playlist playlist = tracks(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        AudioItem item = playlist.getItem(1);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read position must go back to the start before the item is read back.
        parcel.setDataPosition(0);
        AudioItem restored = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(item, restored);
        // indexOf finds the restored copy at index 1, so it matches by equality, not by identity.
        assertEquals(1, playlist.indexOf(restored));
        assertTrue(AudioItem.areSame(item, restored));
        assertFalse(restored.isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.areSame(item, playlist.getItem(0)));
        // A URI that is not in the playlist gives -1.
        assertEquals(-1, playlist.indexOfUri("missing.mp3"));
    }
}
