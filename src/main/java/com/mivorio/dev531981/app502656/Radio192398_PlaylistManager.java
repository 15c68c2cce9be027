/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * named file, expanding the current playlist with tracks from resource string arrays, and saving
 * it. Each job records progress through setStatus, which sets a field and also writes the status
 * name to private shared preferences, so the static helpers can query it from any context. Results
 * go out as local broadcasts carrying the file name, playlist id or status name. The last loaded
 * or expanded playlist sits in a static field that callers share through getCurrentPlaylist and
 * setCurrentPlaylist. A cancel intent is handled in onStartCommand on the main thread, which flags
 * the running loader or builder while a job is in progress.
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

public class Radio192398_PlaylistManager extends IntentService {
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.action.CANCEL";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; it
	 * is only ever set to true for this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives the service instance; replaced after a successful load or
	 * expand and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; the static helpers read the copy stored in
	 * preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	public Radio192398_PlaylistManager() {
		super("Radio192398_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only to positive
	 * limits; without this extra onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				"com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.action.LOAD", null,
				context, Radio192398_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or null with no status change
	 * when the loader ends cancelled or failed without throwing. Example: loader timestamp 1000 ms
	 * before currentTime with maxAgeMillis 500 gives age 1000 > 500, so STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		PlaylistStatus stat = null;
		Playlist ret = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent loading is not counted in the age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = currentTime - loader.timestamp;
					// A negative age means the stored timestamp is later than now, and it is
					// treated as stale as well.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						stat = PlaylistStatus.STALE;
					}
					else {
						// On success the status is set to FRESH and AudioService is told before
						// the result returns.
						ret = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
			} catch (final FileNotFoundException x) {
				stat = PlaylistStatus.NOT_FOUND;
			} catch (final IOException x) {
				x.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}
		}

		// Only the failure paths set stat.
		if (stat != null) setStatus(stat);

		return ret;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.";
	}

	/**
	 * Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
	 * name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Skipped while status is SAVING, so a save running through the loader is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
				// Default is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast, not NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {
						// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader stopped without setting
						// one.
						final Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.putExtra(EXTRA_STATUS, status.name());
						in.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(in);
					} else {
						if (p != null) {
							final Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							in.putExtra(EXTRA_FILENAME, filename);
							in.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(in);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist p = currentPlaylist;
				if (p != null) {
					final String id = p.id;
					// Each resource id defaults to 0 when the extra is absent, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist replacement = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else {
						if (p != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the current playlist's id and folder; artist,
								// artwork, album and genre are copied over and the tracks come
								// from the four arrays.
								expander = new Playlist.PlaylistBuilder(p.id, p.folder);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.artist = p.artist;
									expander.artwork = p.artwork;
									expander.album = p.album;
									expander.genre = p.genre;
									replacement = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// cancelled control
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (replacement == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the original playlist p, before currentPlaylist is
						// swapped for the replacement.
						AudioService.onPlaylistExpanded(p);

						if (replacement != null) {
							final Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_EXPANDED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = replacement;
							in.putExtra(EXTRA_PLAYLIST_ID, replacement.id);
							broadcastManager.sendBroadcast(in);
						}

						// Saving runs after the expanded broadcast, so listeners get EXPANDED
						// first and then SAVED or an error.
						if (save) {
							savePlaylist(replacement, filename);
						}
					}
				}
				else {
					// No current playlist means there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves the static currentPlaylist; a null playlist or empty name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent in = new Intent();
		in.setAction(BROADCAST_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status at the time of the call, so callers set the status before broadcasting.
		in.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) in.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(in);
	}

	private void broadcastSaved(String filename) {
		final Intent in = new Intent();
		in.setAction(BROADCAST_PLAYLIST_SAVED);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(in);
	}

	private void putStatus(final String key, final PlaylistStatus stat) {
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, stat.name());
				// commit writes synchronously, so the stored status is in place before the job
				// continues.
				ed.commit();
			}
		}
	}

	/**
	 * The field and the stored copy are updated together, keeping the broadcast status and
	 * readStatus in step.
	 */
	private void setStatus(final PlaylistStatus stat) {
		status = stat;
		putStatus("STATUS", stat);
	}

	/**
	 * Swaps in a loader wrapping the playlist; success sets SAVED, broadcasts and returns early,
	 * while invalid input or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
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
			} catch (final IOException x) {
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
