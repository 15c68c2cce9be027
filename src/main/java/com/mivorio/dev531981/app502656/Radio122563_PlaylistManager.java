/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving a playlist to a file. Each outcome
 * is reported as a local broadcast, and the current status is also written to shared preferences
 * so that the static query helpers work without a service instance. The static currentPlaylist is
 * set by a successful load or expand, and expand and save read it. A cancel request is handled
 * early in onStartCommand, which flags the running loader or builder while onHandleIntent is busy
 * with an earlier intent.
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

public class Radio122563_PlaylistManager extends IntentService {

	/**
	 * Base for the action names, the broadcast names and, without its trailing dot, the
	 * preferences file name.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531981.app502656.Radio122563.PlaylistManager.";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// extras use a prefix without the "Radio122563." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app502656.PlaylistManager.extra.";
	/**
	 * The four resource-id extras name string arrays read during ACTION_EXPAND, and each defaults
	 * to 0 when absent.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Drops the trailing dot, so the preferences file is named
	 * "com.mivorio.dev531981.app502656.Radio122563.PlaylistManager".
	 */
	private static final String PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Key under which setStatus stores the enum name that readStatus parses back.
	 */
	private static final String PREFERENCES_STATUS = "STATUS";

	/**
	 * Static, so a playlist set by one service instance is still readable through
	 * getCurrentPlaylist after that instance is destroyed.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so any component with a context
	 * can ask.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper){
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well, so this is true during both load and expand work.
	 */
	static boolean isLoading(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 accepts a playlist of any age, unlike the one-day default that
	 * onHandleIntent uses when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent result = new Intent(ACTION_LOAD, null, context, Radio122563_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, and parses the stored value with
	 * valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (preferences != null){
			if (preferences.contains(PREFERENCES_STATUS)){
				result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * EXPANDING also counts as saving, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper){
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	private volatile Playlist.PlaylistBuilder expander;

	private volatile Playlist.PlaylistLoader loader;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio122563_PlaylistManager(){
		super("Radio122563_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, fails, the file is missing, an I/O error occurs or
	 * the playlist is too old, and the status records which of these happened. With a maximum age
	 * of 86,400,000 and a timestamp two days old, playlistTime is 172,800,000, so the status
	 * becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null){
			try{
				long tNow = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()){
					// The age is measured from the time before load started, and a timestamp later
					// than tNow gives a negative age, which is rejected whenever a positive
					// maximum is set.
					long playlistTime = tNow - this.loader.timestamp;
					// a maximum age of zero or less accepts a playlist of any age
					if (maxAgeMilliseconds <= 0
							|| playlistTime >= 0 && playlistTime <= maxAgeMilliseconds){
						result = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it replaces this.loader with a saving loader, which onDestroy leaves
	 * alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null){
				return;
			}
			try{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename){
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(result);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status){
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null){
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory copy, used by the broadcasts and onDestroy, in step with the persisted
	 * copy used by the static queries.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus(PREFERENCES_STATUS, status);
	}

	/**
	 * EXTRA_STATUS is taken from the current status, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null){
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(result);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// A loader that is saving is not cancelled here, so a write in progress is not interrupted
		// by the service being destroyed.
		if (this.status != PlaylistStatus.SAVING && this.loader != null){
			if (this.loader.isPending() || this.loader.isRunning()){
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null){
			if (this.expander.isPending() || this.expander.isRunning()){
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if (intent == null){
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)){
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 1000 * 60 * 60 * 24 equals 86,400,000 ms, or one day.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
			if (filename == null || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// The cancel check comes after loading and overrides whatever status loadPlaylist set
			// with CANCELLED_LOADING.
			if (this.cancelled || this.loader != null && this.loader.isCancelled()
					|| this.expander != null && this.expander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else{
				// The status tells receivers why nothing was loaded, for example STALE or
				// NOT_FOUND. It stays LOADING if the loader reported failure without throwing.
				if (playlist == null){
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_STATUS, this.status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(result);
				} else{
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so that receivers can fetch the playlist with
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					result.putExtra(EXTRA_FILENAME, filename);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(result);
				}
			}
		} else if (ACTION_EXPAND.equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// These ids go straight into getStringArray, so callers need to supply all four
			// extras.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename disables saving here. A null filename reaches savePlaylist,
			// which reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (this.cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null){
				Resources resources = getResources();
				if (resources != null){
					// The new builder reuses the current playlist's id, folder and metadata, and
					// takes its tracks from four parallel string arrays.
					this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
					if (this.expander != null){
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.description = playlist.description;
						this.expander.author = playlist.author;
						this.expander.artwork = playlist.artwork;
						this.expander.category = playlist.category;
						expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during building is detected here, after build has returned.
			if (this.expander != null && this.expander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the playlist as it was before expanding, and
				// currentPlaylist is then replaced by the expanded one.
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null){
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_EXPANDED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcaster.sendBroadcast(result);
				}
				// Saving after the expanded broadcast sends a separate saved or error broadcast,
				// and moves the status from EXPANDED on to SAVED or ERROR_SAVING.
				if (saveAfterExpanding){
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)){
			// Saves whatever currentPlaylist holds at this moment, so a preceding load or expand
			// decides what is written.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)){
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null){
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				this.cancelled = true;
				if (this.loader != null){
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null){
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
