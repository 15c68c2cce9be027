/*
 * Handles load, expand, save and cancel requests for playlists and reports each outcome as a local
 * broadcast. Load reads a file through PlaylistLoader and publishes it if it is fresh enough.
 * Expand builds a new playlist from four string-array resources with PlaylistBuilder, copying
 * settings from the current playlist. Save writes the current playlist to a file. The current
 * playlist lives in a static field that expand and save read, so a load or setSharedPlaylist must
 * come first. Every status change is also persisted to private SharedPreferences, where the static
 * getStatus helpers read it.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio192381_PlaylistManager extends IntentService {
	/**
	 * Request actions; ACTION_CANCEL is acted on in onStartCommand, not in onHandleIntent.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.action.CANCEL";
	/**
	 * Result broadcasts; all of them and all ACTION_ constants begin with getActionPrefix().
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.broadcast.ERROR";
	/**
	 * Key under which the latest status name is persisted in the PREFERENCES file.
	 */
	private static final String STATUS_KEY = "STATUS";

	private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE_MS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_PARAM_PLAYLIST_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFERENCES = "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager";

	public Radio192381_PlaylistManager() {
		super("Radio192381_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so any successfully read file
	 * is accepted regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio192381_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev531981.app502656.Radio192381.PlaylistManager.";
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Default of 86,400,000 ms (one day), used only when the intent carries no max-age
				// extra.
				final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MS,
						24L * 60L * 60L * 1000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loading returns because onStartCommand can set
					// these flags on the main thread while loading runs; cancellation wins even
					// when a playlist was read.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcasts the Intent to receivers in this
							// app.
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before broadcasting so receivers can fetch it with
							// getSharedPlaylist as soon as they react.
							sharedPlaylist = playlist;

							localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
							localIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// The status sent here was set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						localIntent
								.putExtra(EXTRA_PARAM_PLAYLIST_STATUS, status.name());
						localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist; without one it reports ERROR_EXPANDING
				// with no filename or id.
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Each id defaults to 0, which is not a valid resource id, so callers must
					// supply all four arrays.
					final int resIdFiles = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID,
							0);
					final int resIdTitles = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID,
							0);
					final int resIdDescriptions = intent.getIntExtra(
							EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);

					final int resIdTypes = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// With a null filename this is still true, but savePlaylist then rejects the
					// null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (null != res) {
							// Kept in a field so onStartCommand and onDestroy can cancel the build
							// from another thread.
							expander = new PlaylistBuilder(playlist.id, playlist.folder);

							if (null != expander) {
								String[] titles = res.getStringArray(resIdTitles);
								String[] descriptions = res
										.getStringArray(resIdDescriptions);
								String[] files = res.getStringArray(resIdFiles);
								String[] types = res.getStringArray(resIdTypes);

								// copy the properties of the original playlist
								// to the expanded one
								expander.options = playlist.options;
								expander.flags = playlist.flags;
								expander.settings = playlist.settings;
								expander.extras = playlist.extras;

								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// Checked after build returns so a cancel that arrived during the build is
					// reported rather than published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							// Broadcasts the Intent to receivers in this app.
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one for later expand and
							// save requests.
							sharedPlaylist = expandedPlaylist;

							localIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}

						// Saving runs synchronously on the same worker thread after the broadcast,
						// moving the status through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist,
						intent.getStringExtra(EXTRA_PARAM_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The playlist is returned only when the loader finishes without cancellation or failure and
	 * the data is fresh. Otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;

		PlaylistStatus error = (PlaylistStatus.UNKNOWN);
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// Captured before the load so the age is measured from when the request started.
				long seed = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = seed - loader.timestamp;

					// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
					// seed, age exceeds maxAge and the result is STALE. A negative age, meaning a
					// timestamp later than seed, is treated as stale too.
					if (maxAge > 0L && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException ie) {
				ie.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}

			// UNKNOWN serves as the "no exception" marker, so a caught exception overrides the
			// status set in the try block.
			if (error != PlaylistStatus.UNKNOWN) {
				setStatus(error);
			}
		}

		return playlist;
	}

	/**
	 * Every rejected input and every IOException falls through to ERROR_SAVING plus an error
	 * broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so a cancel or onDestroy sees the saving loader. onDestroy
			// leaves it alone while status is SAVING.
			loader = new PlaylistLoader(playlist);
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
	 * The status extra comes from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		// Broadcasts the Intent to receivers in this app.
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_PARAM_PLAYLIST_STATUS, status.name());
		if (null != filename) {
			localIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (null != playlistID) {
			localIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Updates the in-memory field used by the broadcasts and persists the status for the static
	 * getters. The synchronous commit runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus pls) {
		status = pls;
		putStatus(STATUS_KEY, pls);
	}

	private void putStatus(String key, PlaylistStatus pls) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, pls.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(name);
		}
		return playlistStatus;
	}

	/**
	 * An expansion counts as loading.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = getStatus(wrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus ==
				PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion also counts as saving, so during EXPANDING both isLoading and isSaving return
	 * true.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = getStatus(wrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus ==
				PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = getStatus(wrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so it outlives any one service instance within the process and is shared with the
	 * static accessors.
	 */
	private static Playlist sharedPlaylist;

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each request arrives, so a cancel takes effect at once instead of
	 * waiting behind queued work. The cancel intent is still passed to super, reaches
	 * onHandleIntent and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}		
		}

		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a running or pending loader is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}	
}
