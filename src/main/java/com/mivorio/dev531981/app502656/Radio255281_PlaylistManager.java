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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL acts in
 * onStartCommand instead, because a queued intent would wait behind the operation it is meant to
 * stop. The status is written to shared preferences so the static is... helpers can read it from
 * any component.
 */
public class Radio255281_PlaylistManager extends IntentService {
    
    /**
     * @return the package/class name prefix used for the actions and
     * broadcasts of this service.
     */
    public static String getPrefix() {
        // Actions and broadcasts build on this prefix, but the EXTRA_* keys are literal strings
        // with a different prefix, so changing this does not rename any extra.
        return "com.mivorio.dev531981.app502656.Radio255281.PlaylistManager.";
    }
    
    /**
     * Prefix used for broadcasts to local receivers.
     */
    public static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    
    /**
     * Action for broadcast to local receivers. To indicate that the playlist
     * has been loaded. The service will have saved the loaded playlist in
     * {@link Radio255281_PlaylistManager#getCurrentPlaylist()} and will
     * include (as string extras) the following:
     * <ul>
     * <li>
     * {@link #EXTRA_FILENAME} The playlist file loaded
     * </li>
     * <li>
     * {@link #EXTRA_PLAYLIST_ID} The ID of the loaded playlist
     * </li>
     * </ul>
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    /**
     * Action for broadcast to local receivers. To indicate that the playlist
     * could not be loaded. Includes (as string extras) the following:
     * <ul>
     * <li>
     * {@link #EXTRA_STATUS} The status after loading.
     * </li>
     * <li>
     * {@link #EXTRA_FILENAME} The playlist file that was not loaded.
     * </li>
     * </ul>
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /**
     * Action for broadcast to local receivers. To indicate that the playlist
     * has been expanded. The service will have saved the expanded playlist in
     * {@link Radio255281_PlaylistManager#getCurrentPlaylist()} and will
     * include (as string extras) the following:
     * <ul>
     * <li>
     * {@link #EXTRA_PLAYLIST_ID} The ID of the playlist.
     * </li>
     * </ul>
     */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * Action for broadcast to local receivers. To indicate that the playlist
     * has been saved.
     * <ul>
     * <li>
     * {@link #EXTRA_FILENAME} The name of the file to which the
     * playlist was saved
     * </li>
     * </ul>
     */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Action for broadcast to local receivers. To indicate that a load,
     * expand or save operation failed or was cancelled. The following
     * string extras will be sent:
     * <ul>
     * <li>
     * {@link #EXTRA_STATUS} The status when the error occurred,
     * including error status codes.
     * </li>
     * <li>
     * {@link #EXTRA_FILENAME} The filename, if any.
     * </li>
     * <li>
     * {@link #EXTRA_PLAYLIST_ID} The ID of the playlist being expanded, if
     * any.
     * </li>
     * </ul>
     */
    public static final String BROADCAST_ACTION_ERROR
            = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Action for starting the
     * {@link Radio255281_PlaylistManager Radio255281_PlaylistManager} service to
     * load the playlist in {@link #EXTRA_FILENAME}. Requires the following
     * extras:
     * <ul>
     * <li> {@link #EXTRA_FILENAME} The filename/path of the Json file holding
     * the playlist.
     * </ul>
     */
    public static final String ACTION_LOAD
            = getPrefix() + "action.LOAD";
    
    /**
     * Action for starting the
     * {@link Radio255281_PlaylistManager Radio255281_PlaylistManager} service to
     * expand the current playlist. Requires the following non-string extras:
     * <ul>
     * <li> {@link #EXTRA_FILES_RES_ID} The resource ID of the string array of
     * filenames.
     * <li> {@link #EXTRA_TITLES_RES_ID} The resource ID of the string array of
     * track titles.
     * <li> {@link #EXTRA_DESCRIPTIONS_RES_ID} The resource ID of the string
     * array of track descriptions.
     * <li> {@link #EXTRA_TRACK_TYPES_RES_ID} The resource ID of the string
     * array of track types.
     * </ul>
     * Accepts the following extras:
     * <ul>
     * <li> {@link #EXTRA_FILENAME} The filename/path of the Json file in
     * which the expanded playlist will be saved. (optional)
     * <li> {@link #EXTRA_SAVE_AFTER_EXPANDING} 'true' indicates saving after
     * expanding. (optional)
     * </ul>
     */
    public static final String ACTION_EXPAND
            = getPrefix() + "action.EXPAND";
    
    /**
     * Action for starting the service to save the current playlist in
     * {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_SAVE
            = getPrefix() + "action.SAVE";
    
    /**
     * Read with getIntExtra; when the extra is absent the resource ID is 0.
     */
    public static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Name of the playlist file. Used with
     * {@link Radio255281_PlaylistManager#ACTION_LOAD},
     * {@link Radio255281_PlaylistManager#ACTION_EXPAND} (when saving after
     * expanding) and {@link Radio255281_PlaylistManager#ACTION_SAVE}.
     */
    public static final String EXTRA_FILENAME
            = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    
    /**
     * When expanding, if set to 'true' the expanded playlist is saved in
     * {@link #EXTRA_FILENAME}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Extra giving maximum age, in milliseconds, of a playlist file that
     * will be loaded. An older playlist is not loaded and gives the
     * <em>stale</em> status. A value of 0 or less disables the check.
     * Used with {@link Radio255281_PlaylistManager#ACTION_LOAD}.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * The ID of the playlist that was loaded, expanded or that an error
     * refers to.
     */
    public static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Name of the {@link PlaylistStatus} at the time the broadcast was sent.
     */
    public static final String EXTRA_STATUS
            = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    
    /**
     * Preferences file that holds only the persisted status under PREFS_KEY_STATUS.
     */
    private static final String PREFS_NAME
            = "com.mivorio.dev531981.app502656.Radio255281.PlaylistManager";
    
    private static final String PREFS_KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance and is reachable through the static
     * getter and setter. It is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Loader used by the current load or save operation. Volatile so that
     * {@link #onDestroy()} and {@link #onStartCommand(Intent, int, int)}
     * can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Status of the latest operation; also stored in the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared on this instance; stopSelf() follows it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    
    public Radio255281_PlaylistManager() {
        super("Radio255281_PlaylistManager");
    }
    
    /**
     * Creates an intent that makes this service load a playlist.
     * @param fileName file name, e.g., "playlist.json" to load.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The max age of 0 disables the stale check. Without the extra, onHandleIntent defaults to
        // one day.
        Intent i = new Intent(ACTION_LOAD, null, context, Radio255281_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        
        // Disable aging
        long msecs = 0;
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, msecs);
        return i;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reported an error.
     * Only the last two leave the status at its previous value (LOADING when called from
     * onHandleIntent). The time is taken before loading, so a slow read does not add to the age.
     * Example: with maxAge 86,400,000 and a file modified 25 hours earlier, age is 90,000,000 and
     * the status becomes STALE. A negative age, from a modification time in the future, is also
     * treated as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist pl = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && ! loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Only check the age when a positive maximum age is given.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the AudioService.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. The stored string must be a PlaylistStatus
     * constant name, or valueOf throws; setStatus only writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the playlist without sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING through an error
     * broadcast, with the filename as given. SAVING is set before writing so that onDestroy lets
     * the save finish.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Ensure using new loader.
            loader = new Playlist.PlaylistLoader(p);
            // Abort if unable to create a loader.
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The field is updated before the preferences, so a broadcast sent right after this call
     * carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_KEY_STATUS, status);
    }
    
    /**
     * Sends broadcast to local receivers. To indicate that the playlist
     * has been saved.
     *
     * @param fn
     *            The name of the file in which it was saved
     */
    private void broadcastPlaylistSaved(String fn) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fn);
        broadcastManager.sendBroadcast(i);

    }
    
    /**
     * commit() writes synchronously, so readStatus in another component
     * sees the value as soon as this returns.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends broadcast to local receivers to indicate that there was an error.
     * 
     * @param fn
     *            The name of the playlist file, if any.
     * @param playlistId
     *            The ID of the playlist, if any.
     */
    private void broadcastError(String fn, String playlistId) {
        // The status comes from the field, so callers set the error status before calling this.
        Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fn != null) {
            i.putExtra(EXTRA_FILENAME, fn);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);

    }
    
    /**
     * These checks read the persisted status, not the running service. The last stored value stays
     * in place until the next setStatus, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels a running load and a running expansion. Saving is allowed
     * to complete.
     */
    @Override
    public void onDestroy() {
        
        // Only a loader that is actually loading or saving is cancelled, and never while the
        // status is SAVING, so a save in progress can complete.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000L keeps the arithmetic in long: 1000 × 60 × 60 × 24 = 86,400,000 ms, one
                // day.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // The cancel flag is checked first. After it, a loader or expander that was
                    // cancelled mid-run gives the same CANCELLED_LOADING result.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    // The loader or the expander was cancelled while running
                    } else if ((loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getCurrentPlaylist()
                            // get the new playlist.
                            currentPlaylist = pl;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            Intent i = new Intent();
                            i.setAction(Radio255281_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reported an error without throwing.
                            i.putExtra(
                                    Radio255281_PlaylistManager.EXTRA_STATUS, status.name());
                            i.putExtra(
                                    Radio255281_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Do not confuse Resource.getStringArray with
                // intent.getStringArrayExtra
                Playlist existingPlaylist = Radio255281_PlaylistManager.getCurrentPlaylist();
                // Expanding needs a playlist that is already loaded. Without one, ERROR_EXPANDING
                // is broadcast with no playlist ID.
                if (existingPlaylist != null) {
                    String playlistId = existingPlaylist.id;
                    boolean sae = false;
                    int lResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int gResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int dResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fn = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can be requested with no name.
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fn)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false)) {
                        sae = true;
                    }
                    Playlist p = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Ensure using new expander.
                            expander = new Playlist.PlaylistBuilder(
                                            existingPlaylist.id, existingPlaylist.folder);
                            if (expander != null) {
                                String[] unexpandedSources
                                        = res.getStringArray(lResId);
                                String[] unexpandedTitles
                                        = res.getStringArray(gResId);
                                String[] unexpandedDescriptions
                                        = res.getStringArray(dResId);
                                String[] unexpandedTypes
                                        = res.getStringArray(tResId);
                                // Carries the playback position, repeat mode and shuffle over from
                                // the existing playlist so the expanded one resumes where it was.
                                expander.currentIndex = existingPlaylist.currentIndex;
                                expander.repeatMode = existingPlaylist.repeatMode;
                                expander.currentPosition = existingPlaylist.currentPosition;
                                expander.shuffle = existingPlaylist.shuffle;
                                p = expander.addTracks(unexpandedSources,
                                         unexpandedTitles,
                                         unexpandedDescriptions,
                                         unexpandedTypes).build();
                            }
                        }
                    }
                    // Checked before success, so an expansion cancelled mid-run sends no EXPANDED
                    // broadcast and is never saved.
                    if (expander != null && expander.isCancelled()) {
                    // The expansion was cancelled while it ran
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the playlist that was expanded to the AudioService.
                        AudioService.onPlaylistExpanded(existingPlaylist);
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save happens after the EXPANDED broadcast, so that broadcast is sent
                        // even if the save fails.
                        if (sae) {
                            savePlaylist(p, fn);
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
                // Set before savePlaylist so onDestroy does not cancel the save.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = Radio255281_PlaylistManager.getCurrentPlaylist();
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, fn);
            } else if (Radio255281_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Action to cancel loading/expanding.
     */
    public static final String ACTION_CANCEL
            = getPrefix() + "action.CANCEL";
    
    /**
     * Runs on the main thread as soon as the intent arrives, so it can cancel the running
     * operation. The CANCEL intent still reaches onHandleIntent afterwards, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
