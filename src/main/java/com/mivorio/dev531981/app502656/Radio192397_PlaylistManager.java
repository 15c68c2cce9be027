/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves the current playlist, reporting each outcome by local
 * broadcast. Intents run one at a time on the service's worker thread, while a cancel intent is
 * acted on at once in onStartCommand by setting a flag and cancelling the active loader or
 * builder. A static currentPlaylist is shared: a successful load or expansion replaces it, and
 * expand and save read it. Each status change goes both to a volatile field and to shared
 * preferences, so other components can poll it through the static readers.
 */
package com.mivorio.dev531981.app502656;

import static com.mivorio.dev531981.app502656.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists. It uses the onHandleIntent method of IntentService to provide a single thread on
 * which to perform all tasks that modify playlists; a CANCEL action is handled right away in onStartCommand.
 */
public class Radio192397_PlaylistManager extends IntentService {

    /**
     * Prefix shared by the action and broadcast names; the extras below use a separate prefix
     * string.
     */
    private static final String A_PREFIX = "com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192397.PlaylistManager";
    static final String A_LOAD = A_PREFIX + "action.LOAD";
    static final String A_CANCEL = A_PREFIX + "action.CANCEL";
    static final String A_EXPAND = A_PREFIX + "action.EXPAND";
    static final String A_SAVE = A_PREFIX + "action.SAVE";
    static final String B_PLAYLIST_LOADED = A_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String B_PLAYLIST_NOT_LOADED = A_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String B_PLAYLIST_EXPANDED = A_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String B_ERROR = A_PREFIX + "broadcast.ERROR";
    static final String B_PLAYLIST_SAVED = A_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String E_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; zero or less accepts a file of any age, and an intent
     * without this extra gets one day.
     */
    static final String E_MAX_AGE = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String E_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    static final String E_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    static final String E_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    static final String E_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String E_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String E_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    static final String E_SAVE = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences key under which setStatus stores the enum constant's name.
     */
    static final String K_STATUS = "STATUS";
    /**
     * Volatile because the worker thread assigns these while onStartCommand, on the main thread,
     * reads them to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Broadcasts for failures copy this value's name into E_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is visible to callers of the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return A_PREFIX;
    }

    /**
     * Set only by a cancel and never cleared, so any later load or expand handled by this same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(K_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(K_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * For example, a stored "EXPANDING" makes this true and isExpanding true, while "FRESH" makes
     * all three readers false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == LOADING) || (status == EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == SAVING) || (status == EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == EXPANDING);
    }

    public Radio192397_PlaylistManager() {
        super("Radio192397_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 tells the load step to accept the file no matter how old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(A_LOAD, null, context, Radio192397_PlaylistManager.class);
        intent.putExtra(E_FILENAME, filename);
        intent.putExtra(E_MAX_AGE, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because the worker thread may be busy with
        // the very load or expansion that must stop; the intent is still passed to super and later
        // reaches an empty branch.
        if ((intent != null) && (A_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels any loader or builder still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (A_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(E_FILENAME);
                // Default is 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(E_MAX_AGE, 1000L * 60 * 60 * 24);// default to one day
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading finishes, so a cancelled load is
                    // reported as CANCELLED_LOADING even if loadPlaylist already returned a
                    // playlist and set FRESH.
                    if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled()))
                            && ((playlistExpander == null) || (!playlistExpander.isCancelled()))
                            ) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The broadcast status is whatever loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader was
                            // cancelled or failed without throwing.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (A_EXPAND.equals(action)) {

                setStatus(EXPANDING);

                // This local shadows the static field, so it keeps pointing at the unexpanded
                // playlist after broadcastPlaylistExpanded replaces the static one.
                final Playlist currentPlaylist = Radio192397_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {

                    String currentPlaylistId = currentPlaylist.id;

                    Playlist expandedPlaylist = null;
                    // An absent extra leaves 0, and getStringArray with id 0 throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(E_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(E_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(E_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(E_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(E_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(E_SAVE, false);

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;

                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so that a cancel in
                            // onStartCommand or onDestroy can reach the builder while addTracks
                            // runs.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // the expanded playlist inherits these properties of the current one
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                // The expanded playlist takes its artist, image, album and genre
                                // from the current playlist.
                                builder.artist = currentPlaylist.artist;
                                builder.image = currentPlaylist.image;
                                builder.album = currentPlaylist.album;
                                builder.genre = currentPlaylist.genre;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled builder wins over any result it produced, so no expanded
                    // playlist is announced or saved.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(EXPANDED);
                            // AudioService receives the playlist from before expansion; the static
                            // field still holds it until the broadcast below replaces it.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (expandedPlaylist != null) {
                                // Besides notifying receivers, this call makes the expanded
                                // playlist the new current playlist.
                                broadcastPlaylistExpanded(expandedPlaylist);
                            }

                            if (save) {
                                // Runs on the same worker thread after the broadcast, so the
                                // stored status moves on from EXPANDED to SAVING and then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (A_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(SAVING);
                final String filename = intent.getStringExtra(E_FILENAME);
                Playlist playlist = Radio192397_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);

            } else if (A_CANCEL.equals(action)) {
            }

        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(K_STATUS, status);
    }

    /**
     * Sets the current playlist before sending, so a receiver can fetch it through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(B_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(E_FILENAME, filename);
        broadcastIntent.putExtra(E_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(B_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        broadcastIntent.putExtra(E_STATUS, this.status.name());
        broadcastIntent.putExtra(E_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(B_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(E_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(B_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(E_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Both filename and playlist id are optional; a null value leaves that extra out of the
     * broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(B_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(E_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(E_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(E_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns a playlist only when the loader finished, was not cancelled, and its timestamp falls
     * within maxAge; every other outcome returns null with a status describing why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Sampled before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled or failed loader skips both branches, returns null and leaves the
                // status at LOADING.
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp two hours old give age 7,200,000,
                    // so FRESH; a timestamp in the future makes age negative, which is STALE
                    // unless maxAge is 0 or less.
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; the
                // order is what separates NOT_FOUND from ERROR_LOADING.
                playlist = null;
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Persists the enum name so the static readers can rebuild it with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any file work.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            // Replaces the loader field with one that wraps the playlist to save, so onDestroy
            // sees this loader rather than one left from an earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any loading or expanding still in progress; a save is left to finish
        if (status != SAVING) {
            if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, the builder is cancelled whatever the current status is.
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

}
