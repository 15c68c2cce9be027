/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action. CANCEL is acted on
 * earlier, in onStartCommand on the main thread, by setting flags that the worker reads. The
 * loaded or expanded playlist lives in a static field that outlives any one service instance, and
 * both expand and save work on it, so a load or setCurrentPlaylist must come first. Every status
 * change is also written to SharedPreferences, so the static helpers can report progress from any
 * context while the service is not running.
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

public class Radio192409_PlaylistManager extends IntentService {

    /**
     * Request actions that callers put on intents sent to this service.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Radio192409 segment, so they do not start with
     * getActionPrefix().
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key that hold the last status name, which the static getStatus reads
     * back.
     */
    private static final String SHARED_PREFERENCES = "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager";
    private static final String STORAGE_STATUS = "STATUS";

    /**
     * The main thread writes these in onStartCommand and onDestroy while the worker thread reads
     * them, which is why they are volatile.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
     * SAVE handled by a new instance.
     */
    private static Playlist currentPlaylist = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    public Radio192409_PlaylistManager() {
        super("Radio192409_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist (maxAgeMilliseconds <= 0 counts as
     * current), so the file is read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio192409_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Tearing down the expander does not depend on status, so an expansion is cancelled even
     * during a save.
     */
    @Override
    public void onDestroy() {
        // a running load is stopped, unless a save is under way
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlistResult;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null filename leaves EXTRA_FILENAME off the error broadcast, while an empty
                // one is sent back as is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlistResult = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked after the load returns, so a CANCEL that arrives during
                // the load wins over a result. A cancelled expander left over from an earlier
                // EXPAND also counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlistResult != null) {
                    if (playlistResult != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlistResult;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistResult.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without being cancelled. The status
                    // is then STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                    // failed, and it goes in EXTRA_STATUS so receivers can tell these apart.
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call during expansion does not change
                // which playlist is being serviced.
                final Playlist playlistToBeServiced = currentPlaylist;
                if (playlistToBeServiced != null) {
                    final String serviceId = playlistToBeServiced.id;
                    // Callers must supply all four resource ids. A missing one reads as 0, which
                    // is not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a null filename with the flag set gives true here, because only
                    // "" is excluded, and savePlaylist then rejects it and broadcasts
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileToSave) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeServiced.id);
                        playlistResult = null;
                        return;
                    } else {
                        // build the expanded playlist from the resource arrays named in the intent
                        if (playlistToBeServiced != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The builder reuses the loaded playlist's id and folder, and the
                                // next lines copy its creator, image, annotation and info, so only
                                // the tracks come from the resource arrays.
                                this.expander = new Playlist.PlaylistBuilder(playlistToBeServiced.id, playlistToBeServiced.folder);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.creator = playlistToBeServiced.creator;
                                    expander.image = playlistToBeServiced.image;
                                    expander.annotation = playlistToBeServiced.annotation;
                                    expander.info = playlistToBeServiced.info;
                                    playlistResult = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlistResult = null;
                                }
                            } else {
                                playlistResult = null;
                            }
                        } else {
                            playlistResult = null;
                        }
                    }
                    // A cancel from onStartCommand or onDestroy that reaches the builder takes
                    // precedence over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, serviceId);
                    } else if (playlistResult != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the pre-expansion playlist, not playlistResult.
                        AudioService.onPlaylistExpanded(playlistToBeServiced);
                        if (playlistResult != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistResult;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistResult.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistResult, fileToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, serviceId);
                    }
                } else {
                    // No playlist has been loaded or set, so the error carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This local shadows the static field and takes a single read of it for the save.
                Playlist currentPlaylist = Radio192409_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before earlier queued intents are
        // handled, so CANCEL can reach a load or expansion already in progress. The intent is
        // still passed to super and later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // builder is cancelled through its cancel() method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which marks the loader and builder cancelled again
                // unless a save is in progress.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by the request and broadcast action strings above, so a receiver can match either
     * kind by this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The loader is kept in a field so that onStartCommand and onDestroy can cancel it during
     * load().
     */
    private Playlist loadPlaylist(String filenameExternal, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load(), so the age is measured from when the request
                // started.
                long millisNow = System.currentTimeMillis();
                loader.load(this, filenameExternal);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with the one-day default and a timestamp 90,000,000 ms old, the
                    // age exceeds 86,400,000 and the playlist is STALE. A timestamp in the future
                    // gives a negative age, which is also stale unless the age check is disabled.
                    long ageMilliseconds = millisNow - loader.timestamp;
                    boolean isPlaylistCurrent = maxAgeMilliseconds <= 0
                            || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds);
                    if (isPlaylistCurrent == false) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist body is read only after the timestamp check passes, so a
                        // stale file is never parsed.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;  // playlist may still be null here
    }

    /**
     * The current status goes in EXTRA_STATUS. Filename and id extras are added only when
     * non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String fileToSave, String serviceId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileToSave != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileToSave);
        }
        if (serviceId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, serviceId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Success returns early. Every other path, including a null playlist, a null or empty
     * filename, or an IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && "".equals(filename) == false) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a CANCEL during a save sets this loader's state,
            // while onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field keeps status for this instance's broadcasts and onDestroy check, and the stored
     * copy serves the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STORAGE_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so a getStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STORAGE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STORAGE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the last stored status rather than the live service, so the answer
     * persists across service and process restarts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
