/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome to other components through local broadcasts. LOAD reads a file through a
 * Playlist.PlaylistLoader, rejects it when too old, and stores the result in the static
 * currentPlaylist. EXPAND then takes that currentPlaylist and appends tracks from string-array
 * resources through a Playlist.PlaylistBuilder, so a load or setCurrentPlaylist must come first.
 * Every status change is mirrored into shared preferences, so readStatus, isLoading, isExpanding
 * and isSaving can be queried from anywhere. CANCEL is handled in onStartCommand on the main
 * thread, so it can interrupt the job running on the worker.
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

public class Radio192382_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast string below begins with this prefix, so a receiver can match all
	 * of them through getActionPrefix; the extra keys use a different prefix and do not match it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing broadcast actions, always sent on the LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.ERROR";

	/**
	 * The filename and playlist id keys are used both in incoming command intents and in the
	 * outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored under STATUS_KEY as the enum constant's name() string and parsed back
	 * with valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192382.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * 86400000 ms is 24 hours; it applies only when a LOAD intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The static playlist that has been most recently loaded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The current status of the playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Flag indicating that a Cancel request has been received to interrupt the playlist loading or expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Playlist loader object to support cancellation.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Playlist expander object to support cancellation.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * The local broadcaster to use for communicating information to receiving activities.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * The name passed to the superclass is used for the worker thread.
	 */
	public Radio192382_PlaylistManager()
	{
		super("Radio192382_PlaylistManager");
	}

	// Creates an intent to load a playlist from the specified filename.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio192382_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_KEY, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a playlist of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the filename provided, unless it is older than the maximum age.
	 * @return The loaded and populated playlist or null if not successfully loaded.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is captured before loading, so the age is measured from the start of
				// the request.
				long now = System.currentTimeMillis ();
				playlistLoader.load(this, filename);

				// Check for problems loading the playlist.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					// Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
					// is fresh under 86,400,000; a negative age, meaning a timestamp in the
					// future, is also treated as stale.
					long playlistAgeMillisecs = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before the caller stores the playlist in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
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
		
		return playlist;
	}

	/**
	 * Gets the current status of the playlist or "UNKNOWN" if the status is not stored. The current status is held in
	 * the playlist manager shared preferences so that it is shared between activities and can be retrieved after an
	 * activity is killed.
	 */
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus loadingStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			loadingStatus = PlaylistStatus.valueOf(statusName);
		}
		return loadingStatus;
	}

	public static String getActionPrefix ()
	{
		return (ACTION_PREFIX);
	}

	/**
	 * Returns the playlist that has been most recently loaded.
	 */
	static Playlist getCurrentPlaylist ()
	{
		return (currentPlaylist);
	}

	/**
	 * Sets the playlist that has been most recently loaded.
	 */
	static void setCurrentPlaylist (Playlist currentPlaylist)
	{
		Radio192382_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the specified playlist to the filename specified.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename still produces an error broadcast; broadcastError simply omits
		// the null filename extra.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with a saving loader matters to onDestroy, which leaves
			// the loader alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}	
	}

	/**
	 * Sets a status that is stored in the playlist manager shared preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the status extras of broadcasts and the check in onDestroy, and the
		// preference serves other components.
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	/**
	 * Broadcasts a message on the local broadcaster that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved (String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Writes a status string to the playlist manager shared preferences using a specified key.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a message on the local broadcaster that there has been a playlist error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus stored last, so every caller sets the status
		// before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns true if the playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus loadingStatus = Radio192382_PlaylistManager.readStatus(context);
		return loadingStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist manager is currently loading or expanding a playlist.
	 */
	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus loadingStatus = Radio192382_PlaylistManager.readStatus(context);
		return loadingStatus == PlaylistStatus.LOADING || loadingStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist manager is currently saving or expanding a playlist.
	 */
	static boolean isSaving (ContextWrapper context)
	{
		PlaylistStatus loadingStatus = Radio192382_PlaylistManager.readStatus(context); 
		// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
		// during an expansion.
		return (loadingStatus == PlaylistStatus.SAVING || loadingStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
		// Must be set before any broadcast; onHandleIntent only runs after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy ()
	{
		// The loader is cancelled by assigning its state directly, and a loader created for saving
		// is left running.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy on the worker, which
			// is how a cancel reaches the load or expansion in progress. The intent is still
			// passed to super and queued, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
	    	final String action = intent.getAction();
	    	
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
									 (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist stored by a previous load or by
				// setCurrentPlaylist.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					// Missing resource-id extras default to 0, which is never a valid resource id,
					// so getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
					// An empty filename disables saving; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false);
					Playlist expandedPlaylist = null;

					// A cancel that arrived before this point ends the request without building
					// anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The builder is stored in the field before addTracks runs, so
								// onStartCommand and onDestroy can cancel it part-way through.
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Metadata is copied from the loaded playlist, so the expanded
									// playlist differs only in its added tracks.
									playlistExpander.name = playlist.name;
									playlistExpander.folder = playlist.folder;
									playlistExpander.icon = playlist.icon;
									playlistExpander.type = playlist.type;

									expandedPlaylist = playlistExpander.addTracks (files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Check for cancellation in which case not to save the status.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// so a later SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// Saving runs after the EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				// The status is set here and again inside savePlaylist. The playlist saved is
				// whichever was loaded or expanded last.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				savePlaylist(currentPlaylist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
}
