/*
 * Runs playlist loading, expanding and saving as queued background work on an Android
 * IntentService. It reports each outcome as a local broadcast and records progress as a status
 * name in a private preferences file. A load request reads a stored playlist, rejects it as stale
 * when it is older than a maximum age, and keeps it in a static field shared across the process.
 * An expand request rebuilds that kept playlist from four string-array resources and can then save
 * it, and a save request writes the kept playlist to a named file. Static helpers let other
 * components read the saved status, and a cancel request is acted on in onStartCommand as it
 * arrives.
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

public class Radio122541_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared with the static accessors and outlives the service instance. A
     * successful load or expansion replaces it, and expand and save requests read it, so either
     * request finds null if nothing was loaded first.
     */
    private static Playlist loadedPlaylist = null;
    private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager";
    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String ACTION_PREF = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Broadcasts copy its current name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand. It is checked after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest loader or saver so that a cancel request or onDestroy, on the main thread,
     * can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader storageTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Builder for the current expansion, kept so that it can be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Radio122541_PlaylistManager()
    {
        super("Radio122541_PlaylistManager");
    }

    /**
     * Creates an intent to load the specified playlist
     *
     * @param context Context
     * @param filename Name of the playlist file
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The intent targets this class explicitly and sets a maximum age of 0. loadPlaylist
        // treats 0 as no limit, so a stored playlist is accepted whatever its timestamp; without
        // the extra, onHandleIntent would default to one day.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio122541_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error.
     * Only a successful read returns a playlist, sets FRESH and passes the playlist to
     * AudioService. The caller tells these cases apart from the status and the loader state.
     */
    private Playlist loadPlaylist(String filePrefix, long maxAgeMillisecs) {
        Playlist playlist = null;
        storageTask = new Playlist.PlaylistLoader();
        if (storageTask != null) {
            try {
                // The time is taken before the read, so the age is measured against the moment the
                // request started.
                long now = System.currentTimeMillis();
                storageTask.load(this, filePrefix);
                // Returns without changing the status. The caller then checks isCancelled to
                // report a cancellation, while a plain failure leaves the status at LOADING.
                if (storageTask.isCancelled() || storageTask.hasFailed()) {
                    return playlist;
                }
                long diff = now - storageTask.timestamp;
                // Example: with a limit of 86400000 ms (one day), a timestamp 90000000 ms old
                // gives diff 90000000, which exceeds the limit, so the status becomes STALE. A
                // negative diff, meaning a timestamp in the future, is also stale, and a limit of
                // 0 or less skips the check.
                if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = storageTask.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the saved status from the {@link #PREFS_NAME} Preferences file.
     *
     * @param context Context
     * @return The saved status or {@link PlaylistStatus#UNKNOWN}
     * if no status was saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when the preferences file is unavailable or holds no status. A stored
        // string must match a PlaylistStatus constant name, as saveStatus writes it with name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null && settings.contains(ACTION_PREF)) {
            status = PlaylistStatus.valueOf(settings.getString(ACTION_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix for action names, such as "load", "expand"
     *
     * @return The action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the loaded playlist.
     *
     * @param playlist The playlist that has been loaded
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * For a null playlist or a null or empty file name, sets ERROR_SAVING and sends an error that
     * carries the file name only if it is non-null. Otherwise it moves the status through SAVING
     * to SAVED and sends the saved broadcast, or sets ERROR_SAVING and sends an error if an
     * IOException occurs.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saver in storageTask exposes it to onDestroy, which leaves it running
            // while the status is SAVING.
            storageTask = new Playlist.PlaylistLoader(playlist);
            if (storageTask != null)
            {
                try {
                    storageTask.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Sets the field first so that broadcasts sent next report the new status. It then persists
     * the status so that the static helpers, which read only the preferences, see it too.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(ACTION_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Writes the given preference to the PREFS_NAME Preferences file.
     *
     * @param preferenceId Preference ID
     * @param status Value to set the preference to
     */
    private void saveStatus(String preferenceId, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(preferenceId,
                        status.name());
                // commit writes synchronously, so the stored status is current before the caller
                // goes on to broadcast.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call tells receivers which failure happened, such as
        // ERROR_SAVING or CANCELLED_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist that has been loaded.
     *
     * @return The loadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Checks whether the playlists is currently expanding.
     *
     * @param context Context
     * @return true if the playlist is expanding; otherwise, false
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the playlists is currently loading or expanding.
     *
     * @param context Context
     * @return true if the playlist is loading or expanding; otherwise, false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the playlists is currently saving or expanding.
     *
     * @param context Context
     * @return true if the playlist is saving or expanding; otherwise, false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager. This is safe because IntentService delivers
        // intents to onHandleIntent only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()  {
        // A save in progress is left to finish. A pending or running load is marked cancelled, and
        // an active expansion is cancelled.
        if (status != PlaylistStatus.SAVING &&
            storageTask != null &&
            (storageTask.isPending() || storageTask.isRunning())) {
            storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this once per queued intent, one at a time, on its worker thread. Each
     * branch ends with a status and usually a broadcast describing the result.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // Load playlist data file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long millis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist pl = loadPlaylist(filename, millis);
                    // Cancellation is tested before the null check because a cancelled load also
                    // returns null. In the other order, a cancel would be reported as not loaded.
                    if (cancelled || (storageTask != null && storageTask.isCancelled())
                        || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl == null)
                    {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the loader failed without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else if (pl != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getLoadedPlaylist get the new one.
                        loadedPlaylist = pl;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                // Expand playlist resources
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist kept by the last load or expansion. If there
                // is none, the final else branch sets ERROR_EXPANDING and sends an error without a
                // file name or id.
                final Playlist pl = loadedPlaylist;
                if (pl != null) {
                    final String playlistId = pl.id;
                    // A missing extra gives resource id 0, for which getStringArray throws
                    // Resources.NotFoundException. Callers must therefore supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty file name disables saving even if the flag is true. A
                    // missing (null) name passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl == null) {
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new builder copies the host, server, port and authentication
                            // settings from the kept playlist, then builds from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(pl.id, pl.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);
                                expander.host = pl.host;
                                expander.server = pl.server;
                                expander.port = pl.port;
                                expander.useAuth = pl.useAuth;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the null result, so a cancelled build is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pl);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The built playlist replaces the kept one before the broadcast and
                            // before any save.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
                            // savePlaylist sets its own statuses and sends its own saved or error
                            // broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // Save playlist data file
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently kept. If nothing was loaded, savePlaylist
                // gets null and reports ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // takes effect while the worker is still busy with an earlier request. The cancel intent
        // is still passed to super and reaches the empty branch in onHandleIntent.
        if (intent != null) {
            // A cancel request stops the running load, expansion or save.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storageTask != null) {
                    storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf the service is destroyed, and onDestroy again cancels any load or
                // expansion that is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
