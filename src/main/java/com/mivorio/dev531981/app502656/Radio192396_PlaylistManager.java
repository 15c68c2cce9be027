/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a named file, checks its age
 * against a limit, and on success stores the result in the static current playlist. An expand
 * builds a new playlist from that current one plus four string-array resources, and can then save
 * it; a save writes the current playlist to a file. Each step records a status in a field and in
 * private shared preferences, so other components can poll progress through the static status
 * helpers. Cancel requests act at once in onStartCommand by flagging the running loader or
 * builder.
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

public class Radio192396_PlaylistManager extends IntentService
{
	static private final String PREFIX = "com.mivorio.dev531981.app502656.Radio192396.PlaylistManager";
	/**
	 * Actions and broadcasts are named from PREFIX, but extras use this shorter prefix, so extra
	 * keys lack the Radio192396 segment.
	 */
	static private final String EXTRA_PREFIX = "com.mivorio.dev531981.app502656.PlaylistManager";

	public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	// key of the persisted status in the shared preferences
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Returns PREFIX plus a dot, the common start of every action and broadcast name defined here.
	 */
	public static String getPrefix()
	{
		return PREFIX + ".";
	}
	
	/**
	 * Static, so it is shared across service instances and static callers; it is replaced only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written to preferences; its name is sent in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcasts;
	
    public Radio192396_PlaylistManager()
    {
        super("Radio192396_PlaylistManager");
    }

    @Override
	public void onCreate()
    {
    	super.onCreate();
    	
    	broadcasts = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
		// While status is SAVING the loader is left alone; otherwise a pending or running loader
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	
		if (builder != null && (builder.isPending() || builder.isRunning()) )
		{
			builder.cancel();
		}

		super.onDestroy();
	}
    
	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		if (i!=null)
		{
			final String action = i.getAction();
			// Cancel is handled here because onStartCommand runs immediately, whereas
			// onHandleIntent would see it only after the queued work ahead of it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass, but onHandleIntent ignores it.
		return super.onStartCommand(i, flags, startId);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only compares ages when
	 * the limit is above zero.
	 */
	static Intent loadIntent(Context c, String filename)
    {
		final Intent j = new Intent(
			    ACTION_LOAD,
			    null,
			    c,
			    Radio192396_PlaylistManager.class);
		j.putExtra(
			EXTRA_FILENAME,
			filename);
		j.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			(long)0);
		return j;
    }
	
	private static final String PLAYLIST_PREFS = PREFIX;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads from preferences rather than the field, so it works from any context without a service
	 * instance; UNKNOWN is returned until a status has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				result = PlaylistStatus.valueOf(
								prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	@Override
	protected void onHandleIntent(Intent i)
	{
		if (i != null)
		{
			final String action = i.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; loadIntent always
				// sets it to 0.
				final long maxAge = i.getLongExtra(
									 EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);			
				if (filename != null && !"".equals(filename))
				{
					final Playlist p = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancelled load reports an
					// error even if a playlist was read.
					if (cancelled ||
						    (loader != null && loader.isCancelled()) ||
						    (builder != null && builder.isCancelled() ) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p == null)
					{
						// The status extra tells receivers why nothing loaded, for example STALE
						// or NOT_FOUND as set by loadPlaylist.
						final Intent j = new Intent();
						j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						j.addCategory(Intent.CATEGORY_DEFAULT);
						j.putExtra(EXTRA_STATUS, status.name());
						j.putExtra(EXTRA_FILENAME, filename);
						broadcasts.sendBroadcast(j);				
					}
					else
					{
						final Intent j = new Intent();
						j.setAction(BROADCAST_PLAYLIST_LOADED);
						j.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						j.putExtra(EXTRA_FILENAME, filename);
						j.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcasts.sendBroadcast(j);				
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is read once so that later changes to it do not affect this
				// expansion.
				final Playlist template = currentPlaylist;
				String id = null;
				if (template != null)
				{
					id = template.id;
					
					// Missing resource ids default to 0, which getStringArray cannot resolve, so
					// callers must pass all four.
					final int filesId =
								i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId =
								i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId =
								i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId =
								i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
								i.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = 
							(!"".equals(filename) &&
							 i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist p=null;
					// A cancel that arrived before this request ran stops it before any building
					// starts.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}
					else if (template != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Kept in the field so onStartCommand or onDestroy can cancel it while
							// tracks are being added.
							builder = new Playlist.PlaylistBuilder(
										 template.id, template.folder); 
							if (builder != null)
							{
								final String[] files =
											res.getStringArray(filesId);
								final String[] titles =
											res.getStringArray(titlesId);
								final String[] descriptions =
											res.getStringArray(descriptionsId);
								final String[] trackTypes =
											res.getStringArray(trackTypesId);
							
								final Playlist.PlaylistBuilder b = builder;
								// The new playlist inherits the template's descriptive fields;
								// only the tracks come from resources.
								b.artist = template.artist;
								b.song = template.song;
								b.album = template.album;
								b.year = template.year;

								p = b.addTracks(
									    files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during building discards the result and reports CANCELLED_EXPANDING
					// with the template id.
					if (builder != null)
					{
						if (builder.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
							return;
						}
					}
					if (p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// The audio service is notified with the template, not the newly built
						// playlist.
						AudioService.onPlaylistExpanded(template);
						
						if (p!=null)
						{
							final Intent j = new Intent();
							j.setAction(BROADCAST_PLAYLIST_EXPANDED);
							j.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before broadcasting so receivers
							// calling getCurrentPlaylist see the expanded one.
							currentPlaylist = p;
							j.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcasts.sendBroadcast(j);
						}
						if (saveAfterExpanding)
						{
							// savePlaylist overwrites EXPANDED, so after a save the stored status
							// ends as SAVED or ERROR_SAVING.
							savePlaylist(p, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a null or empty filename ends in ERROR_SAVING plus an
				// error broadcast.
				savePlaylist(currentPlaylist,
							 i.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	private void savePlaylist(Playlist p, String filename)
	{
		boolean saved = false;
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it, though it skips cancelling while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;

					final Intent j = new Intent();
					j.setAction(BROADCAST_PLAYLIST_SAVED);
					j.addCategory(Intent.CATEGORY_DEFAULT);
					j.putExtra(EXTRA_FILENAME, filename);
					broadcasts.sendBroadcast(j);
				}
				catch (IOException e)
				{
					// An IOException leaves saved false, so the error status and broadcast below
					// follow.
					e.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// read.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( ! (loader.isCancelled() || loader.hasFailed() ))
				{
					// With maxAge 86,400,000 (one day) and a timestamp two days old, age is
					// 172,800,000, which exceeds the limit, so status becomes STALE and null is
					// returned; a negative age from a future timestamp is also treated as stale.
					long age = (now - loader.timestamp);
					if (maxAge > 0 &&
					    (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	
						// The audio service hears only about fresh loads.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Updates the field and preferences together so broadcasts and getStatus agree.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String field, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(field, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				edit.commit();
			}
		}
	}

	/**
	 * The current status is always included; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		final Intent j = new Intent();
		j.setAction(BROADCAST_ERROR);
		j.addCategory(Intent.CATEGORY_DEFAULT);
		j.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			j.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			j.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcasts.sendBroadcast(j);
	}
	
}
