/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Callers send LOAD, EXPAND or SAVE
 * intents, which onHandleIntent dispatches. CANCEL is handled on the main thread in
 * onStartCommand, so it can flag work that is already running. The loaded or expanded playlist
 * lives in a static field, so EXPAND and SAVE act on whatever an earlier LOAD or
 * setCurrentPlaylist left there. Every status change goes both to a volatile field and to shared
 * preferences, where static helpers such as readStatus read it from other components.
 */
package com.mivorio.dev531981.app502656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev531981.app502656.Playlist.PlaylistBuilder;
import com.mivorio.dev531981.app502656.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192403_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192403.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is the age limit a LOAD
     * intent gets when it carries no max-age extra.
     */
    private static final long INTERNET_MAX_AGE_MILLISECS = 86400000;

    /**
     * Static, so the playlist outlives each service instance; an IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader store;
    private volatile PlaylistBuilder expander;
    /**
     * Set on the main thread by CANCEL and read by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelRequested;

    public Radio192403_PlaylistManager() {
        super("Radio192403_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a stored playlist of any age. Without this extra,
     * onHandleIntent would fall back to the one-day limit.
     */
    static Intent createLoadIntent(final Context context, final String playlistFile) {
        final Intent openIntent = new Intent(ACTION_LOAD, null, context, Radio192403_PlaylistManager.class);
        openIntent.putExtra(EXTRA_FILENAME, playlistFile);
        openIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return openIntent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable; in the last
     * three cases the reason is left in status. The loader is kept in store so that a cancel from
     * the main thread can reach it. Example: with maxAgeMillis 86,400,000 and a timestamp
     * 90,000,000 ms before now, age exceeds the limit and the result is STALE. A timestamp in the
     * future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.store = new PlaylistLoader();
        if (store != null) {
            try {
                // Taken before load() so the time the load itself takes is not counted in the age.
                final long now = System.currentTimeMillis();
                this.store.load(this, fileName);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // a non-positive max age accepts the stored playlist regardless of its age
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent
                        // broadcasts it.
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
        return playlist;
    }

    /**
     * Reads the persisted status, so other components can check it without binding to the service;
     * a missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored string
     * is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the preferences file name followed by a dot.
     */
    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty inputs end in ERROR_SAVING plus an error broadcast. Otherwise status moves
     * SAVING → SAVED with a saved broadcast, or SAVING → ERROR_SAVING when the write throws
     * IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        this.store = new PlaylistLoader(playlist);
        if (store == null) {
            return;
        }

        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Every status transition goes through here so the field and the persisted value stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is on disk before the caller goes
                // on to broadcast. Receivers that call readStatus therefore see the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before sending this.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, not the instance field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish. Pending or running loads and expansions are marked
     * cancelled so the worker can notice.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelRequested = true;
                if (this.store != null) {
                    store.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels again any loader or builder still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means the one-day limit; createLoadIntent always passes 0, which
                // means no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, INTERNET_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                // even if a playlist was read.
                if (this.cancelRequested||(store != null && store.isCancelled())||(expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published in the static field before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                    // loader reported failure without throwing.
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static reference, so a setCurrentPlaylist call from another
                // thread does not swap the playlist mid-expansion.
                final Playlist currentPlaylist = Radio192403_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = currentPlaylist.id;
                    // Missing resource-id extras become 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; all four extras are
                    // required.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the current playlist's id and folder and
                            // copies its creator, image, annotation and info before the resource
                            // tracks are added.
                            this.expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = currentPlaylist.creator;
                                expander.image = currentPlaylist.image;
                                expander.annotation = currentPlaylist.annotation;
                                expander.info = currentPlaylist.info;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel by onDestroy or CANCEL while build() ran takes precedence over a
                    // built result.
                    if (this.expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service gets the playlist as it was before expansion; the
                        // static field is replaced with the expanded one just after.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio192403_PlaylistManager.currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Saving runs only after the EXPANDED broadcast, so listeners see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Radio192403_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
}
