/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast that carries a filename, a playlist id or a status
 * name. Each step writes a PlaylistStatus both to a volatile field and to private
 * SharedPreferences, so the static getStatus helpers can read progress without a service instance.
 * A load reads a file through a PlaylistLoader and checks the playlist's age. An expand rebuilds
 * the static current playlist from four string-array resources with a PlaylistBuilder and can save
 * it afterwards. Cancel intents are caught in onStartCommand on the main thread, which sets the
 * flag and loader or builder state that the worker checks after its steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio192389_PlaylistManager extends IntentService {
    /**
     * An action to load a Playlist. All parameters are required.
     */
    public static final String ACTION_LOAD = Radio192389_PlaylistManager.getActionPrefix() + "action.LOAD";

    /**
     * An action to save the current Playlist. All parameters are required.
     */
    public static final String ACTION_SAVE = Radio192389_PlaylistManager.getActionPrefix() + "action.SAVE";

    /**
     * Action to expand a playlist - build a playlist from only resources. All parameters are required.
     */
    public static final String ACTION_EXPAND = Radio192389_PlaylistManager.getActionPrefix() + "action.EXPAND";

    /**
     * An action to cancel a running load or expand.
     */
    public static final String ACTION_CANCEL = Radio192389_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /**
     * Name of the private preferences file that holds the persisted status under STATUS_TAG, which
     * getStatus and the is... helpers read.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192389.PlaylistManager";

    // ACTION_LOAD methods and extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of a stored playlist, in milliseconds. When the extra is absent onHandleIntent
     * uses one day (86400000), and a value of zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sent after a successful load, with the filename and the loaded playlist's id as extras.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = Radio192389_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends without a playlist and was not cancelled, with the filename and the
     * current status name, such as STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = Radio192389_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // ACTION_EXPAND methods and extras
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Each of the four resource-id extras names a string array; the arrays are passed together to
     * PlaylistBuilder.addTracks.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Only put on outgoing broadcasts; no incoming intent is read for it.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Honoured only together with a filename; see how saveAfter is computed in onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the PlaylistStatus constant at the time a broadcast is sent.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";

    /**
     * Sent after a successful expand, with the new playlist's id.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = Radio192389_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent by savePlaylist after a successful write, with the filename.
     */
    public static final String BROADCAST_PLAYLIST_SAVED
            = Radio192389_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Shared by every failure and cancellation path; receivers tell the cases apart by the
     * EXTRA_STATUS value.
     */
    private static final String BROADCAST_ERROR_GENERAL = Radio192389_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    /**
     * Preferences key under which the status constant's name is stored.
     */
    private static final String STATUS_TAG = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Each instance starts at UNKNOWN, which can differ from the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and builder are kept in fields so that onStartCommand and onDestroy, on the main
     * thread, can cancel the job the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by onStartCommand and never cleared, so once a cancel arrives, later load or expand
     * intents handled by this instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance; it is set after a load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio192389_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super(Radio192389_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service with the given filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio192389_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a stored playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only on the FRESH path, where it also calls
     * AudioService.onPlaylistLoaded. It returns null on cancellation, failure, staleness, a
     * missing file or an IOException. When the loader reports cancelled or failed, the status is
     * left at the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Assigned before load runs, so a cancel arriving mid-load finds this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Current time, used to compute the age of the stored playlist
                long fileTimestamp = System.currentTimeMillis();
                loader.load(this, filename);

                // Check that the load was successful and that it hasn't been cancelled
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;

                } else {
                    // Reject a stored playlist older than the allowed age
                    long startTimestamp = fileTimestamp;
                    // Example: the current time is 10,000,000 and the stored timestamp is
                    // 9,000,000, giving an age of 1,000,000. That is within a one-day limit of
                    // 86,400,000, so the playlist is read. A timestamp later than now gives a
                    // negative age, which is also treated as stale when a limit is set.
                    long age = startTimestamp - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException; it gives a missing file its own NOT_FOUND status.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when the key is absent.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_TAG)) {
            String statusStr = settings.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * A static method returning a literal, so the static field initializers above can call it
     * during class initialisation.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app502656.Radio192389.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
     * IOException, control falls through to ERROR_SAVING and an error broadcast. On success it
     * returns early, after the SAVED broadcast. The loader field is replaced by one that wraps the
     * playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step; broadcastError reads the field, so callers
     * set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_TAG, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value; the blocking write runs on the worker thread.
     */
    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Either id may be null, in which case that extra is left off; the status extra comes from the
     * current field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_GENERAL);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than a field, so any ContextWrapper can call
     * them without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status2 = getStatus(context);
        return status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status2 = getStatus(context);
        return status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager must exist before onHandleIntent runs, because every result path sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING; otherwise a pending or running
        // loader or builder is marked cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and dispatches on the action string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used only when the extra is missing; createLoadIntent always supplies
                // 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is tested before the null check, so a cancelled load reports
                // CANCELLED_LOADING and never PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist myPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (myPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = myPlaylist.id;
                    // A missing resource id reads as 0, and getStringArray throws
                    // Resources.NotFoundException for it, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Trace: with a null filename, "".equals(null) is false, so the flag alone
                    // decides; if the flag is true, savePlaylist later reports ERROR_SAVING.
                    boolean saveAfter = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, myPlaylist.id);
                        return;
                    } else if (myPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the id and folder, then copies title, sourceUrl,
                            // description and items from the current playlist before addTracks
                            // receives the four arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(myPlaylist.id, myPlaylist.folder);
                            if (playlistBuilder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.title = myPlaylist.title;
                                builder.sourceUrl = myPlaylist.sourceUrl;
                                builder.description = myPlaylist.description;
                                builder.items = myPlaylist.items;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder may have been cancelled from the main thread during build, so
                    // this check comes after building and before the null result is judged.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expanding, while
                            // the static current playlist becomes the rebuilt one.
                            AudioService.onPlaylistExpanded(myPlaylist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // savePlaylist then moves the status through SAVING to SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final persisted status.
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job that is
     * running now. super still queues the intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
