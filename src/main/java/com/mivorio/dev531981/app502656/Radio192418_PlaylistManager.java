/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action; loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, and the expand branch
 * builds a larger playlist with a Playlist.PlaylistBuilder from string-array resources. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static getStatus helpers let other components poll progress. The playlist that last loaded or
 * expanded is kept in a static field shared by all callers. Cancel requests are acted on in
 * onStartCommand, on the main thread, by flagging the running loader or builder.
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

public class Radio192418_PlaylistManager extends IntentService {

	public static String getPackagePrefix() {
		return "com.mivorio.dev531981.app502656.Radio192418.PlaylistManager.";
	}
	
	/**
	 * Broadcast actions sent through LocalBroadcastManager; each carries CATEGORY_DEFAULT, and the
	 * error and not-loaded ones also carry the status name in EXTRA_STATUS.
	 */
	public static final String ACTION_BROADCAST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	/**
	 * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on earlier, in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
	
	/**
	 * Maximum playlist age in milliseconds; a missing extra means one day, and zero or less turns
	 * the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Ids of four parallel string-array resources, passed straight to Resources.getStringArray
	 * when expanding, so an expand intent should carry all four.
	 */
	public static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file holding the persisted status under the key STATUS.
	 */
	static final String PREFS = "com.mivorio.dev531981.app502656.Radio192418.PlaylistManager";

	/**
	 * Last loaded or expanded playlist; static, so it outlives each service instance and is read
	 * by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	public Radio192418_PlaylistManager() {
		super("Radio192418_PlaylistManager");
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While saving, the loader field holds the saving loader, so it is left running and only
		// the builder is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null
			&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
	
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The zero maximum age makes loadPlaylist skip the staleness check, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio192418_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the stored playlist must be less than a day old.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
							
				if (filename != null 
					&& !"".equals(filename)) {
					
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loading because a cancel may arrive through onStartCommand while
				// loadPlaylist is still reading the file.
				if (cancelled 
					|| (loader != null 
							&& loader.isCancelled())
					|| (expander != null
							&& expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null playlist leaves the status as NOT_FOUND, STALE, ERROR_LOADING, or still
				// LOADING when the loader reported failure, and that name goes into the not-loaded
				// broadcast.
				if (playlist != null) {
					notifyPlaylistLoaded(playlist, filename);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(Radio192418_PlaylistManager.ACTION_BROADCAST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Radio192418_PlaylistManager.EXTRA_STATUS, status.name());
					broadcast.putExtra(Radio192418_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the static current playlist, so a load must have succeeded
				// first.
				Playlist originalPlaylist = Radio192418_PlaylistManager.getCurrentPlaylist();
				Playlist updatedPlaylist = null;
				String playlistId = null;
				
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = false;
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						savePlaylist = true;
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
								
							// The builder is kept in the field so a cancel request can reach it
							// while addTracks or build runs.
							expander = 
									new Playlist.PlaylistBuilder(
											originalPlaylist.id,
											originalPlaylist.folder);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
						
								// Copies the original's metadata so the expanded playlist keeps
								// it; only the tracks come from the resources.
								expander.rootPath = originalPlaylist.rootPath;
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.category = originalPlaylist.category;
								expander.description = originalPlaylist.description;
								
								updatedPlaylist = 
										expander
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
							}
						}
					}		
			
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (updatedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist before
						// notifyPlaylistExpanded replaces the current one and broadcasts.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (updatedPlaylist != null) {
							notifyPlaylistExpanded(updatedPlaylist);
						}
						
						if (savePlaylist) {
							savePlaylist(updatedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				// The status is set before the save so that onDestroy, seeing SAVING, leaves the
				// loader alone.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * IntentService calls this on the main thread for every start, so a cancel is seen at once
	 * even while the worker is busy with an earlier intent; the cancel intent is then passed to
	 * the super call like any other.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
		
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
	
				// Cancel the IntentService
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A loader that already reports cancelled or failed gives no playlist, and the
				// status is left unchanged.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				// Example: now 10,000 and loader.timestamp 4,000 give an age of 6,000; with maxAge
				// 5,000 the playlist is STALE, and a timestamp later than now also counts as
				// stale.
				long age = now - loader.timestamp;
				
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// Too old!
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The playlist is read only after it passed the age check, and AudioService is
				// told before the loaded broadcast goes out.
				Playlist playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
				
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			} 
		}
		
		return null;
		
	}
	
	/**
	 * Any path that does not reach a successful save falls through to ERROR_SAVING: a null
	 * playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null) {
			if (filename != null 
				&& !"".equals(filename)) {

				setStatus(PlaylistStatus.SAVING);
				// The new loader replaces any earlier one in the field, so a cancel request now
				// reaches the saving loader.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
					
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					notifyPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	this.setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
}

	static boolean isLoadingOrExpanding(ContextWrapper context2) {
		PlaylistStatus status = getStatus(context2);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context2) {
		PlaylistStatus status = getStatus(context2);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status persisted by setStatus; an absent key gives UNKNOWN. The stored string must
	 * be a PlaylistStatus name, since valueOf throws on any other.
	 */
	static PlaylistStatus getStatus(ContextWrapper context2) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context2.getSharedPreferences(PREFS, MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		} 
		
		return status;
	}

	/**
	 * Keeps the field for broadcasts and persists the name with commit, which writes
	 * synchronously, so getStatus sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
		
	private void notifyPlaylistLoaded(Playlist playlist, String filename) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(Radio192418_PlaylistManager.ACTION_BROADCAST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before sending, so a receiver calling getCurrentPlaylist sees
		// the new one.
		setCurrentPlaylist(playlist);
		broadcast.putExtra(Radio192418_PlaylistManager.EXTRA_FILENAME, filename);
		broadcast.putExtra(Radio192418_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);

	}
	
	private void notifyPlaylistSaved(String filename) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(Radio192418_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio192418_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
		
	}
	
	private void notifyPlaylistExpanded(Playlist playlist) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(Radio192418_PlaylistManager.ACTION_BROADCAST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		broadcast.putExtra(Radio192418_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);

	}
	
	/**
	 * Carries whatever status is current when it is sent, so callers set the status first;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(Radio192418_PlaylistManager.ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio192418_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Radio192418_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio192418_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);

	}
}
