/*
 * Drives AudioListAdapter inside a RecyclerView hosted by BaseActivityTest.Screen, with a
 * three-track playlist of one live, one asset and one remote entry. The test class itself is the
 * adapter's click and context-menu listener and records the positions it receives. Rows exist only
 * after the main looper idles and runs the layout pass, so each step that changes the adapter
 * idles before reading rows.
 */
package com.mivorio.dev531981.app502656;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseAdapterTest implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Positions passed to the listener callbacks, in the order they arrive.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();
    private RecyclerView recycler;
    private Playlist playlist;

    @Override
    public void onItemClick(int position) {
        clicks.add(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menus.add(position);
    }

    @Before
    public void showPlaylist() {
        BaseActivityTest.Screen screen = Robolectric.buildActivity(BaseActivityTest.Screen.class).setup().get();
        // URLs, titles, descriptions and types line up by index; row 0 is the one the first test
        // finds activated.
        playlist = new Playlist.PlaylistBuilder(screen)
            .addTracks(new String[]{"http://localhost:8000/radio192389", "a.mp3", "http://localhost:8000/files/b.mp3"},
                       new String[]{"Live", "Asset", "Remote"},
                       new String[]{"On air", "Bundled", "On the server"},
                       new String[]{"live", "asset", "remote"})
            .build();
        recycler = screen.findViewById(R.id.recycler);
        // A RecyclerView lays out no rows without a layout manager, so one is set before the
        // adapter.
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        // The row layout must hold row_title, row_description and row_state, which the tests read.
        recycler.setAdapter(new AudioListAdapter(screen, this, this, playlist, R.layout.audio_list_row_radio192389));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so row
        // works only after an idle and for rows on screen.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void rowsShowTheTracksAndMarkTheCurrentOne() {
        // All three rows are laid out, so the child count equals the track count.
        assertEquals(3, recycler.getChildCount());
        assertEquals("Remote", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("On the server", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());

        // A later playlist replaces the rows without a call to notifyDataSetChanged.
        ((AudioListAdapter) recycler.getAdapter()).setPlaylist(new Playlist.PlaylistBuilder(recycler.getContext())
            .addTracks(new String[]{"c.mp3"}, new String[]{"Other"}, new String[]{""}, new String[]{"asset"})
            .build());
        // The idle lets the RecyclerView lay out again with the one-track list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recycler.getChildCount());
        assertEquals("Other", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    }

    private String state(int position) {
        return ((TextView) row(position).findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void rowsShowTheCacheStateElseTheCurrentTracksPlayState() {
        // The player state is set on the list itself; only the row at index 0 shows it.
        playlist.playerState = AudioService.PlaybackState.Playing;
        AudioCacheMap cacheMap = new AudioCacheMap(16, null);
        // Only the remote track has a cache entry; the map goes under the service's cache file
        // name so the adapter can find it.
        cacheMap.setState("http://localhost:8000/files/b.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerCacheMap(AudioService.CACHE_FILENAME, cacheMap);
        try {
            // notifyDataSetChanged rebinds every row, so the new player state and cache map take
            // effect.
            recycler.getAdapter().notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("playing", state(0));
            // The asset is neither the current track nor cached, so its state text is empty.
            assertEquals("", state(1));
            assertEquals("downloaded", state(2));
        } finally {
            // Removed in finally so a failed assertion does not leave the map behind for other
            // tests.
            AudioCacheService.registerCacheMap(AudioService.CACHE_FILENAME, null);
        }
    }

    @Test
    public void tapsAndLongPressesReportTheRowPosition() {
        // performClick and performLongClick go through the listeners the adapter set on the rows.
        row(1).performClick();
        row(2).performLongClick();

        // List.of checks order and count: exactly one click at 1 and one menu at 2.
        assertEquals(List.of(1), clicks);
        assertEquals(List.of(2), menus);
    }
}
