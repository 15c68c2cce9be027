/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time. Each step's status is stored in private shared preferences, and results go out as local
 * broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a file through a loader
 * and checks its age. EXPAND builds a new playlist from the current one plus four string-array
 * resources. SAVE writes the current playlist. The static currentPlaylist is the handoff between
 * calls: LOAD and EXPAND replace it, and EXPAND and SAVE need it set first. CANCEL is handled in
 * onStartCommand on the main thread, which flags the service and cancels the live loader or
 * expander.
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

public class Radio192376_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read by onDestroy and broadcastError, hence volatile;
     * setStatus mirrors every change into preferences so other components can read it through
     * readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager _broadcastManager; // local broadcast manager for the application

    /**
     * Static so it outlives a single service instance; it is set by a successful LOAD or EXPAND
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL in onStartCommand and never reset here, so every later LOAD or EXPAND
     * handled by the same instance reports as cancelled.
     */
    private volatile boolean _cancelled;

    /**
     * Hold the most recently created loader and builder so the main thread (onStartCommand,
     * onDestroy) can cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;


    public Radio192376_PlaylistManager() { super("Radio192376_PlaylistManager"); }

    public static String getActionPrefix() { return "com.mivorio.dev531981.app502656.Radio192376.PlaylistManager."; }

    static final private String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final private String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final private String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final private String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    final static private String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    final static private String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    final static private String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    final static private String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    final static private String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions; receivers must use these exact strings.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =  "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private final static String STATUS_PREF = "STATUS";

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come only from
     * PlaylistStatus.name(), and Enum.valueOf would throw on any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist; an intent without this extra would
     * instead get the 86400000 default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context contextWrapper, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, contextWrapper, Radio192376_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finishes without cancel or failure and the file is
     * young enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left as LOADING when the loader just reports failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load() so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A playlist is built only while the loader reports neither cancelled nor failed;
                // otherwise null is returned and the status is left as the caller set it.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = now - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 5000 ms before now give age 5000,
                    // which is FRESH. A timestamp later than now gives a negative age, which is
                    // STALE unless maxAge is 0 or less.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the load and
                        // replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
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
     * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING,
     * as does an IOException from save; only a successful save returns early with SAVED and a
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel arriving now targets this save loader, not
            // an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries ERROR_SAVING and the filename, which may be null.
        broadcastError(filename, (String) null);
    }

    /**
     * commit() writes synchronously, so once this returns readStatus in another component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        saveStatusPref(STATUS_PREF, status);
    }

    final static private String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev531981.app502656.Radio192376.PlaylistManager";

    private void saveStatusPref(String key, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A status of SAVING leaves the loader untouched, while a running or pending expander is
     * always cancelled.
     */
    @Override
    public void onDestroy()
    {
        // Cancel loading or expanding in progress; a running save is left to finish
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Every branch first stores a starting status (LOADING, EXPANDING, SAVING) so callers polling
     * readStatus see the work begin before any broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms are treated as STALE.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Success needs no cancel request, a loader that does not report cancelled, and
                    // no cancelled expander. Anything else reports CANCELLED_LOADING, even when a
                    // playlist was built.
                    if (!_cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on this fully successful path,
                                // so later EXPAND and SAVE use the loaded playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                _broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // Reached when loadPlaylist returned null without cancellation; the extra
                        // carries its status, e.g. STALE for an old file or NOT_FOUND for a
                        // missing one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        _broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                // A null or empty filename never reaches the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String) null);
                return;
            }

            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, because the static can be replaced through
                // setCurrentPlaylist while this runs.
                final Playlist current = currentPlaylist;
                if (current != null)
                {
                    final String playlistId = current.id;
                    Playlist playlist = (Playlist) null;

                    // A missing extra yields 0, which is not a valid resource id, so all four
                    // arrays must be supplied for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saving can still be requested;
                    // savePlaylist then rejects it with ERROR_SAVING after EXPANDED was broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (_cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, current.id);
                        return;
                    } else if (current != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new playlist keeps the current id and folder and copies its
                            // title, description, track types and artwork, then adds the resource
                            // tracks.
                            expander = new Playlist.PlaylistBuilder(current.id, current.folder);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.title = current.title;
                                builder.description = current.description;
                                builder.trackTypes = current.trackTypes;
                                builder.artwork = current.artwork;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during building discards a finished
                    // playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as it was before expansion, since currentPlaylist
                        // is replaced only below.
                        AudioService.onPlaylistExpanded(current);

                        if (playlist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            _broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, and a
                        // saved or error broadcast follows the expanded one.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }

            if (ACTION_SAVE.equals(action))
            {
                // savePlaylist validates the inputs, so a null currentPlaylist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy. The CANCEL intent is still passed to super and reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                _cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_ACTION);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        _broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status extra is read from the field when sending, so callers must call setStatus first;
     * null filename or id extras are omitted.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        _broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, not the field, so it still answers after the service is gone. A
     * service destroyed mid-load leaves LOADING stored until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
