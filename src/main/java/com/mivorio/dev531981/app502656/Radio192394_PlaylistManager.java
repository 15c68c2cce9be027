/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in the status field and also
 * written to SharedPreferences under KEY_STATUS, so other components can poll it through
 * readStatus, isLoading, isExpanding and isSaving. The static lastPlaylist links the actions: a
 * successful load or expand stores its result there, and later expand and save requests read from
 * it, so a load (or setLastPlaylist) must come first. Cancel requests are caught in onStartCommand
 * on the main thread, which sets the volatile flags that the worker thread checks.
 */
package com.mivorio.dev531981.app502656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev531981.app502656.Playlist.PlaylistBuilder;
import com.mivorio.dev531981.app502656.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192394_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.ERROR";
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager";
    /**
     * Shared by every instance of the service and set just before the loaded or expanded
     * broadcasts go out; expand and save take their input from here.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread. Nothing in this class resets cancelled, so
     * every later intent handled by the same instance also sees it as true.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * In-memory copy of the persisted status; broadcastError and broadcastPlaylistNotLoaded send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio192394_PlaylistManager() {
        super("Radio192394_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.";
    }

    /**
     * Returns true for LOADING and for EXPANDING; any other persisted status, or none, gives
     * false.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it requires maxAgeMillisecs >
     * 0), so the file is read whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio192394_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences have no STATUS entry. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            final String s = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running while the status is SAVING is the one created by savePlaylist,
        // so it is not marked cancelled here. Any other running or pending loader is marked
        // cancelled, and so is any running or pending expander.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86,400,000 ms (one day) default applies only when the extra is absent;
                // createLoadIntent always sets 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // The cancel test comes after the load returns, so a cancel that arrives
                    // during the load is reported as CANCELLED_LOADING even if a playlist was
                    // read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist covers a stale file, a missing file, an IOException and a
                    // loader that failed or was cancelled; the status name in the broadcast tells
                    // these apart.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    // A missing filename and an empty filename both end here.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion takes the static lastPlaylist as its input. Without one there is no id
                // to report, so both error arguments are null.
                final Playlist inputPlaylist = getLastPlaylist();
                String inputPlaylistId = null;
                if (inputPlaylist != null) {
                    inputPlaylistId = inputPlaylist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Resource ids default to 0 when the extra is missing.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns saving off. A null filename leaves save as it is, and
                // savePlaylist then rejects it and broadcasts an error.
                if ("".equals(filename)) {
                    save = false;
                }
                Playlist playlist = null;
                if (!cancelled) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the input playlist's id and folder, and lines
                        // below copy its metadata, extras, options and attributes. Only the tracks
                        // come from the four string-array resources.
                        expander = new PlaylistBuilder(inputPlaylist.id, inputPlaylist.folder);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources
                                    .getStringArray(titlesId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesId);
                            expander.metadata = inputPlaylist.metadata;
                            expander.extras = inputPlaylist.extras;
                            expander.options = inputPlaylist.options;
                            expander.attributes = inputPlaylist.attributes;
                            // This local builder is the one returned by addTracks; it shadows the
                            // field, which the cancel paths still use.
                            final PlaylistBuilder expander = this.expander
                                    .addTracks(files, titles, descriptions, trackTypes);
                            playlist = expander.build();
                        }
                    }
                }
                else {
                    // Reached only when a cancel arrived before expansion began; no builder is
                    // created.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                }
                // Catches a cancel that arrived through onStartCommand or onDestroy while
                // addTracks or build was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                }
                if (playlist != null) {
                    // AudioService receives the input playlist, not the expanded one. The
                    // broadcast that follows replaces lastPlaylist with the expanded playlist
                    // before the optional save.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(inputPlaylist);
                    broadcastPlaylistExpanded(inputPlaylistId, playlist);
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds at this moment. If it is null, savePlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getLastPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here, on the main thread, because a queued intent would wait behind
        // the running one. The cancel intent is still queued by super.onStartCommand, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from when the request
                // started. Example: max age 86,400,000 and a timestamp 90,000,000 ms before now
                // give age 90,000,000, which is larger than the max, so the status becomes STALE
                // and null is returned.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                final long age = now - loader.timestamp;
                // A negative age, meaning a timestamp later than now, also counts as stale. In the
                // stale case the file's playlist is never read.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the loader field. That is why onDestroy checks for SAVING
            // before it cancels the loader.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // A null playlist, a null or empty filename and an IOException all end here with
        // ERROR_SAVING and an error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(final String inputFilename, final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // lastPlaylist is set before sending, so a receiver that calls getLastPlaylist gets this
        // playlist.
        setLastPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, inputFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String inputFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, inputFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final String inputPlaylistId, final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLastPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String inputPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null; the status name is always
        // included.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (inputPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, inputPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum name is stored so that readStatus can turn it back into a constant with
                // valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
