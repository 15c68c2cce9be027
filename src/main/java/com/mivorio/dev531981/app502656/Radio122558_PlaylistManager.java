/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one LOAD,
 * EXPAND or SAVE intent at a time in arrival order. CANCEL is caught in onStartCommand on the main
 * thread: it sets a volatile flag and cancels the current loader or builder, which the worker
 * checks after its step. Each step records a PlaylistStatus both in a field and in private shared
 * preferences under "STATUS", so the static helpers (getStatus, isLoading and the like) can read
 * progress from other components. Results are announced through LocalBroadcastManager. A loaded or
 * expanded playlist becomes the static currentPlaylist, which EXPAND and SAVE then read, so one of
 * those must come after a LOAD or setCurrentPlaylist.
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

/**
 * Service for loading, expanding and saving a playlist in a background thread using
 * a serial work queue. Writes status info to shared preferences so other components
 * (e.g. the activity) can access it and decide whether to show associated UI elements (e.g.
 * progress dialog).
 */
public class Radio122558_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; a null value makes EXPAND end in
	 * ERROR_EXPANDING and SAVE in ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast helper can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value written to preferences; broadcastError and postPlaylistNotLoaded copy
	 * it into their STATUS extra, so status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	
	public Radio122558_PlaylistManager() {
		super("Radio122558_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylistFile, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.action.LOAD", null, context,
				Radio122558_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null on staleness, a missing file, an I/O error, cancellation or loader failure, and
	 * sets status for the first three; the caller tells these apart by the cancel checks and by
	 * status.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					if (maxAgeMillis > 0) {
						// Example: maxAgeMillis 86400000 and a file timestamp 90000000 ms before
						// now gives 90000000 > 86400000, so STALE; a timestamp in the future gives
						// a negative value and is also STALE.
						long timePlus = now - loader.timestamp;
						if (timePlus < 0 || timePlus > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Status is FRESH before AudioService is notified, so anything reading status
					// from that callback sees the finished load.
					AudioService.onPlaylistLoaded(playlist);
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
	 * Returns UNKNOWN when the key is absent; valueOf would throw IllegalArgumentException for a
	 * stored string that is not an enum name, but setStatus only ever stores names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefsName() {
		return "com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and goes straight to
	 * ERROR_SAVING plus an error broadcast, which is the same end as an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is written before preferences, and commit() writes synchronously, so a later
	 * getStatus call from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void putStatusPref(String keyName, PlaylistStatus status) {
		SharedPreferences	prefs = getSharedPreferences("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor	editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlistId extras are added only when non-null, so receivers must allow for
	 * either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, so this is true through both the load and the expand
	 * phases.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
				// One day (24 × 60 × 60 × 1000 ms) when the extra is absent; intents from
				// createLoadIntent carry 0 instead.
				long maxAge = intent.getLongExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist newPlaylist = loadPlaylistFile(filename, maxAge);
				// Cancellation is checked before the result, so a cancelled run reports
				// CANCELLED_LOADING even if the loader returned a playlist.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null) {
					postPlaylistLoaded(newPlaylist, filename);
				} else {
					postPlaylistNotLoaded(filename);
				}
			} else if ("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static once so the rest of the branch works on one playlist even if
				// another thread replaces currentPlaylist.
				Playlist list = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (list == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = list.id;
				int filesArrayId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String serializedFilename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so a missing filename with the flag set still calls
				// savePlaylist, which then reports ERROR_SAVING.
				boolean saveFlag = !"".equals(serializedFilename) &&
						intent.getBooleanExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, list.id);
					return;
				} else if (list != null) {
					Resources resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(list.id, list.folder);
						if (builder != null) {
							String[] files = resources.getStringArray(filesArrayId);
							String[] titles = resources.getStringArray(titlesArrayId);
							String[] descs = resources.getStringArray(descriptionsArrayId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayId);
							builder.description = list.description;
							builder.author = list.author;
							builder.imageUrl = list.imageUrl;
							builder.link = list.link;
							// Copies the source metadata to the builder, then builds from four
							// parallel string arrays looked up by the resource IDs from the
							// intent.
							expandedPlaylist = builder.addTracks(files, titles, descs, trackTypes).build();
						}
					}
				}
				// A builder cancelled during build is reported as CANCELLED_EXPANDING even when
				// build returned a playlist.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(list);
					// This replaces currentPlaylist before the optional save, so a later SAVE
					// intent writes the expanded playlist.
					postPlaylistExpanded(expandedPlaylist);
					if (saveFlag) {
						savePlaylist(expandedPlaylist, serializedFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can stop work the worker
		// is already doing; the CANCEL intent is still passed to super and queued.
		if (intent != null && "com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void postPlaylistLoaded(Playlist newPlaylist, String filename) {
		if (newPlaylist != null) {
			Intent response = new Intent();
			response.setAction("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_LOADED");
			response.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist gets
			// the new playlist.
			setCurrentPlaylist(newPlaylist);
			response.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
			response.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			broadcastManager.sendBroadcast(response);
		}
	}
	
	private void postPlaylistNotLoaded(String filename) {
		Intent response = new Intent();
		response.setAction("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", status.name());
		response.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(response);
	}
	
	private void postPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent response = new Intent();
			response.setAction("com.mivorio.dev531981.app502656.Radio122558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			response.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(expandedPlaylist);
			response.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			broadcastManager.sendBroadcast(response);
		}
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while status is SAVING, so destroying the service does not
		// cancel a save in progress.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancels only a builder that is pending or running, so a finished builder is left as it
		// is.
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
}
