/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each load, expand or save
 * reports its outcome through local broadcasts and persists a status string in SharedPreferences,
 * so the static query methods can read it from any component. A load reads a file through
 * Playlist.PlaylistLoader and stores the result in the static currentPlaylist. An expand rebuilds
 * that playlist from string-array resources with Playlist.PlaylistBuilder and may then save it. A
 * cancel intent is caught in onStartCommand on the main thread, which flags the worker's loader
 * and expander through the volatile fields.
 */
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

public class Radio192379_PlaylistManager extends IntentService {
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.ERROR";

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";

	// Expand Extras
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_ITEM_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Persistent Status
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance. It is set by a successful load, a
	 * successful expand or setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Mirrors the last setStatus call. It is volatile because onDestroy reads it on the main
	 * thread while the worker writes it, and broadcastError reports its value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never reset, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader or builder so that onStartCommand and onDestroy can cancel
	 * whatever the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio192379_PlaylistManager() {
		super("Radio192379_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist. The one-day
	 * default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio192379_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the loader
	 * reports cancelled or failed without throwing, no status is set here, so the caller's LOADING
	 * remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus sResultStatus;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so the age is measured against the moment loading
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with now=10000 and timestamp=4000 the age is 6000, which is
					// stale under maxAge 5000. A timestamp of 12000 gives age -2000 and is also
					// stale.
					long age = now - loader.timestamp;
					// With a max age set, a file that is too old or dated in the future is stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before the caller publishes the playlist as
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, separately from other I/O errors.
				sResultStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				sResultStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(sResultStatus);
		}
		return playlist;
	}

	/**
	 * Reads only the persisted value, so it works without the service running and returns UNKNOWN
	 * when nothing was ever stored. A stored string that is not a PlaylistStatus name makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which lack the
	 * Radio192379 segment.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio192379_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast, and so does an IOException. The playlist is wrapped in a loader that becomes the
	 * current loader, and onDestroy leaves it running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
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
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are updated together, so broadcasts and the static queries
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, blocking the worker until the status is stored.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status field, so every caller sets the failure status before calling.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two checks below, this is answered from the persisted status alone.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast in onHandleIntent has a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Terminate a running load (except if saving) and a running expansion.
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by writing its state directly; the builder uses its cancel
			// method.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		// Call the super IntentService method
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set the loading status.
				setStatus(PlaylistStatus.LOADING);
				// Load the playlist.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A day is used only when the extra is missing; createLoadIntent always supplies
				// 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is detected from the service flag, the loader, or an expander left
				// cancelled by an earlier expand on this instance.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// currentPlaylist is assigned before sending, so receivers calling
				// getCurrentPlaylist see the new playlist.
				if (playlist != null) {
					// Broadcast playlist loaded.
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Broadcast playlist not loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why the load failed: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set the expanding status.
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the playlist.
				Playlist curPlaylist = currentPlaylist;
				// Works on a local copy, so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				if (curPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = curPlaylist.id;
				// Missing resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int itemTypesResId = intent.getIntExtra(EXTRA_ITEM_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set, savePlaylist later
				// rejects it and reports ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, curPlaylist.id);
					return;
				} else if (curPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder keeps the source playlist's id, folder and metadata, and
						// adds tracks from the four parallel resource arrays.
						expander = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.folder);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] itemTypes = res.getStringArray(itemTypesResId);
							expander.description = curPlaylist.description;
							expander.author = curPlaylist.author;
							expander.imageUrl = curPlaylist.imageUrl;
							expander.category = curPlaylist.category;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, itemTypes).build();
						}
					}
				}
				// Catches a cancel that arrived while build was running.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion;
					// currentPlaylist is replaced just below.
					AudioService.onPlaylistExpanded(curPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the expanded broadcast, so the saved or error broadcast
					// always follows it.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set the saving status.
				setStatus(PlaylistStatus.SAVING);
				// Save the playlist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, so a cancel takes effect at once
	 * rather than waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
