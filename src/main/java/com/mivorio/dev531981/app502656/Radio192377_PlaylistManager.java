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

public class Radio192377_PlaylistManager extends IntentService {
    /** The list of all broadcast actions for this service in a single place */
    public static class BroadcastActions {
    	public static final String BROADCAST_TYPE_PREFIX = ACTION_PREFIX + "broadcast.";
    	/** Broadcast that the requested playlist was successfully loaded. Use
         * {@link extra#FILENAME} to determine which playlist was loaded.
         */
        public static final String LOADED = BROADCAST_TYPE_PREFIX + "PLAYLIST_LOADED";
        /** Broadcast that the requested playlist was successfully saved. Use {@link extra#FILENAME}
         * to determine which playlist was saved.
         */
        public static final String SAVED = BROADCAST_TYPE_PREFIX + "PLAYLIST_SAVED";
        /** Broadcast that an error has occurred. {@link extra#STATUS} will indicate
         * the specific error. One of the "extra" identifiers specifying the playlist in question
         * (e.g. {@link extra#FILENAME} or {@link extra#PLAYLIST_ID}
         * depending on the type of error) may be present.
         */
        public static final String ERROR = BROADCAST_TYPE_PREFIX + "ERROR";
        /** Broadcast that the requested playlist was <b>not</b> successfully loaded. {@link extra#STATUS}
         * will indicate the specific reason. {@link extra#FILENAME} will indicate
         * which playlist failed to load.
         */
        public static final String NOT_LOADED = BROADCAST_TYPE_PREFIX + "PLAYLIST_NOT_LOADED";
        /** Broadcast that the requested playlist was successfully expanded. Use
        	* {@link extra#PLAYLIST_ID} to determine which playlist was expanded.
         */
        public static final String EXPANDED = BROADCAST_TYPE_PREFIX + "PLAYLIST_EXPANDED";
    }
    /** Actions supported by this service in a single place */
    public static class ActionListeners {
        /** Action to load a file at {@link extra#FILENAME} */
        public static final String LOAD = ACTION_PREFIX + "action.LOAD";
        /** Action to expand the current playlist. Requires a current playlist. */
        public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
        /** Action to save the current playlist to the file at {@link extra#FILENAME}. */
        public static final String SAVE = ACTION_PREFIX + "action.SAVE";
        /** Any in-progress loading or expanding will be cancelled */
        public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    }

    /** The list of all parameters associated with {@link android.content.Intent}s to this service in a single place */
    public static class extra {
        /** {@link android.content.Intent} parameter used by {@link ActionListeners#LOAD},
         * {@link ActionListeners#EXPAND} and {@link ActionListeners#SAVE}. Packaged as a {@link String}.
         * Indicates the name of the file from which the playlist should be loaded (for
         *  {@link ActionListeners#LOAD}) or the name of the file to which the playlist should
         *  be saved (for {@link ActionListeners#EXPAND} and {@link ActionListeners#SAVE}).
    	 */
        public static final String FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
        /** {@link android.content.Intent} parameter, optional for {@link ActionListeners#LOAD};
         * ignored by all others. Packaged as a {@link Long}.
         * Indicates the maximum age (in milliseconds) of the playlist
    	 */
        public static final String MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";

        /** {@link android.content.Intent} parameter. Packaged as a {@link String} holding
        	* the name of the current PlaylistStatus.
        	*/
        public static final String STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    }

    private static final String PREFERENCES_NAME = "com.mivorio.dev531981.app502656.Radio192377.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.";

    /**
     * The current playlist. It can be the playlist that was loaded from the saved playlist file,
     * a playlist set through {@link #setCurrentPlaylist(Playlist)}, or the new expanded playlist.
     */
    private static Playlist currentPlaylist = null;
    
    // State
    private LocalBroadcastManager broadcastManager = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    private volatile boolean cancelled = false;
    // STATUS
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    //--------------------------- Service Utility Methods ----------------------------------
    
	/** 
	 * Reads the status last stored in the preferences, so that it is available
	 * even before the service starts.
	 * 
	 * @return the current status of the Playlist Manager
	 */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// UNKNOWN is returned when no status has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(
    			PREFERENCES_NAME, Context.MODE_PRIVATE); 
    	if (settings != null) {
    		String statusName = null;
    		// A stored name that matches no PlaylistStatus constant makes valueOf throw
    		// IllegalArgumentException.
    		if (settings.contains(PREF_STATUS)) statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	    	if (statusName != null) {
	    		status =  PlaylistStatus.valueOf(statusName);
	    	}
    	}
    	return status;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent;
    	intent   = new Intent(ActionListeners.LOAD, null, context, Radio192377_PlaylistManager.class);
    	intent.putExtra(extra.FILENAME, filename);
    	// A max age of 0 turns off the age check, so this intent loads the file however old it is.
    	intent.putExtra(extra.MAX_AGE_MILLISECS, ((long)0));
    	return intent;
    }

    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as saving because an expand can end with a save.
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Will be true only when it is expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * This method provides access to the current playlist.
     * 
     * It will be null if no playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * @param currentplaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentplaylist) {
		currentPlaylist = currentplaylist;
	}
    
    public static String getActionPrefix() { return ACTION_PREFIX; }
  	
	private void writeStatus(String preferenceName, PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); 
    	if (settings != null) {
    	    SharedPreferences.Editor settingsEditor = settings.edit(); 
    	    if (settingsEditor != null) {
    	    	settingsEditor.putString(preferenceName, status.name());
    	        // Commit writes synchronously, so readStatus sees the new status once setStatus
    	        // returns.
    	        settingsEditor.commit();
    	    }
    	}
	}
	
	/**
	 * This keeps the in-memory status and the stored copy in step. Broadcasts read the in-memory
	 * field, so setStatus must come before broadcastError.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BroadcastActions.SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error with the current status.
	 * 
	 * @param filename added to the broadcast if not null
	 * @param playlistId added to the broadcast if not null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent(); 
		intent.setAction(BroadcastActions.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extra.STATUS, status.name());
		if (filename != null) intent.putExtra(extra.FILENAME, filename);
		if (playlistId != null) intent.putExtra(extra.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * 
	 * @param filename
	 * @param maxAgeMilliSecs Maximum allowed age in milliseconds. If this is 0, age is not checked.
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// Now is taken before load, so the time spent loading is not counted as file age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed loader returns null without changing the status.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Nothing to load.
				} else {
					// Example: with maxAge 86,400,000 (one day) and a file timestamp 90,000,000 ms
					// before now, fileAge exceeds maxAge and the status becomes STALE.
					long fileAge = now - playlistFile.timestamp;
					// A timestamp in the future gives a negative age, which also counts as STALE.
					// A maxAge of 0 or less skips the check.
					if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about a load that passed the age check.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to get
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A missing playlist or a null or empty filename gives ERROR_SAVING without touching
		// storage.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
		    // This replaces playlistFile, so a CANCEL during a save targets the saver. onDestroy
		    // leaves it alone while the status is SAVING.
		    playlistFile = new Playlist.PlaylistLoader(playlistToSave);
    		if (playlistFile != null) {
		    	try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
    		}
		}
	}

	// ---------------------------- Service & Intent Processing Methods -----------------------------
	
	public Radio192377_PlaylistManager() {
	        // This name is used for the worker thread.
	        super("Radio192377_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
    	super.onCreate();
    	// This is set in onCreate, before any intent is handled, so every broadcast call has a
    	// manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
        // Stop any load still in progress.
    	if (status != PlaylistStatus.SAVING
        		&& playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
        	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if (playlistExpander != null 
    			&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ActionListeners.LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	// 1000*60*60*24 = 86,400,000 fits in an int. It applies only to intents without
            	// the extra, since createLoadIntent always sets 0.
            	Long ONE_DAY_MILLIS = Long.valueOf(1000 * 60 * 60 * 24); // Should only be needed as fallback.
        		Playlist playlist = null;
                String filename = intent.getStringExtra(extra.FILENAME);
                long maxAge = intent.getLongExtra(extra.MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
                // An empty filename is reported as ERROR with ERROR_LOADING, not as NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	playlist = loadPlaylist(filename, maxAge);
                	// Cancellation is checked before the result, so a cancelled load broadcasts
                	// ERROR with CANCELLED_LOADING even if a playlist came back.
                	if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                			|| (playlistExpander != null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (playlist == null) {
                        // The status extra tells receivers why the load failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader failed quietly.
                        Intent broadcastIntent = new Intent(); 
                        broadcastIntent.setAction(BroadcastActions.NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(extra.STATUS, status.name());
                        broadcastIntent.putExtra(extra.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                	} else {
                		if (playlist != null) {
                            Intent broadcastIntent = new Intent(); 
                            broadcastIntent.setAction(BroadcastActions.LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers can
                            // read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(extra.FILENAME, filename);
                            broadcastIntent.putExtra(extra.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                		}
                	}
                }
            }
            else if (ActionListeners.EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlistToExpand = getCurrentPlaylist();
            	if (playlistToExpand != null) {
	            	String expandedPlaylistId = playlistToExpand.id;
	                // A missing resource id extra defaults to 0, which getStringArray rejects with
	                // Resources.NotFoundException.
	                int filesResId = intent.getIntExtra(extra.FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(extra.TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(extra.FILENAME);
	                Playlist expandedPlaylist = null;
	                // The playlist is saved only when SAVE_AFTER_EXPANDING is true and the
	                // filename is not empty. A null filename gets through here but savePlaylist
	                // rejects it with ERROR_SAVING.
	                boolean save = (! "".equals(filename) ) && intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);
	                // If a CANCEL arrived earlier, building is skipped entirely.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistToExpand.id);
	                	return;
	                } else {
	                	Resources res = getResources();
	                	if (res != null) {
	                		// Whereas a Playlist can't be directly "expanded," a PlaylistBuilder can.
	                		playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);
	                		if (playlistExpander != null) {
			            		final String[] files = res.getStringArray(filesResId);
			            		final String[] titles = res.getStringArray(titlesResId);
			            		final String[] descriptions = res.getStringArray(descriptionsResId);
			            		final String[] trackTypes = res.getStringArray(trackTypesResId);
			            		// Give this PlaylistBuilder the expanded data.
			            		playlistExpander.author = playlistToExpand.author;
			            		playlistExpander.created = playlistToExpand.created;
			            		playlistExpander.description = playlistToExpand.description;
			            		playlistExpander.modified = playlistToExpand.modified;
			            		expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
	                		}
	                	}
	                }
                	// A cancel on the builder wins over any playlist it managed to build.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, expandedPlaylistId);
                	} else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(playlistToExpand);
                		Intent broadcastIntent = new Intent(); 
                    	if (expandedPlaylist != null) {
		                    broadcastIntent.setAction(BroadcastActions.EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // The expanded playlist becomes current before the broadcast and
		                    // before the optional save.
		                    setCurrentPlaylist(expandedPlaylist);
		                    broadcastIntent.putExtra(extra.PLAYLIST_ID, expandedPlaylist.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
                    	}
		                // The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
		                // then SAVING, then SAVED or ERROR_SAVING, each with its own broadcast.
		                if (save) {
	            			savePlaylist(expandedPlaylist, filename);
	            		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, expandedPlaylistId);
                	}
                } else { // playlistToExpand is null
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null); // We have no specific identifier
                }
            }
            else if (ActionListeners.SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extra.FILENAME);
            	savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ActionListeners.CANCEL.equals(action)) {
            	// already handled in onStartCommand
            }
       } 
    }
    
    /**
     * Intercept "cancel" action in this method.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, as soon as it is delivered, because onHandleIntent handles
        // intents one at a time and would reach it only after the running load or expand had
        // finished.
        if (intent != null && ActionListeners.CANCEL.equals(intent.getAction())) {
            // Cancel right away instead of waiting for the worker thread to reach this intent.
            cancelled = true;
            if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) playlistExpander.cancel();
        	stopSelf();
        }
        // The CANCEL intent is still queued by super, and onHandleIntent ignores it when it gets
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
        
}
