/*
 * Handles one station's playlist file in the background. A load request reads the file and keeps
 * the list if the file is young enough. An expand request rebuilds the list from string-array
 * resources, using the kept list's id and folder, and a save request writes the kept list out. The
 * kept list lives in the static currentPlaylist, so one request's result is the next request's
 * input, and each outcome is sent as a local broadcast. A cancel request is acted on as soon as it
 * arrives, setting a flag plus loader and builder states that the worker checks after each step.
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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * status is kept both in a field and in shared preferences, so the static is* queries can read it
 * without a service instance.
 */
public class Radio122537_PlaylistManager extends IntentService {
    /**
     * Actions are matched by equals in onHandleIntent and onStartCommand; all of them begin with
     * getActionPrefix().
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.action.SAVE";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Unlike the actions and broadcasts, the extra keys carry no station name.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The preferences file for this station's status, read by readStatus and written by putStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Holds the last loaded or expanded playlist between requests. ACTION_EXPAND reads it as its
     * source, and ACTION_SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any request is handled.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The latest builder and loader, replaced on each request; onStartCommand and onDestroy cancel
     * through them.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The field copy of the status, read by broadcastError and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio122537_PlaylistManager() {
        // Names the worker thread.
        super("Radio122537_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age. Without this extra, the
     * 24-hour default in onHandleIntent would apply.
     */
    static Intent createLoadIntent(Context context, String str) {
        // Addressed to this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio122537_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, str);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens and is fresh enough. maxAge <= 0 accepts any
     * age; otherwise age must lie in 0..maxAge, so a timestamp in the future also counts as STALE.
     * Example: with 86,400,000 ms (24 h), a file written 25 h ago is STALE and null is returned.
     * If the loader is cancelled or failed, null is returned and the status stays as the caller
     * set it.
     */
    private Playlist loadPlaylist(String str, long maxAge) {
        // A new loader for each request, stored in the field before use so that a cancel arriving
        // now reaches it.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return null;
        }
        try {
            // Taken before open, so the age does not include the time spent opening.
            long currentTimeMillis = System.currentTimeMillis();
            // Throws FileNotFoundException when the file is missing, which is caught below as
            // NOT_FOUND.
            this.loader.load(this, str);
            // A cancel during load leaves the loader CANCELLED. The file body is then not read,
            // and null is returned with the status still LOADING.
            if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                // Example: a read at 100,000 ms of a file with timestamp 40,000 gives an age of
                // 60,000 ms.
                long age = currentTimeMillis - this.loader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    // An IOException from reading the body falls to the catch below and gives
                    // ERROR_LOADING.
                    playlist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            // Any other read error, including a malformed body, lands here.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted status, or UNKNOWN if none was stored. A stored string that is no
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Reads the committed value, which stays stored after the service stops, so it shows the
        // last status that any instance wrote.
        return (sharedPreferences == null || !sharedPreferences.contains(STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        // The shared start of every ACTION_ and BROADCAST_ string, but not of the EXTRA_ keys.
        return "com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Stores the list that the next EXPAND reads as its source and that SAVE writes; requests
        // see whatever is stored at the time they run on the worker thread.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails as ERROR_SAVING before any loader is made.
     * Otherwise status moves SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // With a null name, the error broadcast carries no filename extra.
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field; onDestroy leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // openFileOutput with MODE_PRIVATE creates a missing file and overwrites an existing
            // one.
            this.loader.save(this, str);
            // SAVED is set before the broadcast, so readStatus already gives SAVED to a receiver.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(str);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }

    /**
     * Field and preferences are always updated together. broadcastError reads the field, so set
     * the status before broadcasting.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // The status is committed to disk on every change, even for steps that a request passes
        // through quickly.
        putStatus(STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, str);
        this.broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String str, PlaylistStatus playlistStatus) {
        // The preferences are fetched on each call rather than cached; a null preferences object
        // or editor skips the write.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                // Stored by name(), which readStatus parses back with valueOf.
                edit.putString(str, playlistStatus.name());
                // commit writes to disk before returning, unlike apply.
                edit.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must treat either
     * extra as possibly absent.
     */
    private void broadcastError(String str, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Receivers tell failure kinds apart by this status name, e.g. ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // LOADING and EXPANDING are persisted at the start of their requests, so this is true
        // while one of them runs.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // SAVING is set both by the SAVE branch and inside savePlaylist, so this is true for the
        // whole save.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps one instance per process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled only when the status is not SAVING, so
        // teardown does not mark a save as cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancelling a pending or running builder stops its loop before the next track.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty name fails before any loader is made; when the name was null,
                // the error broadcast has no filename.
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                // Without the extra, the maximum age defaults to 86,400,000 ms, which is 24 hours.
                Playlist loadPlaylist = loadPlaylist(stringExtra, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000));
                // Cancellation wins over a result. Even a loaded playlist is discarded, and
                // CANCELLED_LOADING is sent.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    // Replaces the FRESH or STALE status set in loadPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loadPlaylist != null) {
                    // Sent only when the file was fresh enough and no cancel was seen.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored first, so the playlist is already in place when the loaded intent is
                    // issued.
                    currentPlaylist = loadPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, stringExtra);
                    // The id lets receivers check whose list was loaded.
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                    this.broadcaster.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Carries the reason set in loadPlaylist: one of STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, stringExtra);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Persisted before the source is read, so isExpanding is true while the list is
                // built.
                setStatus(PlaylistStatus.EXPANDING);
                // The source is whatever the last load, expand or setCurrentPlaylist stored.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    // Kept for the error broadcasts below.
                    String playlistId = sourcePlaylist.id;
                    // Stays null when resources is null, which ends as ERROR_EXPANDING.
                    Playlist playlist = null;
                    // Resource ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off. A null name leaves it on, and
                    // savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that has already been seen ends the request before any resource is
                    // read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh builder with the source's id and folder and no tracks; the
                            // source's own items are not carried over.
                            this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Only description, category, author and imageUrl come from the
                                // source. Its other texts stay null, and the modes and
                                // currentIndex start at their defaults, so the result is
                                // SEQUENTIAL, OFF and at track 0 when there are tracks.
                                Playlist.PlaylistBuilder builder = this.expander;
                                builder.description = sourcePlaylist.description;
                                builder.category = sourcePlaylist.category;
                                builder.author = sourcePlaylist.author;
                                builder.imageUrl = sourcePlaylist.imageUrl;
                                // Tracks come only from the four arrays, in their order.
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building takes precedence over the built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // The status is CANCELLED_EXPANDING even when build returned a list; that
                        // list is dropped, and currentPlaylist keeps the source.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source list, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded list replaces the source, so a later SAVE or EXPAND
                            // works on it.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after EXPANDED is set, so the final persisted status becomes
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // Reached when no list was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no stored source, the error broadcast has neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reads the static playlist, so a save needs an earlier load or
                // expand; with none it fails as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Cancel is handled here on the main thread, because onHandleIntent would see it only after
     * the queued requests finish. The cancel intent still goes to super and is queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // Runs on the main thread as soon as the cancel intent is delivered, while the worker may
        // still be inside a request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset in this instance, so later LOAD and EXPAND requests that it handles also
            // end as cancelled; SAVE does not check it.
            this.cancelled = true;
            if (this.loader != null) {
                // Written directly instead of through the loader's setState, so even a DONE loader
                // reads as cancelled.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }
}
