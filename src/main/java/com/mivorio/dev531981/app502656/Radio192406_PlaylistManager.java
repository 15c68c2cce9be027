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
 * Loads, expands and saves playlists asynchronously.  Notifies loading and expanding status by broadcasting intents.
 */

public class Radio192406_PlaylistManager extends IntentService {
	/**
	 * Broadcast receivers match actions built from this prefix, such as PLAYLIST_LOADED and
	 * PLAYLIST_EXPANDED, so changing it changes every action they must register for.
	 * getActionPrefix exposes it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531981.app502656.Radio192406.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app502656.PlaylistManager.extra.";
	/**
	 * Writer and reader must use the same name. setStatus writes the status here, and the static
	 * getStatus reads it from any component.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192406.PlaylistManager";

    // Playlist Intent actions
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR"; // cancelled or error

	// Playlist Intent parameters
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";;
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";;

	// Playlist Intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Playlist Intent parameters
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Cancellation is signalled through them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
	
    /**
     * This is static, so it outlives service instances. It holds the playlist that ACTION_EXPAND
     * and ACTION_SAVE work on. It is set by setCurrentPlaylist, a successful load or a successful
     * expansion.
     */
    private static Playlist currentPlaylist;

    /**
	 * Creates an {@link IntentService} to load the specified playlist.
	 */ 
	public Radio192406_PlaylistManager() {
		super(Radio192406_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Build an Intent to load a playlist.  The playlist can only be loaded from
	 * persistent storage, i.e. a playlist file.
	 */ 
	static Intent buildLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio192406_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 skips the staleness check in loadPlaylist, so this intent accepts a file
        // of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	} 
	

	/**
	 * Attempt to load the specified playlist file and return the loaded
	 * contents of the file.
	 * 
	 * Returns null if the file is too old, cannot be found or if another error occurs.
	 */ 
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		// Status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING. If preload is cancelled or
		// reports an error, null is returned and the status is left as the caller set it.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;
		try {
            // This is taken before preloading, so the age is measured from when the load started.
            long now = System.currentTimeMillis();
			playlistLoader.load(this, playlistFilename);
            if (   !playlistLoader.isCancelled()
                && !playlistLoader.hasFailed())
            {
                long age = now - playlistLoader.timestamp;
                // The check only applies when the max age is positive. Example: with a max age of
                // 86400000 and a file timestamp 90000000 ms old, the file is STALE and its tracks
                // are never loaded. A negative age, meaning a timestamp in the future, also counts
                // as stale.
                if (   (0 < maxAgeMillisecs)
                    && ((0 > age) || (age > maxAgeMillisecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Notify the playlist player that the playlist is loaded
                AudioService.onPlaylistLoaded(playlist);
            }
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first. A
			// missing file gets its own status and no stack trace.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	} 
	
	/**
	 * Return the status of the playlist.
	 */ 
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (   null != sharedPreferences
            && sharedPreferences.contains(KEY_STATUS))
        {
            // An unrecognised status name would be stored only if a PlaylistStatus constant were
            // renamed; Enum.valueOf throws IllegalArgumentException for such a name.
            status = Enum.valueOf(PlaylistStatus.class, sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	} 

	/**
	 * Return the ACTION_PREFIX String
	 */ 
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	} 

	/**
	 * Set the current playlist.
	 */ 
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} 
	



	/**
	 * Attempt to save the specified playlist to the specified playlist file.
	 */ 
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING without
		// writing. Status is set before each broadcast so receivers that call getStatus see the
		// matching value.
		boolean error = false;
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			error = true;
		} else {
			boolean saved = false;
			// SAVING must be set before the loader is replaced, because onDestroy skips cancelling
			// the loader while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, playlistFilename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (saved) {
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
			} else {
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	} 

    /**
     * Set the playlist status to the specified PlaylistStatus, and persist it to shared
     * preferences.
     */
    private void setStatus(PlaylistStatus status)
	{
		// The field feeds broadcastError and onDestroy in this instance. The persisted copy is
		// what other components read through getStatus.
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	/**
	 * Broadcast an ACTION_PLAYLIST_SAVED intent.
	 */ 
	private void broadcastPlaylistSaved(String playlistFilename) {
		// Construct an Intent tying it to the ACTION 
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(intent);
	} 

	/**
	 *  Store an enum value in shared preferences. 
	 */ 
	private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the value is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
	} 


	/**
	 * Broadcast an ACTION_ERROR intent.
	 */ 
	private void broadcastError(String playlistFilename, String playlistId) {
		// Construct an Intent tying it to the ACTION 
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status set just before the call, so callers must set the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != playlistFilename) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	} 
	
    /**
	 * Return the latest playlist.
	 */ 
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} 
	
    /**
	 * Return true if the most recent status is EXPANDING
	 */ 
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (   (PlaylistStatus.EXPANDING == status)
				);
	} 

	/**
	 * Return true if the most recent status is LOADING or EXPANDING
	 */ 
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (   (PlaylistStatus.LOADING == status)
				|| (PlaylistStatus.EXPANDING == status)
                );
	} 

	/**
	 * Return true if the most recent status is SAVING or EXPANDING
	 */ 
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (   (PlaylistStatus.SAVING == status)
				|| (PlaylistStatus.EXPANDING == status)
				);
	} 

	/**
	 * Called when the service is first created.
	 */
	@Override
	public void onCreate() {
        super.onCreate();
        // This is created before any intent is handled. All broadcasts stay inside the app's
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed.  Cancel a load or expansion if necessary.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here, only a load. The loader is cancelled by
		// setting its state directly.
		if (   status != PlaylistStatus.SAVING
			&& playlistLoader != null) 
		{
			if (   playlistLoader.isRunning()
				|| playlistLoader.isPending()) 
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (   playlistExpander != null
			&& (   playlistExpander.isRunning()
				|| playlistExpander.isPending())) 
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. It will be called asynchronously 
	 * relative to the main thread.  It is important that this method leave 
	 * nothing unfinished! When it is done with the job, the IntentService 
	 * calls stopSelf() to stop the IntentService.
	 * 
	 * Depending on the action, this method will either load a playlist from a
	 * specified playlist file, expand a previously loaded playlist, or save a
	 * playlist to a specified playlist file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
        String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before anything else, so isLoadingOrExpanding reports true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The fallback of 86400000 ms is 24 × 60 × 60 × 1000, one day. buildLoadIntent always
            // supplies 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (   null == filename
				|| "".equals(filename)) 
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading and overrides whatever status loadPlaylist
                // set. The cancelled flag is never cleared, so every later load in this instance
                // is reported as cancelled.
                if (   cancelled
                    || (   null != playlistLoader
                        && playlistLoader.isCancelled())
					|| (   null != playlistExpander
						&& playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
				} else {
					if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistListIntent = new Intent();
                            // Construct an Intent with the ACTION
                            playlistListIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            playlistListIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is updated before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            playlistListIntent.putExtra(Radio192406_PlaylistManager.EXTRA_FILENAME, filename);
                            playlistListIntent.putExtra(Radio192406_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(playlistListIntent);
                        }
					} else {
                        // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE
                        // or NOT_FOUND.
                        Intent playlistListIntent = new Intent();
                        // Construct an Intent with the ACTION
                        playlistListIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        playlistListIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistListIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistListIntent.putExtra(Radio192406_PlaylistManager.EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(playlistListIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            // This local copy keeps the whole expansion on one playlist, even if
            // setCurrentPlaylist is called meanwhile.
            Playlist currentPlaylist = Radio192406_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
            	final String id = currentPlaylist.id;
                Resources resources = null;
				Playlist expandedPlaylist = null;

				// Expand the currentPlaylist using the remaining extras from the Intent
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)
						? false
						: intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false));

				if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
				} else if (null != currentPlaylist) {
					// Get the string array resources listed in the Intent.
					resources = getResources();
                    if (null != resources) {
                        playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                        if (playlistExpander != null) {
                            final String[] playlistFilenames = resources.getStringArray(filesResId);
                            final String[] playlistTitles = resources.getStringArray(titlesResId);
                            final String[] playlistDescription = resources.getStringArray(descriptionsResId);
                            final String[] playlistTypes = resources.getStringArray(trackTypesResId);
                            // Let the new expanded playlist inherit some info from the old pre-load version
                            playlistExpander.trackIndex = currentPlaylist.trackIndex;
                            playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                            playlistExpander.repeatMode = currentPlaylist.repeatMode;
                            playlistExpander.trackPosition = currentPlaylist.trackPosition;
                            expandedPlaylist = playlistExpander
                                    .addTracks(playlistFilenames, playlistTitles, playlistDescription, playlistTypes)
                                    .build();
                        }
                    }
				}
				// Expander cancellation is checked after build, and it wins even when a playlist
				// was produced.
				if ((null != playlistExpander) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
				} else {
                    if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
                        // Notify the playlist player that the current playlist is being switched
                        AudioService.onPlaylistExpanded(currentPlaylist);
						if (expandedPlaylist != null) {
                            Intent playlistListIntent = new Intent();
                            // Construct an Intent with the ACTION
                            playlistListIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            playlistListIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio192406_PlaylistManager.currentPlaylist = expandedPlaylist;
                            playlistListIntent.putExtra(Radio192406_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(playlistListIntent);
                        }
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast. A failed save changes the
							// stored status to ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist handles a null playlist or filename by reporting ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
            Playlist currentPlaylist = Radio192406_PlaylistManager.currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
		}
	}

    /**
     * Allows this service to be cancelled if it is loading or expanding by
     * setting cancelled to true and cancelling any running loader or expander.
     *
     * This method returns after the service is requested to be cancelled but before the
     * service has actually cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation takes effect
        // during a running load or expansion. The cancel intent is still queued by super, and
        // onHandleIntent ignores its action.
        if (   null != intent
            && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (null != playlistLoader)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistExpander)
            {
                playlistExpander.cancel();
            }
            // Stop this service
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
