/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast under the ACTION_BASE prefix. Progress is written
 * to SharedPreferences through setStatus, so the static isLoading, isSaving and isExpanding checks
 * can read it from any component without binding to the service. The loaded or expanded playlist
 * is kept in a static field that outlives the service instance, and ACTION_SAVE writes that field
 * out. A cancel request is caught in onStartCommand on the main thread before it is queued, and it
 * stops running work by flagging the active loader or builder.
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

public class Radio122571_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

	private static final String PREFS = "com.mivorio.dev531981.app502656.Radio122571.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_BASE = "com.mivorio.dev531981.app502656.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel request and never cleared, so any load or expand handled later by the
	 * same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist survives the service, which an IntentService stops once its queue is
	 * empty; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;

	public Radio122571_PlaylistManager() {
		super(Radio122571_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio122571_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check in loadPlaylist, so the file is read
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts as both loading and saving, since an expand can end with a save of the
		// expanded playlist.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; saveStatus stores enum names, so valueOf maps
	 * them back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s;
		SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			s = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		} else {
			s = PlaylistStatus.UNKNOWN;
		}
		return s;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because savePlaylist then holds the saver in
		// playlistFile; the builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, and it is used only when the intent has no max-age
				// extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from any source (the flag, the loader or the builder) wins over the
					// result and is reported as CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is the compressed form, whose tracks are rebuilt from four
				// parallel string-array resources named in the intent.
				Playlist compressedPlaylist = getCurrentPlaylist();
				String compressedPlaylistId = null;
				Playlist playableExpandedPlaylist = null;
				if (compressedPlaylist != null) {
					compressedPlaylistId = compressedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressedPlaylist.id);
						return;
					} else if (compressedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(compressedPlaylist.id, compressedPlaylist.folder);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Playback settings are copied from the compressed playlist; only
								// the track list comes from the resources.
								playlistExpander.equaliser = compressedPlaylist.equaliser;
								playlistExpander.repeat = compressedPlaylist.repeat;
								playlistExpander.shuffle = compressedPlaylist.shuffle;
								playlistExpander.skipLimit = compressedPlaylist.skipLimit;
								playableExpandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during addTracks or build is seen only through the
					// builder, because the cancelled flag was checked before the builder existed.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressedPlaylist.id);
					} else {
						if (playableExpandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the compressed playlist. currentPlaylist is
							// swapped to the expanded one before the broadcast, so receivers
							// calling getCurrentPlaylist see the new list.
							AudioService.onPlaylistExpanded(compressedPlaylist);
							if (playableExpandedPlaylist != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playableExpandedPlaylist;
								bcast.putExtra(EXTRA_PLAYLIST_ID, playableExpandedPlaylist.id);
								broadcaster.sendBroadcast(bcast);
							}
							// Saving moves the status on to SAVING and then to SAVED or
							// ERROR_SAVING, so EXPANDED is not the final stored state here.
							if (saveAfterExpanding) {
								savePlaylist(playableExpandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, compressedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand left in the static field; a null playlist
				// or an empty filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				//try to interrupt whatever we're doing
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why a request failed, for example CANCELLED_LOADING
		// versus ERROR_LOADING.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(bcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcast);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_LOADED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced before sending, so receivers see the new one when
			// they handle the broadcast.
			currentPlaylist = playlist;
			bcast.putExtra(EXTRA_FILENAME, filename);
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(bcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bcast);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Kept in memory for this instance's broadcasts and in preferences for the static readers.
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisSecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taking the time before loading keeps the load's own duration out of the file's
				// age.
				final long timeStamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: with a one-day limit, a file stamped 25 hours earlier has an age of
					// 90000000 ms, which is above 86400000, so it is STALE and null is returned. A
					// negative age, from a timestamp in the future, is also stale.
					final long age = timeStamp - playlistFile.timestamp;
					if (maxAgeMillisSecs > 0 && (age < 0 || age > maxAgeMillisSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read only from a fresh file, and AudioService is told
						// before the caller sends the loaded broadcast.
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saver is kept in playlistFile, where a cancel request can flag it; onDestroy
			// skips it while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Success returns early; invalid input and an IOException both fall through to
					// the shared error report below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
