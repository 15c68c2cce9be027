/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and saving it to a file. Each
 * step records a PlaylistStatus in both the status field and private SharedPreferences, so static
 * helpers such as readStatus can report progress to other components. Each outcome is announced
 * through LocalBroadcastManager, with the filename, playlist id or status as extras. The loaded or
 * expanded playlist is kept in a static field shared with callers. A CANCEL intent is handled in
 * onStartCommand on the main thread, which sets a flag for the worker and cancels the live loader
 * or builder.
 */
package com.mivorio.dev531981.app502656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192388_PlaylistManager extends IntentService {
    /**
     * Prefix for the extra keys below; the broadcast and action strings spell out their own longer
     * names.
     */
    static final String PREFIX = "com.mivorio.dev531981.app502656.PlaylistManager.";

    // Broadcast events
    static final String PLAYLIST_LOADED =
            "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist; EXTRA_STATUS carries the status at that moment,
     * such as NOT_FOUND, STALE or ERROR_LOADING.
     */
    static final String PLAYLIST_NOT_LOADED =
            "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED =
            "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED =
            "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for bad input, cancellation and failures; it always carries EXTRA_STATUS, plus the
     * filename or playlist id when known.
     */
    static final String ERROR =
            "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.broadcast.ERROR";

    // Broadcast parameters
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /**
     * Longest accepted file age for LOAD; zero or less accepts any age, and a missing extra means
     * one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = PREFIX + "extra.STATUS";

    // Service actions
    static final String ACTION_LOAD =
            "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before queueing, so it reaches a job already running; its queued
     * copy does nothing in onHandleIntent.
     */
    static final String ACTION_CANCEL =
            "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.action.CANCEL";

    // Service action parameters
    static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    /**
     * This extra, EXTRA_FILES_RES_ID and the next two each name a string-array resource for
     * EXPAND; a missing one reads as 0.
     */
    static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the expanded list is then saved
     * to that file.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Preferences
    private static final String PREFS_NAME =
            "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager";
    /**
     * Preference key holding the PlaylistStatus name written by putStatus.
     */
    private static final String STATUS = "STATUS";

    /**
     * Shared by every instance and by callers through the static accessors; replaced on a
     * successful load or expansion, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the persisted status for this instance; onDestroy reads it on the main thread,
     * broadcasts read it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The builder and loader are volatile because they are created on the worker thread but
     * cancelled from onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * savePlaylist replaces this with a loader around the playlist being saved, which is why
     * onDestroy leaves it alone while saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true, so once a CANCEL arrives, later LOAD and EXPAND jobs handled by this
     * instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public static String getPrefix() {
        return "com.mivorio.dev531981.app502656.Radio192388.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so any component can query it without a running service; UNKNOWN
     * when nothing is stored. The stored name must match a PlaylistStatus constant, because
     * valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, as well as LOADING.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
     * extra, the default would be one day.
     */
    static Intent buildLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Radio192388_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio192388_PlaylistManager() {
        super("Radio192388_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {/* don't do this if we might be saving the loaded playlist */
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so readers see it even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist pl = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result: a playlist loaded before the cancel
                    // arrived is not stored in currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl == null) {
                        Intent result = new Intent();
                        result.setAction(PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, this.status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                    else {
                        if (pl != null) {
                            Intent result = new Intent();
                            result.setAction(PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new list; FRESH was already stored by loadPlaylist.
                            currentPlaylist = pl;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(result);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // With no current playlist, EXPAND fails with ERROR_EXPANDING and an ERROR
                // broadcast carrying no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist pl = currentPlaylist;
                String pl_id = null;
                if (pl != null) {
                    pl_id = pl.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename also passes this test, so the save flag is read and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // This flag is checked only before building; a cancel that arrives during
                    // building is caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Keeps the old id and folder and copies the source metadata, so the
                            // expanded list stands in for the old one under the same id; storing
                            // the builder in the field lets a CANCEL reach it.
                            expander = new Playlist.PlaylistBuilder(pl.id, pl.folder);
                            if (expander != null) {
                                // A missing extra gives id 0, which is not a valid resource, so
                                // getStringArray throws; all four ids must be supplied.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.name = pl.sourceName;
                                expander.type = pl.sourceType;
                                expander.uri = pl.sourceUri;
                                expander.flags = pl.sourceFlags;
                                result = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancelled build is reported as cancelled even if build returned a list.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pl);
                        /*
                         * Now broadcast our new enhanced list.
                         */
                        if (result != null) {
                            Intent state = new Intent();
                            state.setAction(PLAYLIST_EXPANDED);
                            state.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list replaces currentPlaylist before the broadcast, and
                            // any save comes after it, so the status moves EXPANDED, SAVING, then
                            // SAVED or ERROR_SAVING.
                            currentPlaylist = result;
                            state.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(state);
                        }

                        if (save) {
                            savePlaylist(result, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pl_id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds when the job runs; savePlaylist sets
                // SAVING again and handles a null list or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Nothing left to do; cancelling is handled in onStartCommand.
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int user) {
        // Called on the main thread for every start, before the intent is queued for
        // onHandleIntent, which is how CANCEL reaches a job in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy cancels a loader or builder that is still pending or
                // running.
                stopSelf();
            }
        }
        // The super call queues the intent, CANCEL included, for the worker thread.
        return super.onStartCommand(intent, flags, user);
    }

    /**
     * Returns the playlist only when the file loaded and is young enough; otherwise returns null
     * with status STALE, NOT_FOUND or ERROR_LOADING, or status unchanged on cancel or reported
     * failure. Example: started 10,000 and timestamp 4,000 give age 6,000, fresh under one day; a
     * timestamp later than started gives a negative age, stale unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Age is measured from before the load begins, so load time does not count against
                // freshness.
                long started = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                        /*
                         * Cancelled or failed; nothing to use.
                         */
                }
                else {
                    final long lastModified = loader.timestamp;
                    final long age = started - lastModified;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null list or a null or empty filename fails with ERROR_SAVING and an ERROR broadcast; on
     * success the status becomes SAVED and PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field with a save loader; onDestroy skips cancelling it while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes to both the field and the preferences; broadcastError reads the
     * field, so call this first.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(STATUS, s);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning; every caller runs on the worker
                // thread, so the main thread does not wait.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        /*
         * Announce that the playlist was saved.
         */
        Intent result = new Intent();
        result.setAction(PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow either to
     * be absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent error = new Intent();
        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(error);
    }
}
