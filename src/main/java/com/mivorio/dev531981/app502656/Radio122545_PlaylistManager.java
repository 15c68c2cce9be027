/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, choosing the job
 * from the intent action built on getActionPrefix. Each step records a PlaylistStatus in the
 * volatile field and in shared preferences, so the static is* helpers can report progress to any
 * ContextWrapper without binding to the service. Results go out as local broadcasts, and a loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then work on.
 * A CANCEL intent is acted on in onStartCommand on the main thread, setting flags that the worker
 * checks after loading and around expansion.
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

public class Radio122545_PlaylistManager extends IntentService
{
	/**
	 * Created in onCreate; every result and error is sent through it, so receivers must register
	 * with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy on the
	 * main thread read it to cancel; saving also reuses this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Holds the value last passed to setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance within the process; it is set by the loaded and
	 * expanded broadcasts and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Radio122545_PlaylistManager()
	{
		super("Radio122545_PlaylistManager");

	}

	/**
	 * The trailing dot lets actions be appended directly; without that dot the prefix is also the
	 * shared preferences file name.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev531981.app502656" + ".Radio122545.PlaylistManager.";
	}
	
	/**
	 * These checks read the persisted status rather than the instance field, so they work while no
	 * service instance exists.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus readStatus = readStatus(c);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus readStatus = readStatus(c);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist; 
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;		
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		// A maximum age of 0 turns off the staleness test in loadPlaylist, since it only applies
		// when the age is above 0.
		return new Intent(Radio122545_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio122545_PlaylistManager.class)
			.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", fileName)
			.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish when the service is destroyed, while loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))		
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent may be busy with a queued job; the
			// intent is still passed to super, where its onHandleIntent branch does nothing.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

		if (intent == null)
			return;

		final String action = intent.getAction();

		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
			// Without the extra, the maximum age is 86400000 ms, which is 24 hours.
			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			final Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
			
			// Cancellation is checked only after loadPlaylist returns, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was read.
			if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (p != null)
			{
				broadcastPlaylistLoaded(p, fileName);
			}
			else
			{
				// The status sent here tells why nothing was loaded, such as NOT_FOUND, STALE or
				// ERROR_LOADING; a loader that failed or was cancelled leaves it at LOADING.
				broadcastPlaylistNotLoaded(p, fileName);
			}
		} // if
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND needs a playlist already set by a LOAD or setCurrentPlaylist; without one it
			// reports ERROR_EXPANDING.
			final Playlist p = getCurrentPlaylist();
			final String playlistId = p == null ? null : p.id;      

			if (p == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			final Playlist expandedPlaylist;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				expandedPlaylist = null;
				return;
			}
			else
			{
				expandedPlaylist = expand(intent, p);
			}

			// A cancel that arrives while the builder runs is caught here, after build has
			// returned.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
								
				// AudioService is given the source playlist, while the expanded one is broadcast
				// and becomes current.
				AudioService.onPlaylistExpanded(p);

				broadcastPlaylistExpanded(playlistId, expandedPlaylist);
				
				final String fileName = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
				// A missing file name passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName)
					&& intent.getBooleanExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, fileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final Playlist p = getCurrentPlaylist();
			final String fileName = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
			// Saves the current playlist; a null playlist or file name ends in ERROR_SAVING.
			savePlaylist(p, fileName);		
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
		{								
		}
	}

	private Playlist loadPlaylist(String fileName, final long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		// A fresh loader each call, kept in the field so a CANCEL or onDestroy can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();

		if (loader == null)
		{
			return loadedPlaylist;
		}

		try
		{
			long timestamp = System.currentTimeMillis();
			loader.load(this, fileName);
			// A cancelled or failed loader gives a null result and leaves the status at LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return loadedPlaylist;
			// Example: with a maximum of 86400000 ms and a file timestamp 90000000 ms old, the
			// playlist is STALE; a timestamp in the future gives a negative age and is stale too.
			long ageMillisecs = timestamp - loader.timestamp;
			boolean stale = maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs);
			if (stale)
			{
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}
			// The playlist is read only after the freshness check, so a stale file is never
			// parsed.
			loadedPlaylist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(loadedPlaylist);			
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
			// rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	private Playlist expand(Intent intent, final Playlist p)
	{
		Playlist expandedPlaylist = null;

		if (p != null)
		{
			Resources resources = getResources();
			if (resources != null)
			{
				// The builder takes id and folder from the source playlist, and the fields below
				// copy the remaining attributes.
				expander = new Playlist.PlaylistBuilder(p.id, p.folder);

				if (expander != null)
				{
					// Each of the four extras must name a string-array resource; getStringArray
					// throws Resources.NotFoundException for an id with no resource, and 0 is the
					// default.
					int filesResId = intent
						.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
						.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
						.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent
						.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);

					// Copy the source playlist's attributes into the builder
					expander.description = p.description;
					expander.image = p.image;
					expander.author = p.author;
					expander.link = p.link;

					expandedPlaylist = expander
						.addTracks(files, titles, descriptions, trackTypes)
						.build();

				} // if

			} // if
		} // if
		return expandedPlaylist;
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);		
	}
	
	private void broadcastError(final String fileName, final String playlistId)
	{
		Intent mapIntent = new Intent();
		mapIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		mapIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which stage failed; the file name and playlist ID
		// are added only when known.
		mapIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			mapIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			mapIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(mapIntent);
	}

	private void broadcastPlaylistNotLoaded(Playlist p, String fileName)
	{
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", status.name());
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(Playlist p, String fileName)
	{
		if (p == null)
			return;

		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending so a receiver calling getCurrentPlaylist sees
		// the new one.
		setCurrentPlaylist(p);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", p.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(final String playlistId, Playlist p)
	{				
		if (p == null)
			return;
		
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(p);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", p.id);

		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The field and the stored copy are kept in step so the static readers and the broadcasts
	 * agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);				
	}

	/**
	 * A missing key yields UNKNOWN; a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus r = PlaylistStatus.UNKNOWN;

		final SharedPreferences appPrefs = c
			.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

		if (appPrefs != null)
		{
			if (appPrefs.contains("STATUS"))
			{

				final String s = appPrefs
					.getString("STATUS", PlaylistStatus.UNKNOWN.name());

				r = PlaylistStatus.valueOf(s);
			}
		}

		return r;
	}

	private void storeStatus(final String key, final PlaylistStatus value)
	{
		final SharedPreferences appPrefs = this
			.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (appPrefs != null)
		{
			final SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current once setStatus returns.
				editor.commit();
			} // if
		} // if
	}

	private void savePlaylist(Playlist p, String fileName)
	{
		if (p == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field with the saving loader, with status SAVING, makes onDestroy
		// leave it running.
		loader = new Playlist.PlaylistLoader(p);

		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
} // class
