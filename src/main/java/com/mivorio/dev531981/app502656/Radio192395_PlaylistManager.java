/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file
 * through a Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the static shared playlist
 * with tracks from four string-array resources, and SAVE writes the shared playlist to a file.
 * Every step records a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so other components can query progress through readStatus and the is… helpers. The shared
 * playlist is set by successful load and expand broadcasts or by setSharedPlaylist, and expand and
 * save both read it, so one of those must come first. Cancel requests are handled in
 * onStartCommand on the main thread by marking the active loader or builder, which the worker
 * checks once its step returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192395_PlaylistManager extends IntentService {
	/**
	 * Written by a cancel request on the main thread and read by the worker, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last value passed to setStatus; the not-loaded and error broadcasts send its name in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance; it is the input of EXPAND and SAVE and is
	 * replaced by each successful load or expand broadcast.
	 */
	private static Playlist sharedPlaylist;

	private static final String ACTION_LOAD =	"com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =	"com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =	"com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =	"com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.action.CANCEL";

	/**
	 * Prefix of every broadcast action below, returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.";
	private static final String ACTION_PLAYLIST_LOADED =	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED=	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED=	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =				ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME =				"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =		"com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =					"com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =				"com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =			"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =			"com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =		"com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =		"com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =	"com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms; the max age a LOAD intent gets when it carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long AGE_24_HOURS_MILLISECS = 86400000L;

	/**
	 * Preferences file holding only the latest status, under KEY_STATUS.
	 */
	private static final String SHARED_PREFS_NAME =	"com.mivorio.dev531981.app502656.Radio192395.PlaylistManager";
	private static final String KEY_STATUS =		"STATUS";

	public Radio192395_PlaylistManager() {
		super("Radio192395_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio192395_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
	 * running request; the CANCEL intent is still queued by super and later ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is writing the playlist, so it is left running; the expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// not saving, so cancel a running load
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you
	 * should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Falls back to 24 hours if the extra is missing; createLoadIntent always passes
				// 0.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						AGE_24_HOURS_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Checked after the load returns, so a cancel that arrives during the load is
					// reported as CANCELLED_LOADING through an error broadcast even if a playlist
					// was read.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Null covers missing, stale and failed files; the status that loadPlaylist
					// set travels in the not-loaded broadcast, and a loader that failed without
					// throwing leaves it at LOADING.
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename ends here without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole branch works on one playlist even if the static field is
				// replaced meanwhile.
				final Playlist shared = sharedPlaylist;
				if (shared == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = shared.id;
				final Playlist expanded;
				// Each resource id defaults to 0, which names no resource, so the caller must
				// supply all four.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// A null filename passes the empty-string test, so the flag can still be true;
				// savePlaylist then rejects the null name with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// Cancelled before building, so nothing is built and the error broadcast carries
				// the playlist id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					expanded = null;
					return;
				} else {
					final Resources res = getResources();
					if (res != null) {
						// The builder takes the id and folder; description, image URL, creator and
						// info are copied below so the expanded playlist keeps them.
						playlistExpander = new Playlist.PlaylistBuilder(
								shared.id, shared.folder);
						if (playlistExpander != null) {
							final String[] filenames =
									res.getStringArray(filesResId);
							final String[] titles =
									res.getStringArray(titlesResId);
							final String[] descriptions =
									res.getStringArray(descriptionResId);
							final String[] trackTypes =
									res.getStringArray(typesResId);
							final Playlist.PlaylistBuilder expander = playlistExpander;
							expander.description = shared.description;
							expander.imageUrl = shared.imageUrl;
							expander.creator = shared.creator;
							expander.info = shared.info;
							expanded = expander.addTracks(
									filenames, titles, descriptions, trackTypes).build();
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
				}


				// A builder cancel wins over a built playlist, so a cancel during the build
				// discards the result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expanding; the broadcast
					// that follows replaces sharedPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(shared);
					broadcastPlaylistExpanded(expanded);
					if (saveAfterExpanding) {
						// Saved only after the expanded broadcast is sent, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds at this moment; null playlist or empty name
				// gives ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is young enough; otherwise null, with
	 * status NOT_FOUND, STALE or ERROR_LOADING, or left unchanged when the loader was cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}

		try {
			// Taken before loading, so time spent reading the file does not count towards its age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled()
					|| playlistLoader.hasFailed()) {
				// the task was cancelled or stopped
				return null;
			}

			final Playlist playlist;
			final long fileAge = now - playlistLoader.timestamp;
			// Example: maxAge 86400000 and a file written 2 hours ago gives fileAge 7200000, which
			// is FRESH; a timestamp in the future gives a negative age and is STALE unless maxAge
			// is 0 or less.
			if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before the loaded broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				playlist = null;
				setStatus(PlaylistStatus.STALE);
			}

			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the load loader, so while status is SAVING onDestroy finds this one and leaves
		// it running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the playlist in the static field before sending, so receivers can fetch it with
	 * getSharedPlaylist; the intent itself carries only the filename and id.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null filename or id is left out of the intent rather than put as a null extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the field and the preferences; commit is synchronous, so readStatus from another
	 * component sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(KEY_STATUS)) {
			final String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(name);
		}
		// else leave value at UNKNOWN.
		return retVal;
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio192395_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read the preferences, not the field, so they work without access to a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
