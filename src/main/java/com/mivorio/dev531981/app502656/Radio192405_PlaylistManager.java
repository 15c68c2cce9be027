/*
 * Runs playlist jobs in the background as an IntentService: loading a saved playlist, expanding
 * the current playlist with tracks from string-array resources, and saving it. Each job moves a
 * status through PlaylistStatus values. The status is kept both in a field and in private
 * SharedPreferences, so the static helpers can read it from any component. Each job then sends a
 * local broadcast whose action starts with the shared prefix. A loaded or expanded playlist is
 * held in a static field, so expand and save work on whatever a load or setCurrentPlaylist last
 * put there. Cancel requests are handled on the main thread in onStartCommand, which flags the job
 * that is running.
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

public class Radio192405_PlaylistManager extends IntentService
{
	/**
	 * Preferences file and key holding the last status name; setStatus writes it and readStatus
	 * reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192405.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String BASE_ACTION = "com.mivorio.dev531981.app502656.Radio192405.PlaylistManager.";
	private static final String LOAD_ACTION  = BASE_ACTION + "action.LOAD";
	private static final String EXPAND_ACTION  = BASE_ACTION + "action.EXPAND";
	private static final String SAVE_ACTION = BASE_ACTION + "action.SAVE";
	private static final String CANCEL_ACTION = BASE_ACTION + "action.CANCEL";	

	private static final String BASE_BROADCAST   = BASE_ACTION + "broadcast.";	
	private static final String PLAYLIST_LOADED  = BASE_BROADCAST + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED  = BASE_BROADCAST + "PLAYLIST_NOT_LOADED";		
	private static final String PLAYLIST_EXPANDED  = BASE_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED   = BASE_BROADCAST + "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST  = BASE_BROADCAST + "ERROR";

	private static final String EXTRA_BASE = "com.mivorio.dev531981.app502656.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_UID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used when a load intent has no max-age extra: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Shared by every instance and by the static accessors, so it outlives a stopped service for
	 * as long as the class stays loaded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds a LOAD request for fileName; the caller starts the service with it.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		final Intent intent = new Intent(LOAD_ACTION, null, context, Radio192405_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// a max age of zero accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
	 * with valueOf, so any component with a ContextWrapper can poll progress without talking to
	 * the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null &&
			sp.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * BASE_ACTION also starts every broadcast action, so receivers can match results by this
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return  BASE_ACTION;
	}

	/**
	 * Volatile because the main thread writes these in onStartCommand and onDestroy while
	 * onHandleIntent reads them on the worker thread. playlistStore holds the loader during a load
	 * and the saver during a save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a CANCEL request and never cleared in this class, so it stops any later load or
	 * expand handled by the same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the last status, read when broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio192405_PlaylistManager()
	{
		super("Radio192405_PlaylistManager");
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job currently
	 * running in onHandleIntent instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				// The CANCEL intent is still passed to super and so queued; onHandleIntent ignores
				// it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING, playlistStore holds the saver, so it is left alone and only a
	 * pending or running loader is marked cancelled. A builder still working is cancelled in every
	 * case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isPending() ||
					playlistStore.isRunning())
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null)
		{
			if (playlistBuilder.isPending() ||
				playlistBuilder.isRunning())
				playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on one worker thread, one intent at a time, in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent passes 0, which turns
				// off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (fileName != null &&
					!"".equals(fileName))
				{
					final Playlist oldPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// Checked before the null result, so a load that ended because of a cancel
					// reports CANCELLED_LOADING instead of NOT_LOADED.
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);
						return;
					}
					else if (oldPlaylist == null)
					{
						// The status extra tells why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING from loadPlaylist, or still LOADING when the loader
						// reports failure without throwing.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}

					if (oldPlaylist != null)
					{
						if (oldPlaylist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = oldPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_UID, oldPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					}
				}
				else
				{
					// Reached for a null or empty file name, before any loader is made.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
					return;
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so the whole expansion works on one playlist even if
				// setCurrentPlaylist changes the field meanwhile.
				final Playlist source = currentPlaylist;
				final Playlist newPlaylist;

				if (source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String oldPlaylistUid = source.id;

				// Each ID must name a string array; the four arrays are passed to addTracks in
				// this order.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// True when the flag is set and the name is not empty; a null name passes here and
				// is then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(savePlaylistFileName)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The builder reuses the source's id and folder, and the next lines copy
						// its title, background, category and tags, so the expanded playlist keeps
						// the id of the one it replaces.
						playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.folder);						
						if (playlistBuilder != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistBuilder.title = source.title;
							playlistBuilder.trackBackground = source.trackBackground;
							playlistBuilder.streamCategory = source.streamCategory;
							playlistBuilder.tags = source.tags;
							newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else
							newPlaylist = null;
					}
					else
						newPlaylist = null;
				}
				else
					newPlaylist = null;

				// A cancel from onStartCommand during addTracks or build is caught here, before
				// the result replaces currentPlaylist.
				if (playlistBuilder != null && playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistUid);
					return;
				}

				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Notified with the source playlist, before currentPlaylist is switched to the
					// expanded one.
					AudioService.onPlaylistExpanded(source);
					if (newPlaylist != null)
					{
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_UID, newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs in this same job, so the status goes on from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, savePlaylistFileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistUid);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				final Playlist oldPlaylist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(oldPlaylist, fileName);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the stored playlist or null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING on the
	 * way; a cancelled or failed loader returns null without changing the status.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAgeMillisecs)
	{
		Playlist newPlaylist = null;

		playlistStore = new Playlist.PlaylistLoader();						
		if (playlistStore != null)
		{
			try
			{
				// Taken before load, so the time spent reading the file is not counted in the age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (playlistStore.isCancelled() ||
					playlistStore.hasFailed())
					newPlaylist = null;
				else
				{
					// With a positive limit, a playlist is stale when its timestamp lies in the
					// future or is older than the limit. For example, with the one-day limit of
					// 86,400,000 ms, a timestamp 90,000,000 ms old is past the limit, so the
					// method returns null with STALE.
					long ageMillisecs = now - playlistStore.timestamp;
					if (maxAgeMillisecs > 0 &&
						(ageMillisecs < 0 ||
						ageMillisecs > maxAgeMillisecs))
					{
						newPlaylist = null;
						setStatus(PlaylistStatus.STALE);
						return newPlaylist;
					}
					// The playlist is read only here, after the age check passes.
					newPlaylist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			}
			catch (FileNotFoundException e)
			{
				newPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Both extras are optional; the current status name is always included so receivers can tell
	 * which step failed.
	 */
	private void broadcastError(final String fileName, final String newPlaylistUid)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (newPlaylistUid != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_UID, newPlaylistUid);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Writes the field and the preferences together, so the static readers and later broadcasts
	 * agree.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(STATUS_KEY,newStatus);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key,value.name());
				// commit writes synchronously, so the status is stored before the job goes on.
				editor.commit();
			}
		}
	}

	/**
	 * These static accessors let other components read or replace the shared playlist that expand
	 * and save work on.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist newPlaylist, final String fileName)
	{
		if (newPlaylist == null ||
			fileName == null ||
			"".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader reference, so a cancel or onDestroy from here on acts on this saver
		// rather than on an earlier loader.
		playlistStore = new Playlist.PlaylistLoader(newPlaylist);
		if (playlistStore != null)
		{
			try
			{
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName,null);
			}
		}
	}
}
