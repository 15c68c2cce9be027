/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a PlaylistStatus in a
 * volatile field and in private SharedPreferences. A load request reads a file through a
 * PlaylistLoader and rejects it as STALE if it is too old. On success the playlist is published as
 * the static sharedPlaylist. An expand request rebuilds that shared playlist with tracks from four
 * string-array resources and can then save the result. Cancel requests arrive through
 * onStartCommand on the main thread, which flags the active loader or builder so the worker thread
 * sees it. The static getters let other components read the last persisted status and the shared
 * playlist without a service instance.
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
public class Radio192401_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the status; getPrefsName returns it with a
	 * trailing dot.
	 */
	private static final String PREFS_NAME =
			"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum name() and from which getStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader or saver in use so onStartCommand and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand on this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	// Shared playlist
	private static Playlist sharedPlaylist;

	// IntentService can perform (potentially) long-running tasks in a
	// service on a separate handler thread.
	private static final String ACTION_LOAD =
			"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them, each with
	 * CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.ERROR";

	/**
	 * The filename key is used both in request intents and in the broadcasts sent back.
	 */
	private static final String EXTRA_PARAM_FILENAME =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_FILES_RES_ID =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_PLAYLISTID =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the status name() as it stood when the broadcast was sent.
	 */
	private static final String EXTRA_PARAM_STATUS =
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";


	public Radio192401_PlaylistManager() {
		super("Radio192401_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the age check off, because loadPlaylist marks a playlist STALE only
	 * when maxAgeInMillis > 0.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio192401_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, fileName);

		// Loaded playlists are never stale
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent, because queued intents wait behind the
		// running job and the cancel would arrive only after that job had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued, so it later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// If the extra is absent the age limit defaults to 24 hours; buildLoadIntent
				// always sends 0.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
						86400000L);   // 24 hours
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation takes priority: even a loaded playlist is dropped, and
					// sharedPlaylist stays unchanged.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						// Carries whatever status loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell the causes apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Read once into a local so a concurrent setSharedPlaylist cannot swap the
				// playlist in the middle of the expansion.
				final Playlist currentPlaylist = sharedPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					final int filesResourceId =
							intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
					final int titlesResourceId =
							intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
					final int descriptionsResourceId =
							intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId =
							intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					// A save happens only when the extra is true; savePlaylist itself rejects null
					// or empty names with ERROR_SAVING.
					final boolean savePlaylist =
							!"".equals(filename) &&
									intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel that came earlier skips
					// the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current id and folder, and the metadata copied
							// below carries over to the expanded playlist.
							playlistExpander = new Playlist.PlaylistBuilder(
									currentPlaylist.id, currentPlaylist.folder);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions =
										resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.link = currentPlaylist.link;

								// newPlaylist stays null when resources are unavailable, which
								// leads to ERROR_EXPANDING below.
								newPlaylist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Check for cancellation again in case the call to build returned
					// before noticing the cancellation
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						// Order matters: AudioService is told first, then the broadcast replaces
						// sharedPlaylist, then an optional save moves the status from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// Let the audio service know about the expanded playlist
						AudioService.onPlaylistExpanded(currentPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (savePlaylist) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no shared playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Writes the current shared playlist; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Already handled via onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so every broadcast helper can use
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader is the saver created in savePlaylist, so it is left alone;
		// the builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns null on cancellation, failure, a stale file, a missing file or an IOException; the
	 * status it sets tells which.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the age is measured from the moment the request
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Interrupted or cancelled
				}
				else {
					long time = currentTimeMillis - playlistLoader.timestamp;
					// Example: with a max age of 86400000 and a timestamp 25 hours old, time is
					// 90000000, which exceeds the limit, so the status is STALE and nothing is
					// read. A negative time, from a timestamp in the future, is also treated as
					// stale.
					if (maxAgeInMillis > 0 && (time < 0 || time > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is read only after the age check passes, and AudioService
						// hears about it before the caller broadcasts it.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Let the audio service know about the new playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success returns early; every other path, whether null or empty arguments or an IOException,
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader with a saver that wraps p, which is the object onDestroy
			// spares while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * This is the only writer of the status, and it keeps the field and the persisted preference
	 * in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}

	/**
	 * sharedPlaylist is set before sending, so receivers that call getSharedPlaylist see the new
	 * playlist; a null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Store shared playlist here
			sharedPlaylist = newPlaylist;
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLISTID, newPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Store shared playlist here
			sharedPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLISTID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);

		// Don't store playlist as shared here as expanded playlist is stored when expansion completes
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PARAM_PLAYLISTID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatusPref(String prefName, PlaylistStatus prefValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefName, prefValue.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value once setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	// Static getters

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	static void setSharedPlaylist(Playlist sharedPlaylist) {
		Radio192401_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * context without the service running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
