/*
 * Runs playlist load, expand and save requests one after another on the worker thread of an
 * IntentService, while cancel requests are handled at once on the main thread in onStartCommand.
 * Results go out as local broadcasts that carry only a filename, playlist id or status. The
 * playlist objects themselves pass through the static sharedPlaylist: a load stores what it read,
 * an expand builds a larger playlist from string-array resources and replaces it, and a save
 * writes what it holds. Each status change is also written to private shared preferences, so the
 * static helpers can query progress from any context.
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
 * Helper service to manage the playlist of the selected Radio station.
 * This service is responsible for loading, saving and expanding playlists. When loading a
 * playlist, a stored copy is read and reported as stale if it is older than the requested age.
 */
public class Radio122564_PlaylistManager extends IntentService {
    /**
     * Action names compared against the incoming intent in onHandleIntent and onStartCommand;
     * createLoadIntent builds the load request.
     */
    private static final String ACTION_LOAD =
        "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
        "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
        "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
        "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through broadcastManager, each with CATEGORY_DEFAULT, so receivers
     * must register for them with LocalBroadcastManager.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR=
        "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read by the expand branch; the four resource ids name string arrays and read as 0
     * when absent.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras shared with broadcast receivers and callers.
     */
    public static final String EXTRA_STATUS =
        "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
        "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";

    /**
     * PREFIX is handed out by getPrefsPrefix; PREFS names the preferences file holding the
     * persisted status under PREF_STATUS.
     */
    private static final String PREFIX = "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.";
    private static final String PREFS = "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Process-wide hand-off slot: written by a successful load, a successful expand and
     * setSharedPlaylist; read by expand, save and getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
    /**
     * The builder and loader for the current request, replaced on each expand, load or save, so a
     * cancel reaches only the most recent one.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Set once by a cancel request and never cleared here, so every later load or expand handled
     * by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Radio122564_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio122564_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from name() in
     * saveStatus, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    /**
     * Reads the persisted value rather than a live instance, so it reports the last status
     * written, even by an instance that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static public String getPrefsPrefix() {
        return PREFIX;
    }

    /**
     * Lets callers place a playlist in the slot before sending an expand or save request.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires a
     * positive age. Any stored file that can be read is then accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio122564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this instance; onHandleIntent only runs after onCreate, so
        // it is set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone, so destroying the service does not mark a write
        // in progress as cancelled. Loads are cancelled by setting the loader state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stops an expansion that is running or queued on the builder.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are handled here because onHandleIntent processes intents one at a time, so a
        // cancel queued behind a running load would only arrive after the load finished. Setting
        // cancelled and marking the loader and builder lets the running work and the checks in
        // onHandleIntent see the cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The intent, including a cancel, is still queued for onHandleIntent, where the cancel
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the load
                // runs. Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist returns null on cancel, loader failure, staleness, a missing
                    // file or an I/O error. The cancel check below comes first, so a playlist read
                    // just before a cancel is discarded.
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // make sure loading or expansion wasn't cancelled
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_LOADED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);

                            // stash shared playlist in a static for later consumption
                            sharedPlaylist = playlist;

                            // Receivers get only the filename and id; they fetch the object itself
                            // through getSharedPlaylist.
                            in.putExtra(EXTRA_FILENAME, filename);
                            in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(in);
                        }
                    } else {
                        // Carries the status loadPlaylist left behind, for example STALE or
                        // NOT_FOUND. It is still LOADING when the loader reported failure without
                        // throwing.
                        Intent in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra(EXTRA_STATUS, status.name());
                        in.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(in);
                    }
                } else {
                    // A null or empty filename ends the load before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist currently in the slot. When the slot is empty,
                // it ends with ERROR_EXPANDING and an error broadcast with neither filename nor
                // id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = sharedPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and a filename that is not empty. A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building starts ends the request without
                    // creating a builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        String[] entryFiles = null;
                        String[] entryTitles = null;
                        String[] entryDescriptions = null;
                        String[] entryTrackTypes = null;

                        Resources res = getResources();

                        if (res != null) {
                            // The builder is stored in the field before the arrays are read and
                            // tracks are added, so a cancel on the main thread can reach it while
                            // addTracks runs. Title, album, author and description are copied from
                            // the source playlist.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    playlistId, playlist.folder);
                            if (playlistExpander != null) {
                                entryFiles = res.getStringArray(filesResId);
                                entryTitles = res.getStringArray(titlesResId);
                                entryDescriptions = res.getStringArray(descriptionsResId);
                                entryTrackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.title = playlist.title;
                                playlistExpander.album = playlist.album;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                expandedPlaylist = playlistExpander.addTracks(entryFiles,
                                        entryTitles, entryDescriptions, entryTrackTypes).build();
                            }
                        }
                    }

                    // make sure any further expansion wasn't cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // A builder cancelled during building takes priority, and whatever build()
                        // returned is dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is persisted and AudioService is notified before the broadcast
                        // goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            // stash newly expanded playlist in a static for later consumption
                            sharedPlaylist = expandedPlaylist;
                            // The slot now holds the expanded playlist, so later saves and
                            // getSharedPlaylist callers see it instead of the original.
                            in.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(in);
                        }

                        if (save) {
                            // Runs after the EXPANDED broadcast. Saving moves the status on to
                            // SAVING and then to SAVED or ERROR_SAVING, so the persisted final
                            // status comes from the save.
                            savePlaylist(expandedPlaylist, filename);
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
                // Writes whatever the slot holds; savePlaylist reports a null playlist or a
                // missing filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * The new loader is stored in the field before loading, so a cancel can mark it. currentTime
     * is taken before the load, so age is measured from when the request started. For example,
     * with a max age of 86400000 and a timestamp 90000000 ms old, elapsed exceeds the max, so the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // Returns null without changing the status, which stays LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                    return null;

                long lastModified = playlistStore.timestamp;
                long elapsedMilliSecs = currentTime - lastModified;

                // A negative elapsed time, meaning a timestamp after currentTime, is also treated
                // as stale.
                if (maxAgeInMilliseconds > 0 &&
                        (elapsedMilliSecs < 0 || elapsedMilliSecs > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is read only after it passes the freshness check. FRESH is
                // persisted and AudioService is notified before onHandleIntent broadcasts the
                // result.
                playlist = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, since FileNotFoundException is a
                // subclass of it and would otherwise be caught as a general error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The saved flag means each call ends in exactly one outcome: a saved broadcast, or
        // ERROR_SAVING with an error broadcast. The error path covers a null playlist, a null or
        // empty filename and an IOException.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist and is stored in the field. While the status is
            // SAVING, onDestroy leaves it running.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preference are updated together. Broadcast helpers read the field, so
        // status must be set before any error or not-loaded broadcast.
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prefName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so callers set the matching failure status first. Filename
        // and id are added only when they are not null.
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            in.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(in);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get only the filename the playlist was written to.
        in.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(in);
    }

}
