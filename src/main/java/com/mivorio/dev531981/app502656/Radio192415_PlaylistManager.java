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
 * An IntentService that loads, expands and saves playlists on a worker thread, so the UI does not block.
 * Work is requested through startService with a LOAD, EXPAND, SAVE or CANCEL action.
 * Results are sent back as local broadcasts. The last loaded or expanded playlist is kept in a static field.
 */
public class Radio192415_PlaylistManager extends IntentService
{
    /** PlaylistBuilder instance used to expand playlists. This is transitory instance variable that has a lifespan of processing one Intent. */
    private volatile Playlist.PlaylistBuilder expander;
    /** PlaylistLoader instance used to load and save playlists. This is transitory instance variable that has a lifespan of processing one Intent. */
    private volatile Playlist.PlaylistLoader loader;
    /** Set to true if the user has cancelled loading or expanding. */
    private volatile boolean cancelled;
    /** Holds the status of the PlaylistManager service - whether playlists are being loaded or saved, whether a save completed successfully, etc. Starts as UNKNOWN. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Intent extra with the name of the playlist file to load or save. */
    private static final String FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    /** Intent extra with the age (in milliseconds) after which a stored playlist is considered stale. */
    private static final String MAX_AGE_MILILSECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Intent extra with the id of the string array of track files. */
    private static final String FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    /** Intent extra with the id of the string array of track titles. */
    private static final String TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    /** Intent extra with the id of the string array of track descriptions. */
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Intent extra with the id of the string array of track types. */
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Intent extra that signals whether the playlist should be saved after expanding it. */
    private static final String SAVE_AFTER_EXPANDING_FLAG = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Intent extra with the id of a playlist. */
    private static final String PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    /** Intent extra with the name of the service status. */
    private static final String STATUS_EXTRA = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    /** Identifies status information in the preferences file. */
    private static final String STATUS = "STATUS";
    /** The name of the preferences file that holds the service status. */
    private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager";
    /** The action that requests loading a playlist. */
    private static final String LOAD_ACTION = "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.action.LOAD";
    /** The action that requests expanding the current playlist. */
    private static final String EXPAND_ACTION = "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.action.EXPAND";
    /** The action that requests saving the current playlist. */
    private static final String SAVE_ACTION = "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.action.SAVE";
    /** The action that requests cancelling the running work. */
    private static final String CANCEL_ACTION = "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.action.CANCEL";
    /** The name of the action associated with a successful playlist load. */
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** The name of the action associated with an unsuccessful playlist load attempt. */
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** The name of the action associated with expanding a playlist. */
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** The name of the action associated with saving an expanded playlist. */
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** The name of the action associated with a failed or cancelled request. */
    private static final String ERROR_ACTION = "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.ERROR";
    /** Sends broadcast Intents within this process only. */
    private LocalBroadcastManager broadcastManager;
    /** The last-loaded or expanded Playlist */
    private static Playlist currentPlaylist;

    public Radio192415_PlaylistManager() {
        super("Radio192415_PlaylistManager");
    }

    /** Gets the prefix of the names used by the PlaylistManager service. */
    public static String getPrefsName() {
     	// The returned prefix is PREFS_NAME with a trailing period, so it is not the name of the
     	// preferences file itself.
     	return "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.";
    }

    /** Creates the PlaylistManager service. This is called when the service is first created - not every time that it is started. */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set here and not in the constructor because a Context is needed. Every broadcast on the
        // worker thread uses this manager, and onCreate always runs before the first
        // onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Stops the service, and cleans up by cancelling loading or expanding if either was in progress. */
    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left running and a save
        // is not cut off by the service stopping.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
                expander.cancel();
        }
        super.onDestroy();
    }

    /** Cancel requests are handled here, because onHandleIntent runs the queued work one Intent at a time on a worker thread. */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so a cancel takes effect at once. The volatile fields make the change
            // visible to the worker.
            if (CANCEL_ACTION.equals(intent.getAction())) {
                // This is the only place that sets cancelled, so it stays true for the rest of
                // this service instance.
                cancelled = true;
    	        if (loader != null) {
    		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	        }
    	        if (expander != null) {
    		        expander.cancel();
    	        }
                // stopSelf without a start id stops the service even with requests still queued.
                // onDestroy then cancels a loader or expander that is still pending or running.
                stopSelf();
            }
        }

        // The base class still queues every intent, including CANCEL, for onHandleIntent, which
        // ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Create an Intent to launch the PlaylistManager to load a new Playlist. */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(LOAD_ACTION, null,
                context, Radio192415_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // 0 turns off the age check in loadPlaylist. The 24-hour default applies only when this
        // extra is absent.
        intent.putExtra(MAX_AGE_MILILSECS, 0L);
        return intent;
    }

    /**
     * Processes one request on the worker thread.
     * LOAD_ACTION loads a playlist from a file.
     * EXPAND_ACTION expands the current playlist with the tracks from the given resource arrays,
     * and optionally saves it afterwards.
     * SAVE_ACTION saves the current playlist.
     * CANCEL_ACTION is handled in onStartCommand.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Defaults to 24 hours.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILILSECS, 86400000L);
                // A null or empty filename is rejected before a loader is created. broadcastError
                // leaves out the null filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks a loaded playlist. expander may still hold the builder
                    // from an earlier EXPAND request.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Building this intent also replaces the static current playlist, so a
                        // receiver calling getCurrentPlaylist sees the new one.
                        final Intent loadedIntent = createPlaylistLoadedIntent(filename, playlist);
                        if (loadedIntent != null) {
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null playlist covers stale, not found and I/O errors. status, sent as
                        // STATUS_EXTRA, tells them apart. If the loader failed without an
                        // exception, status stays LOADING.
                        final Intent notLoadedIntent = createPlaylistNotLoadedIntent(filename);
                        if (notLoadedIntent != null) {
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field with the same name.
                final Playlist currentPlaylist = Radio192415_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // All four resource ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    boolean shouldSaveAfterExpanding = false;
                    // An empty filename turns off saving. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        shouldSaveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_FLAG, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field, not a local, so onStartCommand and onDestroy
                            // can cancel it from another thread.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the id, name, description, artwork,
                                // author and category of the current one. Only the tracks are
                                // added.
                                final Playlist.PlaylistBuilder instanceProgramBuilder = expander;
                                instanceProgramBuilder.description = currentPlaylist.description;
                                instanceProgramBuilder.artwork = currentPlaylist.artwork;
                                instanceProgramBuilder.author = currentPlaylist.author;
                                instanceProgramBuilder.category = currentPlaylist.category;
                                playlist = instanceProgramBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins over a playlist that was built anyway.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the playlist from before the expansion. The static field
                        // is switched to the expanded playlist only on the next line.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        // Creating the intent also makes the expanded playlist current, before
                        // receivers are told.
                        final Intent expandedIntent = createPlaylistExpandedIntent(playlist);
                        if (expandedIntent != null) {
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread after the broadcast. Its SAVING
                        // and SAVED or ERROR_SAVING status replaces EXPANDED.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so no id can be
                    // reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Radio192415_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist from the given file and hands it to the AudioService.
     * A playlist older than maxAgeMillis is reported as stale and not returned.
     *
     * @param filename the name of the playlist file to load.
     * @param maxAgeMillis maximum age in milliseconds; 0 or less means any age is accepted.
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1,000 and now 86,402,000 give an age of 86,401,000, which
                    // is over the 86,400,000 default, so the playlist is STALE.
                    final long playlistAge = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, is also treated as stale.
                    // A maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is returned and handed to AudioService.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to the specified file and broadcasts the result.
     * @param playlist to save.
     * @param filename is the name of the file to save the passed in playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field lets onDestroy see a save in progress and leave it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error status and error broadcast below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the last saved PlaylistManager status from the shared preferences file.
     * @param context is the context used to open the preferences.
     * @return the PlaylistManager status code that was read from the shared preferences file.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read from preferences, so callers get the last value written even after
        // the service has stopped.
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the status field to the passed-in status.
     * Causes the status to be saved in the shared preferences file.
     * @param status is the status to set the status field to.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds the STATUS_EXTRA of broadcasts, and the preference serves the static
        // query methods.
        this.status = status;
        saveStatus(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Determines from the shared preferences whether the playlist manager is expanding a playlist.
     * @param context is the context used to open the preferences.
     * @return true if the status code from the shared preferences file says that the playlist manager is expanding, false otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves status information to the shared preferences file.
     * @param name is the name of the key to save the status under.
     * @param status is the status to save.
     */
    private void saveStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes before returning, so a getStatus call made right after already
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Creates and then fires off an Intent notifying the UI that the playlist has been unsuccessfully loaded, saved, or expanded.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so setStatus must be called before broadcastError.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private Intent createPlaylistExpandedIntent(final Playlist playlist)
    {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // This intent builder also changes the static current playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(PLAYLIST_ID, playlist.id);
        }
        return intent;
	}

	private Intent createPlaylistNotLoadedIntent(final String filename) {
		final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        // Put even when null. createPlaylistLoadedIntent adds FILENAME only for a non-null
        // playlist.
        intent.putExtra(FILENAME, filename);
        return intent;
	}

	private Intent createPlaylistLoadedIntent(final String filename, final Playlist playlist) {
		final Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            setCurrentPlaylist(playlist);
            intent.putExtra(FILENAME, filename);
            intent.putExtra(PLAYLIST_ID, playlist.id);
        }
        return intent;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		// Shared by all callers of getCurrentPlaylist, including the EXPAND and SAVE actions.
		currentPlaylist = playlist;
	}

}
