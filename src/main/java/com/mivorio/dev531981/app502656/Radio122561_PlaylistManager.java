/*
 * Runs playlist work on the IntentService worker thread, which handles queued LOAD, EXPAND and
 * SAVE intents one at a time in onHandleIntent. CANCEL is caught earlier in onStartCommand on the
 * main thread, so it acts while a job is still running. Loading reads a file through a
 * Playlist.PlaylistLoader, expansion rebuilds the loaded playlist with tracks from resource string
 * arrays through a Playlist.PlaylistBuilder, and saving writes it back with a loader in save mode.
 * The current playlist is held in a static field. Each status change is committed to shared
 * preferences, and outcomes go out as local broadcasts.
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

public class Radio122561_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds only the PREF_STATUS entry, written by setStatus and read by the
	 * static status helpers.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev531981.app502656.Radio122561.PlaylistManager";
	private static final String PKG_PREFIX = "com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app502656.PlaylistManager.extra.";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.action.CANCEL";
	
	/**
	 * Every broadcast sent here adds this category, so a receiver's intent filter must list it for
	 * the broadcast to match.
	 */
	private static final String BCAST_CATEGORY = "android.intent.category.DEFAULT";

	private static final String BCAST_PLAYLIST_LOADED = PKG_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = PKG_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = PKG_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = PKG_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR = PKG_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Static, so the playlist stays reachable after the IntentService stops itself once its queue
	 * is empty. LOAD, EXPAND and setLoadedPlaylist write it; EXPAND, SAVE and getLoadedPlaylist
	 * read it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by CANCEL and never cleared in this instance, so any LOAD or EXPAND this instance
	 * handles later is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio122561_PlaylistManager() {
		super("Radio122561_PlaylistManager");
	}

	public static String getActionPrefix() { return PKG_PREFIX; }

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a file of any
	 * age. Without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context ctxt, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctxt,
				Radio122561_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the age check
	 * passes. Otherwise it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left at LOADING if the loader failed or was cancelled without throwing. The loader is kept
	 * in a field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		try
		{
			// Create the loader
			loader = new Playlist.PlaylistLoader();
			if (loader == null)
			{
				return null;
			}
			
			// Load the playlist
			long currentMillis = System.currentTimeMillis();
			// Runs on the worker thread; a cancel from the main thread sets the loader's state,
			// which the isCancelled check below then sees.
			loader.load(this, fileName);
			
			// Examine the loaded playlist
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				long age = currentMillis - loader.timestamp;
				// Example: maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms before
				// currentMillis give age 3,600,000, which is accepted as FRESH. A timestamp later
				// than currentMillis gives a negative age and counts as STALE. A maxAgeMillis of
				// zero or less skips the test.
				if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
				{
					// Create and return the playlist
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Pass the playlist to the AudioService
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					// Playlist has exceeded its allowed age
					setStatus(PlaylistStatus.STALE);
				}
			}
			
		} catch (FileNotFoundException e) {
			// File does not exist
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Error when loading file
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
    	return playlist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	/**
	 * Static so other components can check progress without a service instance. It returns UNKNOWN
	 * when the preferences or the key are absent.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxtWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxtWrapper.getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				String statusName = prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	private void saveStatusPref(String key, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus issued right after setStatus sees
				// the new value.
				prefsEdit.commit();
			}
		}
	}
	
    /**
     * Because the status is persisted, these report the last stored state even after the service
     * has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxtWrapper)
    {
    	PlaylistStatus status = readStatus(ctxtWrapper);
    	return ((status == PlaylistStatus.LOADING) ||
    			(status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctxtWrapper)
    {
    	PlaylistStatus status = readStatus(ctxtWrapper);
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxtWrapper)
    {
    	PlaylistStatus status = readStatus(ctxtWrapper);
    	return ((status == PlaylistStatus.SAVING) ||
    			(status == PlaylistStatus.EXPANDING));
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy()
	{
		// A loader is left alone while SAVING, so destroying the service does not cancel a save in
		// progress. Loads and expansions still running are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				// Cancel loader but not when saving
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isPending() || expander.isRunning())))
		{
			// Cancel expander
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
            String action = intent.getAction();
            
        	if (ACTION_LOAD.equals(action))
        	{
        		// Status is persisted before any work, so isLoadingOrExpanding reports true for
        		// the whole load.
        		setStatus(PlaylistStatus.LOADING);
        		
        		// Get the action's parameters
        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// When the extra is absent the limit is 86,400,000 ms (one day). Zero or a
        		// negative value disables the age limit.
        		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        				86400000L);

        		if ((fileName != null) && !"".equals(fileName))
        		{
            		// Load the playlist
            		Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            		
            		// Cancellation is checked after loading and wins over a playlist that did
            		// load, because CANCEL can arrive from the main thread at any point during the
            		// load.
            		if (cancelled ||
            				((loader != null) && loader.isCancelled()) ||
            				((expander != null) && expander.isCancelled()))
            		{
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(fileName, null);
            		}
            		else if (playlist != null)
            		{
                		if (playlist != null)
                		{
                			// Broadcast the loaded playlist
                			Intent loadedIntent = new Intent();
                			loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
                			loadedIntent.addCategory(BCAST_CATEGORY);
                			// Assigned before sendBroadcast so that a receiver calling
                			// getLoadedPlaylist gets this playlist.
                			loadedPlaylist = playlist;
                			loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			broadcastManager.sendBroadcast(loadedIntent);
                		}
            		}
            		else
            		{
            			// Broadcast that the playlist has not been loaded
            			Intent notLoadedIntent = new Intent();
            			notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
            			notLoadedIntent.addCategory(BCAST_CATEGORY);
            			// Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
            			// ERROR_LOADING, or LOADING when the loader failed without an exception.
            			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            			notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            			broadcastManager.sendBroadcast(notLoadedIntent);
            		}
        		}
        		else
        		{
        			// Broadcast that the playlist has not been loaded
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileName, null);
        		}
        	}
        	else if (ACTION_EXPAND.equals(action))
        	{
        		setStatus(PlaylistStatus.EXPANDING);

        		Playlist updatedPlaylist = null;
        		// Read once into a local, so the rest of this expansion works on a single playlist
        		// even if the static field is replaced meanwhile.
        		Playlist playlist = loadedPlaylist;
        		if (playlist != null)
        		{
	        		String playlistId = playlist.id;
	        		
	        		// Get the action's parameters
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null file name passes this test; savePlaylist then rejects it and reports
	        		// ERROR_SAVING.
	        		boolean saveAfterExpanding = (!"".equals(fileName) &&
	        				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        		
	    			// Load and parse resource arrays for files, titles and descriptions
					boolean cancelledExpanding = cancelled;
					// A CANCEL handled before this point stops the expansion before any resources
					// are read.
					if (cancelledExpanding)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
	        			// Get resources to get playlist items from
	        			Resources res = getResources();
	        			if (res != null)
	        			{
							// Create the playlist expander
							expander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.folder);
							if (expander != null)
							{
								// Get playlist items
					            String[] files = res.getStringArray(filesResId);
					            String[] titles = res.getStringArray(titlesResId);
					            String[] descriptions = res.getStringArray(descriptionsResId);
					            String[] trackTypes = res.getStringArray(trackTypesResId);
					            
					            // Set other items fetched from the already loaded playlist
					            expander.description = playlist.description;
					            expander.artwork = playlist.artwork;
					            expander.author = playlist.author;
					            expander.genre = playlist.genre;
					            
					            // Create the playlist
				    			updatedPlaylist =
				    					expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
	        			}
					}
					
					// If the expander has been cancelled then broadcast the error and return
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (updatedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify AudioService that the playlist has been expanded
						AudioService.onPlaylistExpanded(playlist);
						
						if (updatedPlaylist != null)
						{
							// Broadcast the updated playlist
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(BCAST_CATEGORY);
							// Replaced before the broadcast, so receivers reading
							// getLoadedPlaylist see the expanded playlist.
							loadedPlaylist = updatedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
		            		broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// The save runs on the same worker thread after the broadcast. Status
						// therefore moves from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							// Save the updated playlist
							savePlaylist(updatedPlaylist, fileName);
						}
					}
					else
					{
						// Broadcast that the playlist has not been expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
					}
        		}
        		else
        		{
        			// Playlist not loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
        		}
        	}
        	else if (ACTION_SAVE.equals(action))
        	{
        		setStatus(PlaylistStatus.SAVING);
        		
        		// Get the action's parameters
        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves whatever the static playlist currently holds. A null playlist or a null or
        		// empty name ends in ERROR_SAVING and an error broadcast.
        		savePlaylist(loadedPlaylist, fileName);
        	}
        	else if (ACTION_CANCEL.equals(action))
        	{
        		// Do nothing, this is handled in onStartCommand
        	}
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as an intent is delivered, before super
		// queues it. A CANCEL can therefore stop a LOAD or EXPAND already running on the worker
		// thread.
		boolean cancelAction = (intent != null) &&
			ACTION_CANCEL.equals(intent.getAction());
		if (cancelAction)
		{
			// Cancel the task, don't wait to be called from onHandleIntent
			cancelled = true;
			
			if (loader != null)
			{
				// Cancel loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				// Cancel expander
				expander.cancel();
			}

			// Stop the service - function will return to end of onStartCommand
			stopSelf();
		}
		
		// The CANCEL intent is still queued by super; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Succeeds only with a non-null playlist, a non-null non-empty file name, and a save that does
	 * not throw IOException. Every other case sets ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean success = false;
		if (playlist != null)
		{
    		if (fileName != null)
    		{
    			if (!"".equals(fileName))
    			{
    				setStatus(PlaylistStatus.SAVING);
    				
            		// Create the loader in saving mode
            		loader = new Playlist.PlaylistLoader(playlist);
            		if (loader == null)
            		{
            			return;
            		}

            		// Save the playlist
            		try {
    					loader.save(this, fileName);
    					success = true;
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
		}
		if (success)
		{
			// Broadcast that the playlist has been saved
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		else
		{
			// Broadcast that the playlist has not been saved
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The volatile field serves checks inside this instance, and the preference serves the
		// static readers.
		status = newStatus;
		saveStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_SAVED);
        intent.addCategory(BCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		// Broadcast the current error status
		Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(BCAST_CATEGORY);
        // The status is always attached; the file name and playlist id are added only when they
        // are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

}
