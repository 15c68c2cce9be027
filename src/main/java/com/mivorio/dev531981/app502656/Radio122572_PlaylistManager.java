/*
 * Runs playlist work on a background queue: an intent whose action is the package prefix plus
 * action.LOAD, action.EXPAND or action.SAVE is handled in onHandleIntent, which loads a playlist
 * file, expands the current playlist from four string-array resources, or saves it. Each step
 * records its PlaylistStatus in the volatile status field and in private SharedPreferences, so the
 * static getStatus helpers can read it from any ContextWrapper. Each outcome goes out as a
 * LocalBroadcastManager broadcast carrying the file name, playlist id or status name. The loaded
 * or expanded playlist lives in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD
 * or setCurrentPlaylist must come first. A CANCEL intent is caught in onStartCommand as it arrives
 * and sets flags that the queued work checks.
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
 * An {@link IntentService} that loads, expands and saves playlists.
 */
public class Radio122572_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and the static accessors; LOAD and EXPAND replace it on success,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status set; broadcasts send its name, and onDestroy checks it for
	 * SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are written on the worker thread but read from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and checked between the steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds an explicit LOAD intent for this service with max age 0, which loadPlaylist treats as
	 * no age limit; the 86400000 ms default in onHandleIntent applies only when that extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context,
			String serverPlaylistFilename) {
		Intent intent = new Intent(getPackagePrefix() + "action.LOAD", null,
				context, Radio122572_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
				serverPlaylistFilename);
		long maxMillisecs = 0;
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxMillisecs);
		return intent;
	}

	/**
	 * Returns the playlist read from fileName, or null; a null comes with status STALE, NOT_FOUND
	 * or ERROR_LOADING, or with status still LOADING when the loader reports cancellation or
	 * failure.
	 */
	private Playlist loadPlaylist(String fileName, long maxMillisecs) {
		Playlist result = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return result;
		}

		try {
			// The clock is read before load, so elapsed is the file's age measured from when
			// loading began.
			long now = System.currentTimeMillis();
			fileLoader.load(this, fileName);
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
				return result;
			}
			long elapsed = now - fileLoader.timestamp;
			// A maxMillisecs of 0 or less accepts any age. With 86400000, a file stamped 3600000
			// ms earlier gives elapsed 3600000 and is FRESH, one stamped 90000000 ms earlier is
			// STALE, and a timestamp ahead of the clock gives a negative elapsed and is also
			// STALE.
			if (maxMillisecs <= 0 || elapsed >= 0 && elapsed <= maxMillisecs) {
				result = fileLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent checks the cancel flags.
				AudioService.onPlaylistLoaded(result);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Reads the status stored by putStatus, not an instance field, so callers outside the service
	 * see the last state even after it is destroyed; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev531981.app502656.Radio122572.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", result
					.name()));
		}
		return result;
	}

	/**
	 * Prefix of every action and broadcast name used here; senders and receivers must build names
	 * from it for them to match.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.";
	}

	/**
	 * Lets other components supply the playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
	 * broadcast carrying the name; an IOException from the write ends the same way.
	 */
	private void savePlaylist(Playlist toSave, String serverPlaylistFilename) {
		if (toSave == null || serverPlaylistFilename == null
				|| "".equals(serverPlaylistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(serverPlaylistFilename, null);
			return;
		}

		// SAVING is set before the write so onDestroy leaves this loader alone while it runs.
		setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistLoader(toSave);
		if (fileLoader == null) {
			return;
		}

		try {
			fileLoader.save(this, serverPlaylistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(serverPlaylistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(serverPlaylistFilename, null);
		}
	}

	/**
	 * Each status change goes to both the field and preferences, keeping getStatus in step with
	 * what broadcasts report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev531981.app502656.Radio122572.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(name, value.name());
				// commit writes synchronously, so the status is stored before this worker thread
				// moves on to the next step or broadcast.
				edit.commit();
			}
		}
	}

	public Radio122572_PlaylistManager() {
		super("Radio122572_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so they answer from any ContextWrapper without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Utility method for use by other components.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean result = status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean result = status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses the broadcaster, so it must exist before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a write in progress can finish;
		// otherwise a running or pending loader and expander are cancelled as the service stops.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isRunning() || fileLoader.isPending()) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if ((getPackagePrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String serverPlaylistFilename = intent
					.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
			// 86400000 ms is used only when the intent carries no max-age extra.
			final long maxAgeMillisecs = intent.getLongExtra(
					"com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			// A missing or empty name fails before any loader is created.
			if (serverPlaylistFilename == null
					|| "".equals(serverPlaylistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(serverPlaylistFilename, null);
				return;
			}

			Playlist playlist = loadPlaylist(serverPlaylistFilename,
					maxAgeMillisecs);
			// Cancellation is checked after loading, so a playlist read just before a CANCEL
			// arrived is discarded and reported as CANCELLED_LOADING.
			if (cancelled
					|| (fileLoader != null && fileLoader.isCancelled())
					|| (expander != null && expander.isCancelled())
					) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(serverPlaylistFilename, null);
			} else if (playlist == null) {
				// The broadcast carries the status loadPlaylist left, such as STALE or NOT_FOUND,
				// so receivers can tell the reasons apart.
				broadcastPlaylistNotLoaded(serverPlaylistFilename);
			} else {
				if (playlist != null) {
					// Stored in the static field so a later EXPAND or SAVE acts on it.
					currentPlaylist = playlist;
					broadcastPlaylistLoaded(serverPlaylistFilename, playlist);
				}
			}
		} else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local snapshot, so a setCurrentPlaylist call during expansion does not change what
			// this run builds from.
			final Playlist current = currentPlaylist;
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = current.id;

			// All four ids default to 0, and getStringArray throws Resources.NotFoundException for
			// an id that does not exist, so senders must supply all four.
			final int filesResId = intent.getIntExtra(
					"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(
					"com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(
					"com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra(
					"com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(
					"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
			boolean resave = false;
			// Only the empty string blocks resave; a null name can still set it, and savePlaylist
			// then ends with ERROR_SAVING.
			if (!"".equals(filename)) {
				resave = intent.getBooleanExtra(
						"com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			final String serverPlaylistFilename = filename;

			Playlist result = null;
			Resources res = null;
			// A CANCEL that arrived before expansion starts ends the run here, before anything is
			// built.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (current != null
					&& ((res = getResources()) != null)) {
				String site = current.folder;
				// The builder is kept in the field before the long build so onStartCommand and
				// onDestroy can cancel it.
				expander = new Playlist.PlaylistBuilder(current.id, site);
				if (expander != null) {
					String[] stringArray = res.getStringArray(filesResId);
					String[] stringArray2 = res.getStringArray(titlesResId);
					String[] stringArray3 = res
							.getStringArray(descriptionsResId);
					String[] stringArray4 = res
							.getStringArray(trackTypesResId);
					// Make sure all of the current playlist info first is
					// copied to expanded form.
					expander.title = current.title;
					expander.imageUrl = current.imageUrl;
					expander.description = current.description;
					expander.link = current.link;
					result = expander.addTracks(stringArray, stringArray2,
							stringArray3, stringArray4).build();
				}
			}

			// Cancellation is checked before the null result, so a cancelled build reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} 
			if (result == null)  {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} 
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the snapshot current, before currentPlaylist is replaced by
			// result.
			AudioService.onPlaylistExpanded(current);
			if (result != null) {
				currentPlaylist = result;
				broadcastPlaylistExpanded(result.id, result);
			}
			// Saves to the file name from the intent, moving status to SAVING and then to SAVED or
			// ERROR_SAVING.
			if (resave) {
				savePlaylist(result, serverPlaylistFilename);
			}
		} else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
			// SAVE writes whatever playlist is current; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist current = currentPlaylist;
			final String serverPlaylistFilename = intent
					.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
			savePlaylist(current, serverPlaylistFilename);
		} else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Broadcasts the current status as an error, with the file name and the
	 * playlist id when they are given.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		// Construct an Intent tying it to the ACTION (arbitrary event namespace)
		// and adding
		// a data payload.
		Intent intent = new Intent();
		// The status sent is whatever setStatus stored last, so callers set the error status
		// before calling this.
		intent.setAction(getPackagePrefix() + "broadcast.ERROR");
		// The default category needs to be set for implicit intents.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
					playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		// LocalBroadcastManager delivers only to receivers registered within this app's process.
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
		// The default category needs to be set for implicit
		// intents.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String serverPlaylistFilename,
			Playlist playlist) {
		// Construct an Intent tying it to the ACTION (arbitrary event namespace)
		// and adding
		// a data payload.
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
		// The default category needs to be set for implicit intents.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
				serverPlaylistFilename);
		// The playlist object is not put in the intent; it is reachable through
		// getCurrentPlaylist, which was set just before this call.
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String serverPlaylistFilename) {
		// Construct an Intent tying it to the ACTION (arbitrary event namespace)
		// and adding
		// a data payload.
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		// The default category needs to be set for implicit intents.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
				serverPlaylistFilename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
		// The default category needs to be set for implicit
		// intents.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent runs
		// queued intents one at a time on a worker thread, so only here can CANCEL reach work
		// already in progress.
		if (intent != null) {
			// We have to do this here to process the cancel message, so it
			// interrupts any other processing in onHandleIntent.
			final String action = intent.getAction();
			if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop once any loading and expanding is cancelled.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
		// nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
