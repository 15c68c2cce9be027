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
 * Runs each action on one worker thread, one intent at a time. The status is also written to
 * shared prefs so other components can read it without an instance, and results go out as local
 * broadcasts.
 */
public class Radio122567_PlaylistManager extends IntentService {

    // Base string for actions / broadcast identification
    public final static String ACTION_BASE = "com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.";
    /**
     * readStatus and putStatus must both use this file name, or status written by the service is
     * never seen outside it.
     */
    public final static String SHARED_PREFS_FILENAME = "com.mivorio.dev531981.app502656.Radio122567.PlaylistManager";

    public final static String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    public final static String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    // Extras for actions / Intents
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * reads and replaces these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * Only the loaded and expanded broadcasts and setCurrentPlaylist replace it.
     */
    private static Playlist loadedPlaylist = null;

    private final static String STATUS_KEY = "STATUS";

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public Radio122567_PlaylistManager() {
        super("Radio122567_PlaylistManager");
    }

    /**
     * Creates an Intent that loads the playlist stored in 'filename'.
     * A max age of 0 accepts the stored playlist whatever its age.
     *
     * @param context Context
     * @param filename Filename of the stored playlist
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio122567_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent falls back to a one-day max age (24 × 60 × 60 × 1000
        // = 86400000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Makes sure cancelled is set to true, and forces the cancel action to allow the service to stop itself
     *
     * @param intent Intent
     * @param flags int
     * @param startId int
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because queued intents wait behind the running one;
            // onHandleIntent would see this cancel only after that work had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf() without a start id stops the service even with intents still queued;
                // onDestroy then stops a loader or builder that is still running.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This is the callback executed in the worker thread. Each action is delegated to one of the private methods.
     * An attempt is made to check the canceled flag at each stage where useful.
     *
     * @param intent Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel during the load wins over a successful read. No loaded broadcast is
                // sent, so loadedPlaylist keeps its previous value.
                if (cancelled || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadedPlaylist is replaced inside broadcastPlaylistLoaded, so a null result
                // leaves the earlier playlist current.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy so a concurrent setCurrentPlaylist cannot swap the playlist partway
                // through expanding.
                final Playlist currentPlaylist = loadedPlaylist;
                String currentPlaylistId = null;
                Playlist preExpandedPlaylist;
                Resources res;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // All four resource ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must supply every one.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveExpandedPlaylist = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    preExpandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if ((currentPlaylist != null) && ((res = getResources()) != null)) {

                    // Stored in the field so onStartCommand and onDestroy can cancel it while
                    // addTracks is running.
                    builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                    if (builder == null) {
                        preExpandedPlaylist = null;
                    } else {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(typesResId);

                        builder.description = currentPlaylist.description;
                        builder.imageUrl = currentPlaylist.imageUrl;
                        builder.author = currentPlaylist.author;
                        builder.link = currentPlaylist.link;

                        preExpandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }

                } else {
                    preExpandedPlaylist = null;
                }

                // A cancel that reached the builder during addTracks overrides any playlist it
                // returned.
                if ((builder != null) && (builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else {
                    if (preExpandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist as it was before expansion. The broadcast
                        // that follows makes the expanded one current.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (preExpandedPlaylist != null) {
                            broadcastPlaylistExpanded(preExpandedPlaylist);
                        }
                        // Saved after the broadcast, so loadedPlaylist already holds the expanded
                        // playlist when it is written.
                        if (saveExpandedPlaylist) {
                            savePlaylist(preExpandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. When none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                final Playlist currentPlaylist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling the loader and builder is done in onStartCommand()
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Checks the value of the service's status variable to see if it is currently expanding a Playlist
     *
     * @param serviceContext ContextWrapper
     * @return boolean true if currently expanding a Playlist
     */
    static boolean isExpanding(ContextWrapper serviceContext) {
        // Reads shared prefs rather than the field, so callers outside the service get the last
        // status written by any instance.
        return readStatus(serviceContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the value of the service's status variable to see if it is currently loading (or expanding) a Playlist
     *
     * @param serviceContext ContextWrapper
     * @return boolean true if currently loading (or expanding) a Playlist
     */
    static boolean isLoading(ContextWrapper serviceContext) {
        final PlaylistStatus status = readStatus(serviceContext);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks the value of the service's status variable to see if it is currently saving (or expanding) a Playlist
     *
     * @param serviceContext ContextWrapper
     * @return boolean true if currently saving (or expanding) a Playlist
     */
    static boolean isSaving(ContextWrapper serviceContext) {
        final PlaylistStatus status = readStatus(serviceContext);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored name no
     * longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper packageContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs =
                packageContext.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_KEY)) {
            String statusName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Records 'status' both as an instance variable (for quick access from within the worker thread)
     * and in a shared prefs file (for access from outside the service)
     *
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // The field must be set before any broadcast, because the broadcasts copy status.name()
        // into EXTRA_STATUS.
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Attempts to load a Playlist from the file 'filename'.
     * A playlist older than 'maxAge' is not returned and the status is set to STALE;
     * a 'maxAge' of 0 or less accepts any age.
     *
     * @param filename String
     * @param maxAge long
     * @return Playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // A new loader for every load, so the cancel checks refer to THIS loader and not some earlier instance
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            try {

                // Taken before the header is read, so the age is measured from the start of this
                // load. Example: a loadStart of 100000 and a timestamp of 40000 give an age of
                // 60000 ms.
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);

                // A stopped or cancelled loader returns null and leaves the status at LOADING;
                // onHandleIntent decides what to report.
                if (loader.isCancelled() || loader.hasFailed()) { // If loader cancelled in separate thread OR if stopped once it starts loading...
                    // nothing is returned
                } else {
                    long ageOfLoadedPlaylist = loadStart - loader.timestamp;
                    // A negative age, where the stored timestamp is later than loadStart, counts
                    // as stale unless maxAge is 0 or less.
                    if ((maxAge <= 0) || ((ageOfLoadedPlaylist >= 0) && (ageOfLoadedPlaylist <= maxAge))) {
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets 'status' as the value for 'key'
     *
     * @param key String
     * @param status PlaylistStatus
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that follows and readStatus in a receiver sees it.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a cancel from onStartCommand can reach the write.
            // onDestroy leaves the loader alone while the status is SAVING.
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
        // Reached on a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, so every caller must call setStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The only place a successful load becomes the current playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Stop a loader or builder that is still working, unless a save is in progress
        if (((status != PlaylistStatus.SAVING)) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }
}
