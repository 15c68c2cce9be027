/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the latest playlist in a static field shared by all callers. A load reads a playlist
 * file through Playlist.PlaylistLoader and checks its age. An expand builds a new playlist from
 * the current one plus track arrays taken from string-array resources, and a save writes the
 * current playlist to a named file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers can query progress from any Context, and the
 * outcome is reported through local broadcasts. A cancel intent is caught in onStartCommand on the
 * main thread, where it flags the running loader or builder before the worker queue reaches it.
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

public class Radio122562_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.";
    private static final String STATUS_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String STATUS_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String STATUS_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String STATUS_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String STATUS_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    /**
     * The action prefix without its trailing dot, used as the name of the preferences file that
     * holds the status.
     */
    private static final String STATUS_PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_PREFS_ENTRY_STATUS = "STATUS";
    /**
     * Set on the main thread by a cancel intent and read by the worker thread in onHandleIntent,
     * hence volatile.
     */
    private  volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and by the static accessors; a successful load or
     * expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the worker thread by loadPlaylist and savePlaylist; onStartCommand and onDestroy mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This instance's copy of the persisted status; the broadcasts read it to report which step
     * ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager bm;

    public Radio122562_PlaylistManager()
    {
        super("Radio122562_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // The filename must be non-empty, or onHandleIntent ends the load with ERROR_LOADING.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio122562_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 disables the staleness check when loading.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // An expand also counts as loading, so this is true for both LOADING and EXPANDING;
        // isSaving likewise counts EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when no status has been written yet; a stored value must be a
        // PlaylistStatus constant name, because valueOf throws IllegalArgumentException otherwise.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences sharedPrefs = context.getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_PREFS_ENTRY_STATUS))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREFS_ENTRY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Persisted so that readStatus, which has only a Context, sees the same state as this
        // instance.
        saveStatus(STATUS_PREFS_ENTRY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        android.content.SharedPreferences sharedPrefs = getSharedPreferences(STATUS_PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(STATUS_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        bm.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(STATUS_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell apart errors and cancellations of load,
        // expand and save; filename and playlist id are added only when they are known.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        bm.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // get a LocalBroadcastManager
        bm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If we're SAVING, we won't prematurely cancel playlist saving.
        // Otherwise, we will.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending()
                || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the builder is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 86400000 ms (24 hours) when the intent has no max age; createLoadIntent
            // always sets 0 instead.
            final long extra_max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename ends the load at once with an error broadcast, and that
            // broadcast has no filename extra when the filename is null.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist playlist = loadPlaylist(filename, extra_max_age_milliseconds);
                // If we've cancelled (e.g. because of app exit) or otherwise
                // the user has cancelled, we will NOT broadcast a successful
                // playlist-loaded status.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null)
                {
                    // never had a new playlist.  Sad face.
                    Intent broadcast = new Intent();
                    broadcast.setAction(STATUS_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, FRESH if readPlaylist returned null, or still LOADING if the
                    // loader failed without throwing.
                    broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    bm.sendBroadcast(broadcast);
                } else
                {
                    // we've got a playlist.  Hooray.
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(STATUS_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a fresh, non-cancelled load replaces the shared current playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        bm.sendBroadcast(broadcast);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action))
        {
            Playlist playlistToExpand = null;
            // EXPANDING is written first so that isLoading and isSaving report true for the whole
            // expand.
            setStatus(PlaylistStatus.EXPANDING);
            playlistToExpand = getCurrentPlaylist();
            // Kept so that failure broadcasts can report the pre-expansion id and so that
            // AudioService.onPlaylistExpanded receives the unexpanded playlist.
            Playlist originalPlaylist = playlistToExpand;
            String[] trackUrls = null;
            String[] trackTitles = null;
            String[] trackDescriptions = null;
            String[] trackTypes = null;
            boolean savePlaylistAfterExpanding = false;
            Resources res = null;
            String originalPlaylistId = null;
            // Expanding needs a playlist that was already set by an earlier load, expand or
            // setCurrentPlaylist.
            if (playlistToExpand == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else
            {
                originalPlaylistId = playlistToExpand.id;
                // The four resource ids default to 0, which is never a valid resource id, so
                // getStringArray would throw Resources.NotFoundException; callers must supply all
                // four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when it is requested and the filename is not empty; a null
                // filename passes this test, and savePlaylist then ends with ERROR_SAVING.
                savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    playlistToExpand = null;
                    return;
                } else if (playlistToExpand != null)
                {
                    res = getResources();
                    if (res != null)
                    {
                        // The builder takes the original id and folder, and the next lines copy
                        // the description, image URL, website and category from the original.
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);
                        if (expander != null)
                        {
                            trackUrls = res.getStringArray(filesResId);
                            trackTitles = res.getStringArray(titlesResId);
                            trackDescriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.website = playlistToExpand.website;
                            expander.category = playlistToExpand.category;

                            // addTracks receives the four arrays read above, and build produces
                            // the playlist that replaces the current one on success.
                            playlistToExpand = expander.addTracks(trackUrls, trackTitles, trackDescriptions, trackTypes).build();

                        } else
                        {
                            playlistToExpand = null;
                        }
                    } else
                    {
                        playlistToExpand = null;
                    }
                }
            }
            // A cancel that reached the builder during addTracks or build gives
            // CANCELLED_EXPANDING, even when a playlist was built.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
            } else
            {
                if (playlistToExpand != null)
                {
                    // The status is stored before broadcasting, so anyone reading the stored
                    // status already sees EXPANDED when the broadcast arrives.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Tell the Service we're using a playlist.
                    AudioService.onPlaylistExpanded(originalPlaylist);

                    if (playlistToExpand != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(STATUS_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlistToExpand;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.id);
                        bm.sendBroadcast(broadcast);
                    }
                    if (savePlaylistAfterExpanding)
                    {
                        // savePlaylist moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING, after the EXPANDED broadcast has gone out.
                        savePlaylist(playlistToExpand, intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            Playlist playlistToSave = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader built around it; a null playlist, or a null
     * or empty filename, skips the write and reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        // Save playlist
        if (playlistToSave != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so that onStartCommand can mark it cancelled, while
            // onDestroy leaves it running as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread for every startService call, before the intent is queued for the
     * worker thread, so a cancel can reach a load or expand that is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it, and onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loaded without being cancelled or failing and is
     * young enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long extra_max_age_milliseconds)
    {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Captured before load, so the age is measured from when the request started
                // rather than from when reading finished.
                long startingTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age is the start time minus the loader's timestamp: with a max of 86400000
                    // ms, a timestamp 3600000 ms earlier gives age 3600000 and FRESH, while one
                    // 90000000 ms earlier gives STALE.
                    long age = startingTime - loader.timestamp;
                    // A max age of 0 or less accepts any age; otherwise a negative age, from a
                    // timestamp later than the start time, is treated as stale.
                    if (extra_max_age_milliseconds <= 0L || (age >= 0L && age <= extra_max_age_milliseconds))
                    {
                        newPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Tell the Service we're using a playlist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; Java requires
                // this catch to come before the one for its parent IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Static, so the playlist outlives a single service instance and is shared with other classes
     * in the package.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that expand and save act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio122562_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
