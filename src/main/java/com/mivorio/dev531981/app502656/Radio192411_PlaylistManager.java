/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the intent's action and extras. Each job records its progress as a PlaylistStatus,
 * both in a field and in private shared preferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can read it from any context without a service instance. Results go out as
 * local broadcasts carrying the filename, the playlist id or the status name. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later expand and save requests read, so an
 * expand needs an earlier load or setCurrentPlaylist. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192411_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is replaced by a successful load or
     * expand or by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String ACTION_PREFIX = "com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app502656.PlaylistManager.";
    /**
     * Name of the preferences file shared by writeStatus and getStatus, so the last status stays
     * readable after the service stops.
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192411.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * All action names start with ACTION_PREFIX, which getActionPrefix returns.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions go through LocalBroadcastManager, so only receivers in this app's process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Parameters
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX.
     */
    private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 turns off the age check; when the extra is absent, onHandleIntent uses 86400000
     * ms.
     */
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays for an expand; an absent extra reads as 0.
     */
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * onHandleIntent forces this to false when the filename extra is an empty string.
     */
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name on error and not-loaded broadcasts.
     */
    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Set to true only by onStartCommand on the main thread and read on the worker thread; no code
     * here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Hold the current job's loader and builder so that onStartCommand and onDestroy can cancel
     * them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Sets MAX_AGE_MILLISECS to 0, so a load started with this intent accepts a saved file of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio192411_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or fails, the file is stale or missing, or an
     * IOException occurs. Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms
     * before start, age exceeds the limit, so the status becomes STALE and null is returned. A
     * negative age, meaning a timestamp later than start, also counts as stale. On cancel or
     * failure the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // start is taken before load, so time spent reading the file is not counted toward
                // the age.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = start - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one for a missing file to give NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last written by any service instance; it returns UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that later expand and save requests use, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio192411_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
     * an error broadcast, as does an IOException. A successful save returns early, so the error
     * steps at the end run only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step; the field feeds the STATUS extra of
     * broadcasts, and the persisted copy feeds the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a static status query made right after setStatus returns
     * already sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio192411_PlaylistManager() {
        super("Radio192411_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last recorded step even when no
     * service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcaster is ready for every job.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress; an expander that is pending or
        // running is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;

                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // The one-day default applies only to intents built without createLoadIntent,
                // which always sends 0.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading because onStartCommand can set these flags from the main
                // thread during the load; cancellation wins even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent anotherIntent = new Intent();
                        anotherIntent.setAction(ACTION_PLAYLIST_LOADED);
                        anotherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        anotherIntent.putExtra(FILENAME, filename);
                        anotherIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(anotherIntent);
                    }
                } else {
                    // Covers stale, missing and unreadable files; the STATUS extra carries
                    // whichever status loadPlaylist set.
                    Intent anotherIntent = new Intent();
                    anotherIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    anotherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    anotherIntent.putExtra(STATUS, status.name());
                    anotherIntent.putExtra(FILENAME, filename);
                    broadcaster.sendBroadcast(anotherIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;

                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, and the local copy is used for the rest of the expand.
                Playlist oldPlaylist = currentPlaylist;
                boolean saveAfterExpanding;
                String outputFilename;

                if (oldPlaylist != null) {
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    outputFilename = intent.getStringExtra(FILENAME);
                    saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // An empty filename turns saving off; a null filename leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(outputFilename)) saveAfterExpanding = false;

                    playlist = null;
                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder starts from the old playlist's id and folder and copies
                            // its description, artwork, category and flags; tracks come from the
                            // four resource arrays.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
                            if (expander != null) {
                                // Resources.getStringArray throws Resources.NotFoundException for
                                // an id that names no array.
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descrsResId);
                                String[] trackTypesStrings = resources.getStringArray(typesResId);
                                expander.description = oldPlaylist.description;
                                expander.artwork = oldPlaylist.artwork;
                                expander.category = oldPlaylist.category;
                                expander.flags = oldPlaylist.flags;
                                playlist =  expander
                                        .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypesStrings)
                                        .build();
                            } // end expander
                        } // end resources
                    } // end oldPlaylist
                } else { // ! oldPlaylist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }

                // Catches a cancel made while the tracks were being added or built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the old playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null) {
                        Intent anotherIntent = new Intent();
                        anotherIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        anotherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        anotherIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(anotherIntent);
                    }
                    // The save runs after the expanded broadcast, so a failed save sends an error
                    // broadcast after it and changes the status to ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(playlist, outputFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,oldPlaylist.id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(FILENAME);
                    savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand.
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so a cancel reaches a job the
        // worker is already running. The cancel intent is still passed to super and queued;
        // onHandleIntent does nothing with it. stopSelf asks the system to stop the service, and
        // onDestroy then cancels any pending or running work again.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
