/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request records a PlaylistStatus both in
 * a field and in a private SharedPreferences file, so other components can check progress through
 * the static readStatus helpers. The current playlist lives in a static field shared across
 * service instances: a load sets it, an expand replaces it with the expanded copy, and a save
 * writes it to a file. A cancel intent is caught in onStartCommand on the main thread, which flags
 * the loader and builder that are running on the worker thread.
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
 * 
 */
public class Radio192417_PlaylistManager extends IntentService {
	// Intents this class handles
	public static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.action.CANCEL";

	// Broadcasts this class send
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load finishes uncancelled but yields no playlist; its status extra tells why,
	 * for example STALE or NOT_FOUND.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.ERROR";

	// Keys for intent extras
	public static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or below turns off the staleness check. When the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These four extras are resource ids of string arrays, read as parallel arrays when expanding.
	 * Each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Private memory
	private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager";
	private static final String KEY_PREFIX = "com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.";
	/**
	 * The status is stored under this key as the enum constant's name.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	
	/**
	 * Static, so the playlist outlives a single service instance and the static accessors can
	 * reach it from other code.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * The volatile fields are written on the worker thread and read or changed from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Radio192417_PlaylistManager() {
		// The string names the worker thread.
		super("Radio192417_PlaylistManager");
	}


	// Utility routines to create intents with proper contents for this class.
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio192417_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so a saved file of any age is accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}


	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				final long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without an exception, the method returns
				// null and leaves the status the caller set.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before
					// loadStart, loadAge exceeds maxAge and the file is STALE. A timestamp later
					// than loadStart gives a negative age, which is also treated as stale.
					final long loadAge = loadStart - loader.timestamp;
					if ((0 < maxAge) && ((loadAge < 0L) || (maxAge < loadAge))) {
						pl = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException nf) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			ps = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
		// an error broadcast.
		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below. That path is reached only on bad
				// arguments or an IOException.
				return;
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus ps) {
		// The field serves this instance, for example in onDestroy. The preference serves callers
		// of readStatus.
		status = ps;
		writeStatusPref(STATUS_KEY, ps);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref(final String key, final PlaylistStatus ps) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor e = prefs.edit();
			if (null != e) {
				e.putString(key, ps.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				e.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status most recently set, so receivers learn which stage failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != id) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted value, not the field, so they work without a live service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before onHandleIntent runs any request.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is not cancelled. A running or pending expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((null != loader) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected
	void onHandleIntent(Intent intent) {
		
		Playlist loadedPlayList = null;
		
    	if (intent == null) {
    		return;
    	}
    	
    	final String actionStr = intent.getAction();
    	if (ACTION_LOAD.equals(actionStr)) {
    		setStatus(PlaylistStatus.LOADING);
    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    		// Intents built by createLoadIntent pass 0, so this one-day default applies only to
    		// intents built elsewhere.
    		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
    		if ((null != fileName) && !"".equals(fileName)) {
    			loadedPlayList = loadPlaylist(fileName, maxAge);
        		// The cancel flag, a cancelled loader or a cancelled expander each turn the result
        		// into CANCELLED_LOADING.
        		if (!cancelled && ((null == loader) || !loader.isCancelled()) && ((null == expander) || !expander.isCancelled())) {
            		if (null != loadedPlayList) {
            			final Playlist pl = loadedPlayList;
                    	if (null != pl) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers can fetch
                            // the playlist through getLoadedPlaylist.
                            loadedPlaylist = pl;
                            newIntent.putExtra(EXTRA_FILENAME, fileName);
                    		newIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    		broadcastManager.sendBroadcast(newIntent);
                    	}
            		} else {
                		final Intent newIntent = new Intent();
                		newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
                		// the loader stopped without an exception.
                		newIntent.putExtra(EXTRA_STATUS, status.name());
                		newIntent.putExtra(EXTRA_FILENAME, fileName);
                		broadcastManager.sendBroadcast(newIntent);
            		}
        		} else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
        		}
    		} else {
        		// Reached when the filename extra is missing or empty.
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(fileName, null);
    		}
    	} else if (ACTION_EXPAND.equals(actionStr)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expansion starts from the playlist left in the static field by an earlier load or
    		// expand.
    		loadedPlayList = Radio192417_PlaylistManager.getLoadedPlaylist();
        	if (null != loadedPlayList) {
        		final String srcId = loadedPlayList.id;
        		final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saving needs both the flag and a filename that is not empty. A null filename
        		// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
        		final boolean saveAfterExpanding = !"".equals(destFilename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        		Playlist expandedPlaylist = null;
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, loadedPlayList.id);
        			return;
        		} else if (null != loadedPlayList) {
            		final Resources res = getResources();
            		if (null != res) {
            			// The builder keeps the source id and folder. The four copied fields carry
            			// the source's attributes, options, settings and properties into the
            			// expanded playlist.
            			expander = new Playlist.PlaylistBuilder(loadedPlayList.id, loadedPlayList.folder);
                		if (null != expander) {
    	            		final String files[] = res.getStringArray(filesRes);
    	            		final String titles[] = res.getStringArray(titlesRes);
    	            		final String descriptions[] = res.getStringArray(descriptionsRes);
    	            		final String trackTypes[] = res.getStringArray(trackTypesRes);
    	            		expander.attributes = loadedPlayList.attributes;
    	            		expander.options = loadedPlayList.options;
    	            		expander.settings = loadedPlayList.settings;
    	            		expander.properties = loadedPlayList.properties;
    	            		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                		}
            		}
        		}
        		// Cancellation is checked after the build, so a cancel that arrives during
        		// addTracks overrides a built result.
        		if ((null != expander) && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, srcId);
        		}
        		else if (null != expandedPlaylist) {
    				setStatus(PlaylistStatus.EXPANDED);
    				// AudioService receives the playlist object from before the expansion, and the
    				// static field is replaced afterwards.
    				AudioService.onPlaylistExpanded(loadedPlayList);
		    		if (null != expandedPlaylist) {
		    			final Playlist pl = expandedPlaylist;
		            	final Intent newIntent = new Intent();
		            	newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		            	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	loadedPlaylist = expandedPlaylist;
		            	newIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		            	broadcastManager.sendBroadcast(newIntent);
		    		}
					if (saveAfterExpanding) {
						// The save sends its own SAVED or ERROR broadcast after the EXPANDED
						// broadcast.
						savePlaylist(expandedPlaylist, destFilename);
					}
        		} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, srcId);
        		}
        	} else {
				// Reached when no playlist has been loaded yet.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
        	}
    	} else if (ACTION_SAVE.equals(actionStr)) {
    		// savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING when
    		// they are not.
    		setStatus(PlaylistStatus.SAVING);
    		loadedPlayList = Radio192417_PlaylistManager.getLoadedPlaylist();
        	savePlaylist(loadedPlayList, intent.getStringExtra(EXTRA_FILENAME));
    	} else if (ACTION_CANCEL.equals(actionStr)) {
    		// Nothing to do -- just return
    	}
	}


	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so it can flag work already
		// running on the worker thread. The cancel intent still reaches onHandleIntent, where it
		// does nothing. The cancelled flag is never reset, so later loads and expands on this
		// instance report cancellation.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any pending or running
			// expander again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
