/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is stored as a PlaylistStatus name in private SharedPreferences, and results go out
 * through LocalBroadcastManager. The static currentPlaylist links the actions: a successful load
 * or expansion sets it, and expansion and saving read it. Other components start work with
 * createLoadIntent and check progress through readStatus and the isExpanding-style helpers, which
 * read the stored status rather than this instance. A CANCEL intent is handled in onStartCommand
 * on the main thread, so it can flag and cancel the loader or builder while a queued request is
 * still running.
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

public class Radio122546_PlaylistManager extends IntentService {
	public Radio122546_PlaylistManager() {
		super("Radio122546_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit, so
	 * any successfully read file is accepted.
	 */
	static Intent createLoadIntent(Context context,
			String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio122546_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);			
		return intent;
	}

	/**
	 * Returns the status written by setStatus, or UNKNOWN when none has been stored yet; valueOf
	 * matches because saveStatus in this class writes only enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getPrefsName() {
		return "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	
	/**
	 * Preferences file shared by the worker-thread writes in saveStatus and the static readers
	 * such as readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
	 * setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel whichever is in progress from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker after loading and before
	 * expanding; it is not reset in this class, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives service instances and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Returns the playlist only if the load succeeded and the file's timestamp is within
	 * maxAgeMillisecs; otherwise it returns null with the reason left in status. If the loader
	 * ends cancelled or failed without throwing, status is left unchanged, which during a LOAD
	 * request is LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from this moment, taken before load runs.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = timeNow - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped 2 hours ago gives
					// ageMillis 7,200,000 and is FRESH, while one 25 hours old is STALE. A
					// timestamp later than timeNow gives a negative age, which is STALE unless the
					// limit is 0 or less.
					if (maxAgeMillisecs <= 0	|| (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified after status is FRESH; currentPlaylist is set
						// later, when onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);		
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching the
	 * disk; otherwise it writes through a PlaylistLoader wrapping the playlist and broadcasts
	 * SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);	
				}
			}
		}
	}

	/**
	 * The STATUS extra is the current status, so callers set the specific error status before
	 * calling this; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);		
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);	
	}

	/**
	 * Updates the in-memory status and persists it; commit writes synchronously, so a readStatus
	 * call elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not an instance field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Radio122546_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio122546_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio122546_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, and onHandleIntent runs only after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while status is SAVING, so a loader being used for a
		// save is left untouched.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread for each start, so CANCEL takes effect while onHandleIntent may be
	 * busy with an earlier request. The CANCEL intent is still passed to super and queued, but
	 * onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}			
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		} 
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day (1000*60*60*24 = 86,400,000 ms);
				// createLoadIntent always sends 0, meaning no limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);

				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFileName, maxAge);
					// Cancellation is checked before the result, so a load cancelled after the
					// playlist was read still reports CANCELLED_LOADING and does not become
					// currentPlaylist.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(playlistFileName, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, playlistFileName);
					} else {
						// Covers STALE, NOT_FOUND, ERROR_LOADING and a loader that failed without
						// throwing; the STATUS extra tells receivers which one.
						broadcastPlaylistNotLoaded(playlistFileName);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on currentPlaylist, so it needs a prior successful load,
				// expansion or setCurrentPlaylist call.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldPlaylistId = oldPlaylist.id;
				// Missing resource-id extras default to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;				
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (oldPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// The builder starts from the old playlist's id, folder, title,
						// description and type, then adds the tracks read from the four
						// string-array resources.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.folder = oldPlaylist.folder;
							expander.title = oldPlaylist.title;
							expander.description = oldPlaylist.description;
							expander.type = oldPlaylist.type;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A builder cancelled by onStartCommand takes precedence over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist being replaced; the broadcast then makes
					// the expanded one currentPlaylist before any save.
					AudioService.onPlaylistExpanded(oldPlaylist);
					broadcastPlaylistExpanded(playlist);
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			}
		}
	}

	/**
	 * Besides broadcasting, this is where a loaded playlist becomes currentPlaylist, assigned
	 * before sending so receivers can read it via getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
}
