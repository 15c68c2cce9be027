/*
 * An IntentService that loads, expands and saves a single in-memory playlist, handling one request
 * at a time on its worker thread and reporting each outcome through local broadcasts. Requests
 * arrive as intents built from the ACTION_ and EXTRA_ constants, and onHandleIntent sends them to
 * loadPlaylist, expandPlaylist or savePlaylist. Those methods drive a Playlist.PlaylistLoader or
 * Playlist.PlaylistBuilder kept in volatile fields, so onStartCommand and onDestroy on the main
 * thread can cancel them. Each status change goes through setStatus, which also persists it so the
 * static readStatus helpers can query progress from elsewhere. The playlist lives in the static
 * currentPlaylist, so an expand or save depends on an earlier load or on setCurrentPlaylist.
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

public class Radio192414_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names share this prefix, while extras use EXTRA_PREFIX, which is a
	 * different string.
	 */
	private static final String ACTION_PREFIX = 
		"com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
 	
	public static final String EXTRA_PREFIX =
		"com.mivorio.dev531981.app502656.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	
	/**
	 * Set in onCreate, which runs before any onHandleIntent call, so it is ready before the first
	 * broadcast; it delivers only within this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit; an ACTION_LOAD intent
	 * without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio192414_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;	
	}
	
 	public static final String BROADCAST_ACTION_PREFIX =
		ACTION_PREFIX + "broadcast.";
	
	// The Playlist Manager broadcasts the following
	// actions
 	
	// when a playlist is loaded
 	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	// when a playlist isn't loaded
 	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	// when a playlist is expanded
 	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	// when a playlist is saved
 	public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	// when there's some error relating to a playlist
 	public static final String BROADCAST_ACTION_ERROR =
		BROADCAST_ACTION_PREFIX + "ERROR";
 
	/**
	 * Name of the shared preferences file where setStatus stores the status as the enum's name
	 * under PREF_STATUS.
	 */
	private static final String PREF_PREFIX =
		"com.mivorio.dev531981.app502656.Radio192414.PlaylistManager";
	private static final String PREF_STATUS =
		"STATUS";
	
	// the playlist currently loaded into memory. At most
	// one playlist is loaded into memory.
	private static Playlist currentPlaylist;
	
	// the current status of the playlist manager
	private volatile PlaylistStatus status = 
		PlaylistStatus.UNKNOWN;
	
	// The state of any ongoing activity relating to
	// a playlist
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because these fields are written on the worker thread and read or cancelled on the
	 * main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent in onStartCommand and checked between the steps of onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	public Radio192414_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio192414_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = 
			LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels the loader only when not saving, because savePlaylist reuses the loader field to
	 * write the file.
	 */
	@Override
	public void onDestroy() {
		
		// never cancel the loading of a playlist while
		// its being saved
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				// Marks the loader cancelled by setting its state directly.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && 
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// The platform can deliver a null intent, for example on a restart, and then there is
		// nothing to do.
		if (intent == null)
			return;
		
		Playlist playlist;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			
			// Defaults to 86400000 ms, which is one day, when the caller omits the extra.
			long maxAgeMillisecs = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);

			// A null or empty filename yields ERROR_LOADING; with a null filename, broadcastError
			// leaves the filename extra out.
			if ((filename != null) && (filename.equals("") == false)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Checked after loading so that a cancel of the service, the loader or the expander
			// suppresses the loaded broadcast, and the playlist never becomes current.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The not-loaded broadcast carries the status loadPlaylist set, such as STALE or
			// NOT_FOUND.
			if (playlist != null)
				broadcastPlaylistLoaded(filename, playlist);
			else
				broadcastPlaylistNotLoaded(filename);
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot
			// change the playlist mid-expand.
			Playlist loadedPlaylist = currentPlaylist;
			
			if (loadedPlaylist == null) {
				// an error occurred
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = loadedPlaylist.id;
			// Each id defaults to 0, so callers must supply all four array resources for
			// getStringArray to succeed.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// True only when the flag is set and the filename is not "". A null filename passes
			// this test, but savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				playlist = null;
				return;
			} else {
				playlist = expandPlaylist(loadedPlaylist, filesResId, titlesResId, 
					descriptionsResId, trackTypesResId);
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				// AudioService receives the playlist as loaded, while broadcastPlaylistExpanded
				// makes the expanded playlist current.
				setStatus(PlaylistStatus.EXPANDED);
  
				// notify the audio service with the playlist as it was loaded
				AudioService.onPlaylistExpanded(loadedPlaylist);
				
				broadcastPlaylistExpanded(playlist);
				
				if (saveAfterExpanding) {
					// Runs after the broadcast, so receivers see EXPANDED before SAVING and SAVED
					// or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				// an error occurred
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);

			// At the moment, a playlist can be saved only if it is loaded			
			playlist = currentPlaylist;

			// A null playlist or filename ends in ERROR_SAVING and an error broadcast.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// This action is handled by onStartCommand.
		}
		
		return;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a request still
	 * running in onHandleIntent. The cancel intent is still queued by super, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// loads a playlist from file
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Stored in the field before loading so that a cancel arriving during load can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the time the load started. Example: timestamp 1,000,000 and
				// start 87,500,000 give 86,500,000 ms, which is above the one-day default, so the
				// playlist is STALE.
				long startMillisecs = System.currentTimeMillis(); 
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				// a playlist older than maxAgeMillisecs is stale
				long durationMillisecs =
					startMillisecs - loader.timestamp;
				// A maxAge of 0 or less skips the check. Otherwise a negative age, from a
				// timestamp in the future, is also stale.
				if (maxAgeMillisecs > 0) {
					if ((durationMillisecs < 0) ||
					    (durationMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				result = loader.readPlaylist(this);
				// The result becomes current only later, in broadcastPlaylistLoaded, after the
				// cancel check in onHandleIntent.
				setStatus(PlaylistStatus.FRESH);
			    
				AudioService.onPlaylistLoaded(result);
				
			} catch (FileNotFoundException fnf) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException; a missing file gives NOT_FOUND rather than
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	// expands a playlist previously loaded
	// into memory
	private Playlist expandPlaylist(Playlist playlist,
			int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Playlist result = null;
		
		if (playlist == null) return null;
		
		Resources r = getResources();
		if (r == null) return null;

		// The builder keeps the source playlist's id and folder, so the expanded playlist carries
		// the same id that the broadcasts report.
		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
		if (expander != null) {
			
			// All four arrays come from resources; any invalid id throws here.
			String[] files = r.getStringArray(filesResId);
			String[] titles = r.getStringArray(titlesResId);
			String[] descriptions = r.getStringArray(descriptionsResId);
			String[] trackTypes = r.getStringArray(trackTypesResId);
			
			// Copies the metadata so the expanded playlist keeps these fields from the loaded one.
			expander.xTag = playlist.xTag;
			expander.pageUrl = playlist.pageUrl;
			expander.iconUrl = playlist.iconUrl;
			expander.audioApiProperties = playlist.audioApiProperties;
 
			// Returns the built playlist; the caller checks expander.isCancelled afterwards.
			result = expander.addTracks(files, titles, descriptions, 
				trackTypes).build();
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy skips cancelling
			// it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED and its broadcast follow only when save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioexception) {
					ioexception.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		} else {
			error = true;			
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	private void setStatus(PlaylistStatus statusValue) {
		// Both the field and the preferences change, so in-process checks and readStatus agree.
		status = statusValue;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A side effect: a playlist becomes current only when its loaded broadcast is sent.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell why loading produced nothing.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always includes the status; the filename and playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Static, so any component with a context can read the last persisted status; it returns
	 * UNKNOWN when none was stored. valueOf expects a name written by saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_PREFIX, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, which is acceptable because setStatus runs on the
				// worker thread or during cancel handling.
				ed.commit();
			}
		}		
	}
	
	/**
	 * The field is static, so its value outlives a single service instance within the process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This and the next two helpers use the persisted status, not the live field, so they work
	 * while the service is not running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}
}
