/*
 * An IntentService that loads, expands and saves playlists on its worker thread, picked by the
 * action of each incoming intent, and reports each outcome through local broadcasts. Status
 * changes go through setStatus, which keeps the status in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers. The
 * static currentPlaylist is shared with callers: a successful load or expand replaces it, and
 * expand and save read from it. A cancel intent is intercepted in onStartCommand on the main
 * thread, which flags whatever loader or builder onHandleIntent is running.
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

public class Radio122570_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.mivorio.dev531981.app502656.Radio122570";
	/**
	 * Incoming actions; every action and broadcast name below starts with getPrefix().
	 */
	private static final String LOAD_PLAYLIST_ACTION = PACKAGE + ".PlaylistManager.action.LOAD";
	private static final String SAVE_PLAYLIST_ACTION = PACKAGE + ".PlaylistManager.action.SAVE";
	private static final String EXPAND_PLAYLIST_ACTION = PACKAGE + ".PlaylistManager.action.EXPAND";
	private static final String CANCEL_ACTION = PACKAGE + ".PlaylistManager.action.CANCEL";
	/**
	 * Outgoing broadcasts; NOT_LOADED and ERROR carry the status name under STATUS_KEY so
	 * receivers can tell the cause apart.
	 */
	private static final String LOADED_ACTION = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String SAVED_ACTION = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXPANDED_ACTION = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String NOT_LOADED_ACTION = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_ERROR_ACTION = PACKAGE + ".PlaylistManager.broadcast.ERROR";
	private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * The extra keys use a different prefix from PACKAGE, so getPrefix() matches the action names
	 * but none of these keys.
	 */
	private static final String STATUS_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
	private static final String FILENAME_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";


	private static final String FILES_RES_ID_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent, onHandleIntent falls back to ONE_DAY_MILLISECONDS.
	 */
	private static final String MAX_AGE_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 1000 * 3600 = 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLISECONDS = 24L * 1000L * 3600L;

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance and is reached from outside through the getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;

	public static String getPrefix() {
		return PACKAGE + ".PlaylistManager.";
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio122570_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, filename);
		// A maximum age of 0 disables the stale check
		intent.putExtra(MAX_AGE_KEY, 0L);
		return intent;
	}

	public Radio122570_PlaylistManager() {
		super("Radio122570_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing is stored; the stored text comes from name(), so valueOf maps
	 * it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Radio122570_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Success means only that loader.save returned without IOException; a null playlist or a null
	 * or empty filename skips the save and ends as ERROR_SAVING. For example, filename ""
	 * broadcasts ERROR with FILENAME_KEY set to "".
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		try {
			if (playlist != null &&
					filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				loader.save(this, filename);
				success = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Status is set before broadcasting because broadcastError reads the status field when it
		// builds the message.
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Let a running save finish; cancel any other unfinished work
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (LOAD_PLAYLIST_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME_KEY);
			// Intents from createLoadIntent carry 0 and skip the stale check; others without the
			// extra use one day.
			final long maxAge = intent.getLongExtra(MAX_AGE_KEY, ONE_DAY_MILLISECONDS);
			Playlist playlist;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading returns, so even a non-null playlist is
			// discarded; the builder check also catches a cancelled builder left from an earlier
			// expand in this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result reaches here with the status loadPlaylist left: STALE, NOT_FOUND,
			// ERROR_LOADING, LOADING when the loader reported failure, or FRESH when readPlaylist
			// returned null.
			if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
				return;
			}
			final Intent msg = new Intent();
			msg.setAction(NOT_LOADED_ACTION);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(STATUS_KEY, status.name());
			msg.putExtra(FILENAME_KEY, filename);
			broadcastManager.sendBroadcast(msg);
		} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the current playlist, so a load or an earlier expand must have
			// set it.
			final Playlist source = getCurrentPlaylist();
			String id = null;
			if (source != null) {
				id = source.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// An absent id gives 0, which is not a valid resource id, so getStringArray throws
			// Resources.NotFoundException; callers must supply all four.
			int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
			final String filename = intent.getStringExtra(FILENAME_KEY);
			// A null filename passes the empty-string test, so with the save flag set,
			// savePlaylist still runs and ends as ERROR_SAVING after the EXPANDED broadcast.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
			Playlist result = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				final Resources resources = getResources();
				if (resources != null) {
					builder = new Playlist.PlaylistBuilder(source.id, source.folder);
					if (builder != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Location fields are copied from the source so the expanded playlist
						// keeps the source's paths and URLs.
						builder.basePath = source.basePath;
						builder.imageDir = source.imageDir;
						builder.baseUrl = source.baseUrl;
						builder.imageUrl = source.imageUrl;
						result = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked before the result, so a playlist built before cancel() took effect is
			// discarded.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			boolean success = result != null;
			if (success) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the source; the broadcast that follows then makes the
				// result the current playlist.
				AudioService.onPlaylistExpanded(source);
				broadcastPlaylistExpanded(result);
				// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED first and
				// then SAVED or ERROR, and the stored status moves on to SAVING.
				if (save) {
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			return;
		} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
			// If no current playlist is set, savePlaylist ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			//The playlist to save is the current one:
			final Playlist playlist = getCurrentPlaylist();

			final String filename = intent.getStringExtra(FILENAME_KEY);
			savePlaylist(playlist, filename);
		} else if (CANCEL_ACTION.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		boolean error = false;
		try {
			final long loadStarted = System.currentTimeMillis();
			loader.load(this, filename);
			// Returning here skips FRESH and leaves the status at LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			// The age of the saved data at load start. For example, a timestamp T with a start at
			// T + 90,000,000 gives 90,000,000 ms, above a one-day maxAge, so the playlist is
			// STALE; a timestamp later than the start gives a negative age and is stale too.
			final long loadMillis = loadStarted - loader.timestamp;
			// A playlist older than maxAge counts as stale and is not read
			if (maxAge > 0 && (loadMillis < 0 || loadMillis > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			result = loader.readPlaylist(this);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			error = true;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			error = true;
		}
		// FRESH and the AudioService notice depend only on no exception being thrown, so result
		// may still be null here.
		if (!error) {
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		}
		return result;
	}

	/**
	 * Every status change is persisted, so readStatus in other components sees the latest value
	 * even after this service stops.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, this.status);
	}

	/**
	 * The status sent is whatever the field holds now, so callers set it first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent msg = new Intent();
		msg.setAction(PLAYLIST_ERROR_ACTION);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(STATUS_KEY, status.name());
		if (filename != null) {
			msg.putExtra(FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			msg.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * No errors loading, playlist that was loaded can be set.
	 *
	 * @param list     the playlist to set as current
	 * @param filename the file the playlist was loaded from
	 */
	private void broadcastPlaylistLoaded(final Playlist list, final String filename) {
		if (list != null) {
			final Intent msg = new Intent();
			msg.setAction(LOADED_ACTION);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver calling getCurrentPlaylist gets the new list.
			setCurrentPlaylist(list);
			msg.putExtra(FILENAME_KEY, filename);
			msg.putExtra(PLAYLIST_ID_KEY, list.id);
			broadcastManager.sendBroadcast(msg);
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent msg = new Intent();
		msg.setAction(SAVED_ACTION);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(msg);
	}

	/**
	 * No errors expanding, playlist that was expanded can be set.
	 *
	 * @param list the playlist to set as current
	 */
	private void broadcastPlaylistExpanded(final Playlist list) {
		if (list != null) {
			final Intent msg = new Intent();
			msg.setAction(EXPANDED_ACTION);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as for a load: the expanded list is current before receivers hear of
			// it.
			setCurrentPlaylist(list);
			msg.putExtra(PLAYLIST_ID_KEY, list.id);
			broadcastManager.sendBroadcast(msg);
		}
	}

	/**
	 * These read the stored status, which stays until the next setStatus; after a loader failure
	 * the status stays LOADING, so this keeps returning true.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so the worker thread waits until the value is stored before
	 * broadcasting.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
