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
 * A service for loading, expanding, and saving playlists.
 * <p />
 * Set the desired action as the action of the intent.  The supported actions are:
 * <dl>
 *     <dt>ACTION_LOAD</dt>
 *     <dd>Load a playlist from a file</dd>
 *     <dt>ACTION_SAVE</dt>
 *     <dd>Save the loaded playlist to a file</dd>
 *     <dt>ACTION_EXPAND</dt>
 *     <dd>Expand the loaded playlist into a new one using the given string array resources</dd>
 *     <dt>ACTION_CANCEL</dt>
 *     <dd>Cancel the running operation</dd>
 * </dl>
 * Error conditions are posted as broadcasts with the action BROADCAST_ERROR.
 * The status is maintained and can be queried using the "STATUS" key of the shared
 * preferences named PREFS_PREFIX.
 * Broadcasts are sent locally.
 * <p />
 */
public class Radio122568_PlaylistManager extends IntentService {
    /**
     * Mirrored into shared preferences by setStatus. Volatile because onStartCommand and onDestroy
     * run on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set on the main thread by a cancel intent and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loaded playlist.
     */
    private static Playlist loadedPlaylist = null;

    /** The prefix for preference names. */
    public static final String PREFS_PREFIX =
            "com.mivorio.dev531981.app502656.Radio122568.PlaylistManager";
    /** The name used to store the loaded playlist status in shared preferences. */
    public static final String STATUS_KEY = "STATUS";
    /** The prefix for action names. */
    public static final String ACTION_PREFIX =
            "com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.action.";
    /** The action for loading a playlist from a file. */
    public static final String ACTION_LOAD = 
            ACTION_PREFIX + "LOAD";
    /** The action for expanding a playlist. */
    public static final String ACTION_EXPAND = 
            ACTION_PREFIX + "EXPAND";
    /** The action for saving a playlist. */
    public static final String ACTION_SAVE = 
            ACTION_PREFIX + "SAVE";
    /** The action for cancelling a playlist operation. */
    public static final String ACTION_CANCEL = 
            ACTION_PREFIX + "CANCEL";
    /** The prefix for broadcast message names. */
    public static final String BROADCAST_PREFIX =
            "com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.";
    /** The name of the broadcast message for playlist saved. */
    public static final String BROADCAST_PLAYLIST_SAVED = 
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /** The name of the broadcast message for playlist loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED = 
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /** The name of the broadcast message for playlist not loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /** The name of the broadcast message for expanding playlist. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /** The name of the broadcast message for an error condition. */
    public static final String BROADCAST_ERROR = 
            BROADCAST_PREFIX + "ERROR";
    /** 
     * The prefix for extra data names.
     */
    public static final String EXTRA_PREFIX =
            "com.mivorio.dev531981.app502656.PlaylistManager.extra.";
    /** Filename (String) for the playlist. */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** ID (String) for the playlist. */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /** 
     * Maximum age (long, in milliseconds) for loaded playlist file.
     * Only loaded if the file is not older than specified by this extra; zero or less means no limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** Status (String) of the playlist manager. */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Resource ID (int) for the paths for expanding a shorthand playlist.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Resource ID (int) for the titles for expanding a shorthand playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Resource ID (int) for the descriptions for expanding a shorthand playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Resource ID (int) for the typecodes for expanding a shorthand playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Flag (boolean)
     * Only supported for ACTION_EXPAND; if true, then the expanded playlist will be saved.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public Radio122568_PlaylistManager() {
        super("Radio122568_PlaylistManager");
    }

    /**
     * A max age of 0 means no age limit. Omitting the extra instead would make onHandleIntent
     * apply its one-day default.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Radio122568_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the load is cancelled, finishes with nothing to read, is stale, is not
     * found or fails. In the cancelled and finished cases the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return(null);
        }
        try {
            // The time is taken before load starts, so age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // nothing left to read
                return(playlist);
            }
            // Example: maxAge 86400000 and a file modified 90000000 ms before now gives STALE. A
            // negative age, meaning a modification time after now, is also treated as stale.
            long fileAge = now - loader.timestamp;
            if (maxAgeMilliseconds > 0 &&
                    (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                // playlist is stale
                setStatus(PlaylistStatus.STALE);
                return(playlist);
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // This runs before the caller stores the playlist with setLoadedPlaylist.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(playlist);
    }
    /**
     * Reads the persisted status, so other components can query it without a reference to the
     * service. Returns UNKNOWN when the key is absent. An unrecognised stored name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    /**
     * Adds a trailing dot. PREFS_PREFIX itself, without the dot, is the preferences file name.
     */
    public static String getPrefsPrefix() {
        return PREFS_PREFIX + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
     * without attempting a write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field so that cancel and onDestroy can reach it. onDestroy skips
        // cancelling while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
			loader.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
		} catch (IOException e) {
            e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
    }

    /**
     * The in-memory and persisted values are written together. commit is synchronous, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(final String key, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (settings == null) {
        	return;
        }
	    final SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Carries the current status name so receivers can tell the kinds of error apart. Call
     * setStatus before this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return(loadedPlaylist);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Only loading work is cancelled here. A loader that is saving is left to finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() ||
                loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null &&
                (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
	        // Set before validation so that isLoadingOrExpanding reports the load at once.
	        setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// Without the extra, files older than one day (86400000 ms) are rejected. Zero or less
	    	// means no limit.
	    	final long maxAgeMilliseconds =
	    			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	    					86400000L);
	        if (filename == null || "".equals(filename)) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
	            return;
	        }
	    	final Playlist playlist = 
	    			loadPlaylist(filename, maxAgeMilliseconds);
	    	// Cancellation is checked after the load returns. The builder may be left over from an
	    	// earlier expand in this instance.
	    	if (cancelled || 
	    			(loader != null && loader.isCancelled()) ||
	    			(builder != null && builder.isCancelled())) {
		        setStatus(PlaylistStatus.CANCELLED_LOADING);
		        broadcastError(filename, null);
	    	} else if (playlist != null) {
	    		if (playlist != null) {
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Stored before broadcasting so receivers calling getLoadedPlaylist get the
		            // new playlist.
		            setLoadedPlaylist(playlist);
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcastManager.sendBroadcast(broadcastIntent);
            	}
	        } else {
	            // The status extra tells NOT_FOUND, STALE and ERROR_LOADING apart. It can still be
	            // LOADING if the loader finished without reading.
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(broadcastIntent);
	        }
        } else if (ACTION_EXPAND.equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);
	        // Expanding needs a playlist already loaded or set. Without one the result is
	        // ERROR_EXPANDING.
	        final Playlist src = loadedPlaylist;
            if (src == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistID = src.id;
	        // A missing resource extra leaves 0, which getStringArray rejects with
	        // Resources.NotFoundException.
	        final int filesRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsRid =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesRid =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveOn = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    	Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            } else if (src != null) {
                final Resources resources = getResources();
                if (resources != null) {
	                builder = new Playlist.PlaylistBuilder(src.id, src.folder);
                    if (builder != null) {
	                    final String[] files = 
	                            resources.getStringArray(filesRid);
                        final String[] titles =
                                resources.getStringArray(titlesRid);
                        final String[] descs =
                                resources.getStringArray(descsRid);
                        final String[] types =
                                resources.getStringArray(typesRid);
                        // Metadata is copied from the source, so the expanded playlist keeps its
                        // id, name, folder, keyword, source and timestamp.
                        builder.folder = src.folder;
                        builder.keyword = src.keyword;
                        builder.sourceUri = src.sourceUri;
                        builder.timestamp = src.timestamp;
	                    expandedPlaylist = builder
                                .addTracks(files, titles, descs, types)
                                .build();
                    }
                }
            }
            // A cancelled builder takes precedence over any partial result.
            if (builder != null && builder.isCancelled()) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, playlistID);
	        } else if (expandedPlaylist != null) {
	        	setStatus(PlaylistStatus.EXPANDED);
	    		// AudioService receives the source playlist, not the expanded one.
	    		AudioService.onPlaylistExpanded(src);
            	if (expandedPlaylist != null) {
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Stored before broadcasting, as in the load branch.
		            setLoadedPlaylist(expandedPlaylist);
		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);
		            broadcastManager.sendBroadcast(broadcastIntent);
            	}
                // Saving follows the expanded broadcast, so the status goes EXPANDED, then SAVING,
                // then SAVED or ERROR_SAVING, with its own broadcast.
                if (saveOn) {
                    savePlaylist(expandedPlaylist, filename);
                }
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
	        }
        } else if (ACTION_SAVE.equals(action)) {
	        setStatus(PlaylistStatus.SAVING);
	        // Saves whatever playlist is currently held. Null gives ERROR_SAVING.
	        final Playlist src = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        savePlaylist(src, filename);
        }
	}

    /**
     * Runs on the main thread, so a cancel reaches work already running on the worker thread
     * instead of waiting behind it in the queue. The cancel intent is still queued, and
     * onHandleIntent ignores it because no branch matches.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent,flags,id);
    }

}
