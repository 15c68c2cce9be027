/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the work by the
 * intent action in onHandleIntent. Each step records a PlaylistStatus in the volatile status field
 * and in private SharedPreferences, so the static helpers readStatus, isLoading, isBusy and
 * isExpanding can report progress without a service instance. Results go out as local broadcasts
 * that carry the filename, playlist id or status name. The last loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE both read, so a successful LOAD or a
 * setLoadedPlaylist call must come first. CANCEL is caught in onStartCommand on the calling
 * thread, which sets flags and loader/builder state that the worker checks after loading or
 * expanding.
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

public class Radio192419_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance that IntentService stops once its queue is
     * empty. It is replaced only after a successful load or expand, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them from another thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so every later intent handled by
     * this same instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcaster;

    public Radio192419_PlaylistManager() {
        super("Radio192419_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a file of any age; without this extra,
     * onHandleIntent would fall back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.action.LOAD", null,
                context, Radio192419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * A new PlaylistLoader is stored in the field so that CANCEL or onDestroy can mark it
     * cancelled mid-load. Returns a playlist only when loading neither failed nor was cancelled
     * and the file is fresh enough; otherwise it returns null, and the status becomes STALE,
     * NOT_FOUND or ERROR_LOADING, or stays LOADING when the loader cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        long now;
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.NOT_FOUND;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent loading does not count
                // toward the playlist's age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // A max age of 0 or less turns the age check off. With 86400000 ms and a
                    // timestamp 90000000 ms before now, the age exceeds the limit and the result
                    // is STALE. A negative age, meaning a timestamp later than now, is also
                    // treated as STALE.
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        //The playlist is available and it is not too old
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it hears of the playlist even when the LOAD is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the value that setStatus persisted, giving UNKNOWN when the key has never been
     * written. The stored string must be a PlaylistStatus name, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPreferences = context.getSharedPreferences(
                "com.mivorio.dev531981.app502656.Radio192419.PlaylistManager", MODE_PRIVATE);
        if (statusPreferences != null && statusPreferences.contains("STATUS")) {
            currentStatus = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING with an error broadcast and
     * no write. Replacing the loader field is safe here because onDestroy leaves the loader alone
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The memory field and the preference are updated together, so broadcastError and the static
     * readers report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences statusPreferences = getSharedPreferences(
                "com.mivorio.dev531981.app502656.Radio192419.PlaylistManager", MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor statusPreferencesEditor = statusPreferences.edit();
            if (statusPreferencesEditor != null) {
                statusPreferencesEditor.putString(key, value.name());
                // commit writes synchronously, so another component calling readStatus sees the
                // new status as soon as setStatus returns; blocking is acceptable on the worker
                // thread.
                statusPreferencesEditor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers set the specific error status before
     * calling this. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = readStatus(context) == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    /**
     * Counts EXPANDING as loading as well, so isLoading is true for the whole load-then-expand
     * sequence.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        boolean isLoading = (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
        return isLoading;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // LOADING is not counted, so this is false during a plain load but true while saving or
        // expanding.
        boolean isBusy = (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
        return isBusy;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, while a pending or running load is marked cancelled so
        // the worker can stop it.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String filename;

            if ("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent passes 0 instead, which
                // disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a CANCEL is reported as CANCELLED_LOADING rather than loaded. The expander
                    // check also covers an expand cancelled earlier in the same instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i;
                        if (playlist != null) {
                            i = new Intent();
                            i.setAction("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i;
                        i = new Intent();
                        i.setAction("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
                return;
            } else if ("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist rawPlaylist = loadedPlaylist;

                if (rawPlaylist != null) {
                    String playlistId = rawPlaylist.id;
                    // All four resource ids are needed; getStringArray throws
                    // Resources.NotFoundException for the default id 0.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving, but a missing one does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveWhenDone = !("".equals(filename)) && intent.getBooleanExtra(
                            "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    playlist = null;
                    // A CANCEL that arrived before this point stops the expand before any builder
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    } else if (rawPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the raw playlist's id and folder, copies its
                            // title, description and URLs, and takes its tracks from the four
                            // parallel resource arrays.
                            expander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.title = rawPlaylist.title;
                                builder.description = rawPlaylist.description;
                                builder.url = rawPlaylist.url;
                                builder.imageUrl = rawPlaylist.imageUrl;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during the build wins over a built playlist, which is discarded and
                    // not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        Intent i;
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the raw playlist, and this happens before
                        // loadedPlaylist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(rawPlaylist);
                        if (playlist != null) {
                            i = new Intent();
                            i.setAction("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // Saving starts after the EXPANDED broadcast, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveWhenDone) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; with nothing loaded it is null and
                // savePlaylist reports ERROR_SAVING.
                playlist = loadedPlaylist;
                filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    /**
     * This runs before the intent is queued, so a CANCEL takes effect while the worker is still
     * busy with earlier work. The intent is still passed to super, so it later reaches
     * onHandleIntent, where the CANCEL branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.action.CANCEL".equals(action)) {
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
}
