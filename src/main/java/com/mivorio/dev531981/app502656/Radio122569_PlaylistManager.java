/*
 * Runs playlist work on the service's background thread: loading a playlist file, expanding the
 * last loaded playlist with tracks from string-array resources, and saving it back to a file. Each
 * request moves a status value through stages, and every change is written to a private shared
 * preferences file so other components can poll it through readStatus and the isLoading,
 * isExpanding and isSaving helpers. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. Expand and save both read the playlist kept in a static field, so a
 * successful load or expand, or a call to setLastPlaylist, must come first. A cancel intent,
 * handled on the main thread, sets flags that the worker checks after loading and building.
 */
package com.mivorio.dev531981.app502656;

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
 * Requests are queued and handled one at a time in onHandleIntent; cancellation is handled as soon
 * as it arrives, in onStartCommand.
 */
public class Radio122569_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast helper uses it, so none of them can run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD =
            "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Only returned by getPrefsName; status storage uses STATUS_PREFERENCES instead.
     */
    private static String prefsName = "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.";

    // Name of the shared preferences file that holds the status
    private static final String STATUS_PREFERENCES =
            "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager";

    /**
     * Preference key under which putStatus stores the status constant's name.
     */
    protected static final String STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance; replaced after a successful load or expand and
     * read by the expand and save actions.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on the worker thread while onStartCommand and onDestroy may mark them cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled = false;

    public Radio122569_PlaylistManager() {
        super("Radio122569_PlaylistManager");
    }

    public static String getPrefsName(){
        return prefsName;
    }

    /*
     * Builds an intent that loads the playlist from the given file without any age limit.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio122569_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age turns off the staleness check in loadPlaylist, which applies it only
        // when the age limit is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, a stale file, a missing file or an I/O error;
     * only a successful read sets FRESH and notifies AudioService. On cancellation or failure the
     * status is left as the caller set it, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // A new loader per call, stored in the field so a cancel intent reaches the loader that is
        // currently running.
        loader = new Playlist.PlaylistLoader();

        if (null == loader) {
            return playlist;
        }

        try {
            // Taken before loading, so the time spent reading does not count toward the playlist's
            // age.
            long loadStarted = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // A positive maximum age marks older (or future-dated) playlists as stale
            long playlistAge = loadStarted - loader.timestamp;
            // With maxAgeMillis 86,400,000 and an age of 90,000,000 the playlist is stale; an age
            // of -5 (timestamp in the future) is also stale; with maxAgeMillis 0 nothing is ever
            // stale.
            if ((0 < maxAgeMillis) && ((0 > playlistAge) || (playlistAge > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

        }
        catch (FileNotFoundException ignored) {
            // A missing file is not printed; onHandleIntent then sends PLAYLIST_NOT_LOADED
            // carrying this NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException iox) {
            iox.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reports its own outcome: SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast when the playlist or filename is null or empty or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Held in the shared field; onDestroy leaves the loader alone while the status is SAVING,
        // so this write is not marked cancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (null == loader) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        }
        catch (IOException ignored) {
            ignored.printStackTrace();
        }

        // Reached only when the save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Memory and preferences are updated together; commit writes synchronously, so another
        // thread calling readStatus sees the new value once this returns.
        status = newStatus;
        putStatus(STATUS, status);
    }

    /**
     * Gives UNKNOWN when no status has been stored yet. The stored string must be a PlaylistStatus
     * constant name, as putStatus writes with name(); any other value makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);

        if (null != prefs) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    // start-dependencies-functions
    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The status extra carries whatever setStatus stored just before; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }
    // end-dependencies-functions

    // System Overrides
    @Override
    public void onCreate() {
        super.onCreate();
        // start-dependencies-oncreate
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // end-dependencies-oncreate
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, possibly while onHandleIntent is busy with an earlier request,
        // so cancellation takes effect without waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != loader) {
                    // The loader's state is set directly; loadPlaylist and onHandleIntent read it
                    // afterwards through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != builder) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // The intent is still passed on and queued; onHandleIntent matches no action for it and
        // returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a write in progress runs to completion.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (null != builder) {
            // Only a builder still running or waiting is cancelled; a finished one is left as it
            // is.
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        final int zeroResourceId = 0;
        Playlist playlist = null;

        // Load
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day (86,400,000 ms) when the extra is absent; buildLoadIntent passes
            // 0 to disable the age check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loading returns, because a cancel can arrive mid-load; a cancelled
            // load is reported as an error, not as PLAYLIST_NOT_LOADED.
            if (cancelled
                    || (null != loader && loader.isCancelled())
                    || (null != builder && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (null != playlist) {
                // Load Success
                if (null != playlist) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver calling getLastPlaylist sees the
                    // new playlist.
                    lastPlaylist = playlist;

                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
                return;
            }

            // Load Failed
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(localIntent);
            return;
        }

        // Expand
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist originPlaylist = lastPlaylist;
            // Expanding needs a playlist from an earlier load or expand.
            if (null == originPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String originId = originPlaylist.id;

            // Each id falls back to 0, which is not a valid resource id, so getStringArray needs
            // all four extras to be present.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, zeroResourceId);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, zeroResourceId);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, zeroResourceId);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, zeroResourceId);
            String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveToSdcard = false;
            // A save is only considered for a non-empty filename; a null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filenameToSave)) {
                saveToSdcard =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // A cancel that arrived before building starts skips the resource reads entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originPlaylist.id);
                playlist = null;
                return;
            }
            else if (null != originPlaylist) {

                Resources resources = getResources();

                if (null != resources) {
                    // The builder reuses the origin's id and folder, so the expanded playlist is
                    // broadcast under the same id.
                    builder = new Playlist.PlaylistBuilder(
                            originPlaylist.id, originPlaylist.folder);

                    if (null != builder) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                        // The new playlist is given the same metadata, extras, settings and
                        // attribute objects as the origin.
                        builder.metadata = originPlaylist.metadata;
                        builder.extras = originPlaylist.extras;
                        builder.settings = originPlaylist.settings;
                        builder.attributes = originPlaylist.attributes;

                        playlist = builder.addTracks(files,
                                titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A builder cancelled during build is reported as cancelled even if build still
            // returned a playlist.
            if ((null != builder) && (builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originId);
                return;
            }

            if (null != playlist) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is handed the origin playlist, not the newly built one.
                AudioService.onPlaylistExpanded(originPlaylist);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originId);
                return;
            }

            if (null != playlist) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing the static playlist makes a later save action write the expanded
                // playlist.
                lastPlaylist = playlist;
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(localIntent);
            }

            if (saveToSdcard) {
                // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
                // PLAYLIST_SAVED or the save error.
                savePlaylist(playlist, filenameToSave);
            }

            return;
        }

        // Save
        if (ACTION_SAVE.equals(action)) {
            // Set before the filename and playlist are checked; savePlaylist sets SAVING again
            // once they pass.
            setStatus(PlaylistStatus.SAVING);
            String toSave = intent.getStringExtra(EXTRA_FILENAME);
            // This local shadows the static field but holds the same value through the getter.
            Playlist lastPlaylist = getLastPlaylist();
            savePlaylist(lastPlaylist, toSave);

            return;
        }
    }
}
