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

/**
 * Handles loading a playlist and saving the loaded playlist to internal storage.
 */
public class Radio122553_PlaylistManager extends IntentService {
    /**
     * Status is stored in private shared preferences rather than only in a field, so the static
     * readStatus callers can see it without a reference to this service.
     */
    private static final String PLAYLIST_MANAGER_PREFS="com.mivorio.dev531981.app502656.Radio122553.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_PREF="STATUS";
    /**
     * Static, so it outlives each service instance and is shared by load, save and expand requests
     * and by getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcast action called when the playlist is loaded.
     *
     * Important: The broadcasting prefix for the Radio122553 application is com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.
     */
    private static final String ACTION_PLAYLIST_LOADED="com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action called when the playlist is not loaded.
     *
     * Important: The broadcasting prefix for the Radio122553 application is com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED="com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action called when there was an error processing the request.
     *
     * Important: The broadcasting prefix for the Radio122553 application is com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.
     */
    private static final String ACTION_ERROR="com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcast action called when the playlist is saved.
     *
     * Important: The broadcasting prefix for the Radio122553 application is com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.
     */
    private static final String ACTION_PLAYLIST_SAVED="com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action called when the playlist is expanded.
     *
     * Important: The broadcasting prefix for the Radio122553 application is com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.
     */
    private static final String ACTION_PLAYLIST_EXPANDED="com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Intent action for starting playlist loading.
     *
     * Important: The action prefix for the Radio122553 application is com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.
     */
    private static final String ACTION_LOAD="com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.action.LOAD";
    /**
     * Intent action for saving the loaded playlist data.
     *
     * Important: The action prefix for the Radio122553 application is com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.
     */
    private static final String ACTION_SAVE="com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.action.SAVE";

    /**
     * Intent action for expanding the current playlist from string-array resources.
     *
     * Important: The action prefix for the Radio122553 application is com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.
     */
    private static final String ACTION_EXPAND="com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.action.EXPAND";

    /**
     * Intent action for canceling loading or saving playlist data.
     *
     * Important: The action prefix for the Radio122553 application is com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.
     */
    private static final String ACTION_CANCEL="com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.action.CANCEL";

    /**
     * The filename extra string for processing requests.
     */
    private static final String EXTRA_FILENAME="com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";

    /**
     * The maximium loadable age of the playlist in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The playlist ID extra string for broadcasting successful loading of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID="com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Whether to save the playlist after expanding it.  This parameter is a boolean.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * For operations that need access to static resources, this indicates the resource ID of the files.
     */
    private static final String EXTRA_FILES_RES_ID="com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";

    /**
     * For operations that need access to static resources, this indicates the resource ID of the titles.
     */
    private static final String EXTRA_TITLES_RES_ID="com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * For operations that need access to static resources, this indicates the resource ID of the descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * For operations that need access to static resources, indicates the resource ID of the track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds the status of the playlist manager.
     */
    private static final String EXTRA_STATUS="com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";


    public Radio122553_PlaylistManager() {
        super("Radio122553_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio122553_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Matches only the broadcast and action names; the extra names use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio122553_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s=readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s=readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s=readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * The current status name goes out with every error so receivers can tell the cause apart.
     * Filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the field and the stored value together; every status change should go through here so
     * both agree.
     */
    private void setStatus(PlaylistStatus value) {
        this.status=value;
        putStatus(PLAYLIST_MANAGER_STATUS_PREF, value);

    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_PREF)) {
            status=PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs=getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is readable before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service is local, so only receivers in this process get it.
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Inform the object of the task that it should stop and get out of the way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to one day. createLoadIntent always passes
                // 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // The load may have been cancelled from onStartCommand or onDestroy while the
                // worker thread was blocked. Any of the three flags counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i=new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers can read it through
                        // getCurrentPlaylist.
                        Radio122553_PlaylistManager.currentPlaylist=playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i=new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current. If nothing has been loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No action necessary.  The playlist manager monitors the cancel
                // intent and removes itself as necessary.
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist=null;
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a concurrent setCurrentPlaylist cannot change the source during
                // the expansion.
                Playlist p=currentPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = p.id;
                // All four IDs must be supplied. 0 is never a valid resource ID, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then rejects it and broadcasts an error.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources res=getResources();
                    if (res != null) {
                        // The new playlist keeps the current ID and name, plus the metadata copied
                        // below; only the tracks come from resources.
                        builder=new Playlist.PlaylistBuilder(p.id, p.folder);
                        if (builder != null) {
                            String[] files=res.getStringArray(filesResId);
                            String[] titles=res.getStringArray(titlesResId);
                            String[] descriptions=res.getStringArray(descsResId);
                            String[] trackTypes=res.getStringArray(trackTypesResId);
                            builder.title=p.title;
                            builder.imageUrl=p.imageUrl;
                            builder.description=p.description;
                            builder.link=p.link;
                            playlist=builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result is used, so a cancelled build never
                // replaces the current playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    if (playlist != null) {
                        Intent i=new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers see the expanded playlist.
                        Radio122553_PlaylistManager.currentPlaylist=playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // Saving runs after the expanded broadcast, so status goes from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action=intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled=true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is cancelled, invalid, stale, missing or unreadable. Only the
     * last three set a status; the first two leave it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist=null;
        PlaylistStatus myStatus=status;
        loader=new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before open, so time spent opening the file does not count toward the
                // age.
                final long currentMillis=System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing to do.
                } else {
                    // Example: with maxAge 86,400,000 and a timestamp two days old, age is
                    // 172,800,000, which is greater than maxAge, so the file is STALE.
                    final long age=currentMillis - loader.timestamp;
                    // A negative age means the timestamp is in the future; that is treated as
                    // stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        myStatus=PlaylistStatus.STALE;
                        setStatus(myStatus);
                        return playlist;
                    }
                    playlist=loader.readPlaylist(this);
                    // FRESH is set before AudioService is told about the playlist; the caller
                    // broadcasts afterwards.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                myStatus=PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                myStatus=PlaylistStatus.ERROR_LOADING;
            }
            setStatus(myStatus);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader, so cancellation now targets this save.
            loader=new Playlist.PlaylistLoader(playlist);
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

}
