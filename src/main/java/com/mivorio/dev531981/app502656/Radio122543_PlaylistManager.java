/*
 * An IntentService that loads, expands and saves playlists one Intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent picks the work by
 * action: it calls loadPlaylist, runs the expand branch inline, or calls savePlaylist. Every step
 * records a PlaylistStatus through setStatus, which keeps it in a field and also commits it to a
 * private preference file, so other components can poll progress via readStatus and the is...
 * helpers. The last loaded or expanded playlist lives in a static field, and expansion starts from
 * it, so a load or setCurrentPlaylist must come first. Cancel requests are caught in
 * onStartCommand, which sets flags that the worker checks after each step.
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

public class Radio122543_PlaylistManager extends IntentService {
    private static final String PACKAGE_INTENT_PREFIX = "com.mivorio.dev531981.app502656.";

    private static final String ACTION_SAVE =
            PACKAGE_INTENT_PREFIX + "Radio122543.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            PACKAGE_INTENT_PREFIX + "Radio122543.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            PACKAGE_INTENT_PREFIX + "Radio122543.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
            PACKAGE_INTENT_PREFIX + "Radio122543.PlaylistManager.action.CANCEL";

    /** Prefix of the service's action and broadcast names. */
	static final String            PACKAGE_PREFIX            = PACKAGE_INTENT_PREFIX + "Radio122543.PlaylistManager.";

    /** Name of the service's preference file. */
    private static final String PREFS_NAME = PACKAGE_INTENT_PREFIX + "Radio122543.PlaylistManager";

    /** Use as name of file to load or save or just to connote the playlist. */
	public static final String FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	
    /** In milliseconds. */
    public static final String MAX_AGE = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
    /**
     * Resource ids of string arrays whose entries are appended during expansion; each reads as 0
     * when its extra is absent.
     */
    private static final String FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
	/** Whether the expanded playlist is to be saved to the file given by FILENAME. */
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Id of the loaded or expanded playlist. */
	public static final String PLAYLIST = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Broadcast extra carrying PlaylistStatus.name(), so receivers can tell why a load or other
	 * step failed.
	 */
	private static final String STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
	private static final String STATUS_KEY = "STATUS"; // name of key to access the status in status preferences
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader  loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request; nothing shown clears it, so it holds for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/** This is updated during the processing of Intents and is also
	    written to the service's preference file. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives the service instance, which the IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public Radio122543_PlaylistManager() {
		super("Radio122543_PlaylistManager");      
    }

	static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio122543_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist (it needs maxAge > 0), so any
        // saved playlist is accepted.
        intent.putExtra(MAX_AGE, (long) 0);
        
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader ends
     * cancelled or failed; on those last two it leaves the status at LOADING for onHandleIntent to
     * resolve.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
		
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (loader != null) {
			PlaylistStatus exitStatus;
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long currentTime = System.currentTimeMillis();
				
				loader.load(this, fileName);					
				
				boolean cancelledOrError = loader.isCancelled() || loader.hasFailed();
				
				if (!cancelledOrError) {
					// Check age of the saved playlist if a max age is specified.
					long age = currentTime - loader.timestamp;
					
					// With the default maxAge of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// age > maxAge gives STALE; a timestamp in the future (age < 0) is also
					// treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
						
					playlist = loader.readPlaylist(this);				
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent stores the playlist in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} 
			catch (FileNotFoundException e) {
				exitStatus = PlaylistStatus.NOT_FOUND;
				setStatus(exitStatus);
			} 
			catch (IOException e) {
				e.printStackTrace();
				exitStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(exitStatus);
			}
		}
		
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlist = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// Stored values come only from writeStatus via name(), so valueOf gets a valid
			// constant name.
			playlist = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING; a successful
	 * save returns early, so the error path runs only on bad input or IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// SAVING is set first so onDestroy leaves the save's loader alone.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Both copies are updated together: the field feeds broadcasts, the preference file feeds
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// A loader that is saving is never cancelled here, so an in-progress write is allowed to
    	// finish.
    	if (status != PlaylistStatus.SAVING && loader != null 
    			&& (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // update state
   		}
    	if (expander != null
    			&& (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME);
				// When the extra is absent the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000
				// ms.
				final long maxAge = intent.getLongExtra(MAX_AGE,  24 * 60 * 60 * 1000);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load returns; it can come from the flag,
					// from the loader's state, or from an expander still marked cancelled.
					if (cancelled 
							|| loader != null && loader.isCancelled() 
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent evint = new Intent();
								evint.setAction(PACKAGE_PREFIX + "broadcast." + "PLAYLIST_LOADED");
								evint.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;

								evint.putExtra(FILENAME, fileName);
								evint.putExtra(PLAYLIST, playlist.id);
								
								broadcaster.sendBroadcast(evint);
							}
						}
						else {
							Intent evint = new Intent();
							evint.setAction(PACKAGE_PREFIX + "broadcast." +  "PLAYLIST_NOT_LOADED");
							evint.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when the loader failed without throwing.
							evint.putExtra(STATUS, status.name());
							evint.putExtra(FILENAME, fileName);

							broadcaster.sendBroadcast(evint);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Works on a local copy of the shared static field.
				Playlist pl = currentPlaylist;
				String playlistId = null;

				if (pl != null){
					playlistId = pl.id;
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(FILENAME);
					// A null file name with the flag set still gives true, because "".equals(null)
					// is false; savePlaylist then reports ERROR_SAVING.
					boolean saveIt = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else { 
						if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistBuilder(pl.id, pl.folder);
								if (expander != null) {
						      		// An id of 0, the value when an extra is missing, makes
						      		// getStringArray throw Resources.NotFoundException, which is
						      		// not caught here.
						      		String[] expandedFiles = res.getStringArray(filesResId);
						      		String[] expandedTitles = res.getStringArray(titlesResId);
						      		String[] expandedDescriptions = res.getStringArray(descriptionsResId);
						      		String[] expandedTrackTypes = res.getStringArray(trackTypesResId);

									// The builder starts from the current playlist's tracks, so
									// addTracks appends the resource tracks after them.
									expander.files = pl.files;
									expander.titles = pl.titles;
									expander.descriptions = pl.descriptions;
									expander.trackTypes = pl.trackTypes;
									
									playlist = expander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
								}
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(pl);
							
							if (playlist != null) {
								Intent evint = new Intent();
								evint.setAction(PACKAGE_PREFIX + "broadcast." + "PLAYLIST_EXPANDED");
								evint.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								evint.putExtra(PLAYLIST, playlist.id);
								
								broadcaster.sendBroadcast(evint);
							}
							
							// Saving happens after the expansion broadcast; savePlaylist then
							// sends its own SAVED or ERROR broadcast.
							if (saveIt) {
								savePlaylist(playlist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

    /**
     * This runs on the main thread while the worker may be busy, so a cancel takes effect
     * mid-task. The intent is still passed to super, which queues it, and that is why
     * onHandleIntent has an empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // update state
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
    			// Asks the system to stop the service; onDestroy then repeats the cancel checks.
    			this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus that runs after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE_PREFIX + "broadcast." + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE_PREFIX + "broadcast." + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Every error broadcast carries the current status, which is its only indication of what
		// went wrong.
		intent.putExtra(STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(FILENAME, fileName);
		}
		
		if (playlistId != null) {
			intent.putExtra(PLAYLIST, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the preference file rather than the field, so callers need no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
