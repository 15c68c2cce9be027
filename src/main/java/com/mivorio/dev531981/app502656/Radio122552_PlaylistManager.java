/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Every step
 * records a PlaylistStatus in a volatile field and in a private SharedPreferences file, which
 * other components poll through the static readers. A load reads a file through PlaylistLoader,
 * rejects it if it is too old, and stores the result as the process-wide current playlist. An
 * expand builds a new playlist from that current one plus string-array resources, and it can then
 * save the result. Cancel requests are handled in onStartCommand on the main thread, so they can
 * flag the loader and builder while a request is still running.
 */
package com.mivorio.dev531981.app502656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev531981.app502656.Playlist.PlaylistBuilder;
import com.mivorio.dev531981.app502656.Playlist.PlaylistLoader;
import com.mivorio.dev531981.app502656.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio122552_PlaylistManager extends IntentService {

	public Radio122552_PlaylistManager() {
		// The name given to super becomes the name of the worker thread that IntentService
		// creates.
		super("Radio122552_PlaylistManager");
	}

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.action.CANCEL";

	// Extra data fields
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts, so receivers can tell why
	 * a request failed.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.ERROR";

	// Shared preferences
	private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager";
	/**
	 * Within this class the prefix is only handed out by getKeyPrefix; the status itself is stored
	 * under KEY_STATUS without it.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a load intent carries no max-age
	 * extra; createLoadIntent passes 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread. It mirrors the last value setStatus
	 * persisted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call, so
	 * the broadcast helpers can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that makes this service load a playlist from the given file,
	 * regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio122552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, because loadPlaylist treats only positive values as a limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Attempt to load a playlist from the specified file
	 *
	 * @param filename      the name of the file to load from
	 * @param maxAgeMillisecs the maximum age of the playlist, in milliseconds
	 * @return the loaded playlist, or <code>null</code> if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field rather than a local so the main thread can mark it cancelled from
		// onStartCommand or onDestroy while load runs.
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// playlist's age.
				long timeNowMillisecs = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load leaves the status unchanged and returns null; the
				// caller then checks for cancellation itself.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long ageMillisecs = timeNowMillisecs - playlistStore.timestamp;
					// Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms old, the
					// age exceeds the limit and the playlist is stale. A negative age (a timestamp
					// in the future) is also stale. A limit of 0 skips both tests.
					boolean isStale = maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs);
					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of the IOException clause because it is a subclass, which gives a
				// missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Set the current playlist
	 *
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the value is shared by every service instance and every caller in the
		// process. It is written from the worker thread without synchronization.
		currentPlaylist = playlist;
	}

	private static Playlist currentPlaylist;

	/**
	 * Returns the currently loaded playlist
	 *
	 * @return the currently loaded playlist, or <code>null</code> if no playlist is loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING tail
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left by an earlier load. onDestroy does not cancel it while
			// the status is SAVING.
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error tail; an IOException falls through to it instead.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here; broadcastError then simply leaves that extra out.
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting each change lets the static readers see it from any component without binding
		// to the service.
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * Returns whether the service is currently expanding the loaded playlist
	 *
	 * @param contextWrapper the context wrapper
	 * @return <code>true</code> if the playlist is being expanded, otherwise <code>false</code>
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value, not the instance field, so it works without a reference to a
		// running service.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the service is currently loading or expanding a playlist
	 *
	 * @param contextWrapper the context wrapper
	 * @return <code>true</code> if the service is currently loading or expanding a playlist,
	 * otherwise <code>false</code>
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING
						|| status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}

	/**
	 * Returns whether the service is currently saving or expanding a playlist
	 *
	 * @param contextWrapper the context wrapper
	 * @return <code>true</code> if the service is currently saving or expanding a playlist,
	 * otherwise <code>false</code>
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Read and return the most recently saved status value
	 *
	 * @param contextWrapper the context wrapper
	 * @return the most recent status value
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context
						.MODE_PRIVATE);
		// A missing key yields UNKNOWN. Otherwise the stored string must be a constant name, as
		// saveStatus writes, or valueOf throws IllegalArgumentException.
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so its write can finish. A pending or running load is
		// stopped by setting its state field directly.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// A running or pending builder is cancelled so an expand does not keep working after
			// the service is gone.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the request is validated, so pollers see activity
				// even for a bad request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the 24-hour default applies.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load because a cancel can arrive on the main thread during
				// loadPlaylist. The expander field still holds the builder from the latest expand,
				// so its cancelled flag also counts here.
				if (cancelled ||
								(playlistStore != null && playlistStore.isCancelled()) ||
								(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
					// if the loader reported failure.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Expansion starts from whatever an earlier load or expand left as current.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = currentPlaylist.id;
				}
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows only if the flag is set and the filename is not empty. A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder reuses the current playlist's id and folder and copies its
						// description, image, category and options, so the expanded playlist keeps
						// the same id.
						expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.category = currentPlaylist.category;
							expander.options = currentPlaylist.options;
							// The four string arrays are passed to addTracks in matching order.
							playlist = expander
											.addTracks(files, titles, descriptions, trackTypeStrings)
											.build();
						}
					}
				}

				// Catches a cancel that arrived while the tracks were being built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist that was current before expansion, since the
					// new one is stored only below.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// The save runs in the same request on the same thread, so the status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist receives null and reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind the running request.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included; onHandleIntent does nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String fieldName, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(fieldName, status.name());
				// commit writes synchronously and blocks until the write is done; its boolean
				// result is not checked.
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reason comes from the status field as it stands when this is called, so callers set
		// the status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


}
