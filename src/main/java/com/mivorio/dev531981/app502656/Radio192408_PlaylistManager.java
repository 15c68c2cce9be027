/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a saved playlist,
 * expands the current one from string-array resources, and saves it. The current playlist lives in
 * a static field that other components read and replace through getCurrentPlaylist and
 * setCurrentPlaylist. Each job records its progress with setStatus, both in a volatile field and
 * in SharedPreferences, so readStatus and its helpers can query it from outside. Results go out as
 * local broadcasts. A CANCEL intent is caught in onStartCommand on the main thread, which flags
 * the active loader and builder while the worker is still busy.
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

public class Radio192408_PlaylistManager extends IntentService {

    /**
     * Also used as the SharedPreferences file name for the persisted status and as the root of the
     * broadcast action names.
     */
    private static final String ACTION_BASE = "com.mivorio.dev531981.app502656.Radio192408.PlaylistManager";

    /**
     * Call this to load a saved playlist from the file given in EXTRA_FILENAME.
     */
    public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";

    /**
     * Call this to expand the current playlist with an updated listing of files, optionally saving
     * the updated playlist afterwards.
     */
    public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";

    /**
     * Call this to cancel any current action.
     */
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    /**
     * Call this to save the current playlist.
     */
    public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";

    /**
     * Extra keys use their own prefix, which is not ACTION_BASE, so getActionPrefix does not match
     * them.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev531981.app502656.PlaylistManager.";

    /**
     * Contains the filename of the playlist to load or save.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Default is 24 hours. Used with the LOAD action, specifies the maximum age, in milliseconds,
     * that a local playlist can be before the manager tries to update it.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Used with the EXPAND action, contains the resource ID of the string array containing the files.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Used with the EXPAND action, contains the resource ID of the string array containing the track titles.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Used with the EXPAND action, contains the resource ID of the string array containing the track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Used with the EXPAND action, contains the resource ID of the string array containing the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Contains the status of the manager; sent with the ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Contains the ID of the loaded or expanded playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Used with the EXPAND action, indicates whether or not the updated playlist should immediately
     * be saved. Default is false.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions share the action namespace, so a receiver can filter them by
     * getActionPrefix.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast.";

    /**
     * Sent when the manager finishes loading a playlist. Detailed information is
     * broadcasted in the extras.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when the failing job
     * knew them.
     */
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Sent only after loader.save returns without an IOException; it carries the filename that was
     * written.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * Sent when a LOAD finishes uncancelled but loadFile returned null, for example because the
     * file was stale or not found; EXTRA_STATUS names the reason.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Carries the id of the expanded playlist, which the builder takes from the old playlist, so
     * it equals the old id.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    /**
     * Returns ACTION_BASE with a trailing dot, the prefix shared by every ACTION_ and BROADCAST_
     * constant.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    /**
     * Static, so it outlives a single service instance and is shared with any class in the package
     * that calls the accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by a CANCEL in onStartCommand and read by the worker; it is only
     * ever set to true, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Volatile so a cancel on the main thread sees the loader the worker thread created most
     * recently, whether for loading or saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the builder from the last EXPAND in this instance; LOAD also checks it for
     * cancellation.
     */
    private volatile Playlist.PlaylistBuilder builder;

    public Radio192408_PlaylistManager() {
        super("Radio192408_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio192408_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 loads the saved playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, loader refers to the save loader made in savePlaylist, so it is not marked
        // cancelled and the save can continue.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancels an expansion still in progress so the builder does not keep working after the
        // service is gone.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Reads the status that putStatus persisted, so callers without a service instance can query
     * it; it returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final String STATUS_PREF_NAME = ACTION_BASE;
        SharedPreferences prefs = wrapper.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String STATUS_PREF_KEY = "STATUS";
            if (prefs.contains(STATUS_PREF_KEY)) {
                // The stored string is an enum name written by putStatus, and valueOf turns it
                // back into the constant.
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio192408_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND job is in progress, going by the last status written to
     * preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True while a SAVE or EXPAND job is in progress; EXPAND counts because it may save
     * afterwards.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time in arrival order,
     * so jobs never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the max age defaults to 86,400,000 ms (24 hours);
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeLo = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadFile(filename, maxAgeLo);
                    // A cancel takes precedence over any result, so a playlist read before the
                    // cancel arrived is dropped and an error is broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status holds whatever loadFile set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs an existing current playlist to copy its id, folder and
                // metadata; with none, the job reports ERROR_EXPANDING with no id.
                final Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    final String oldId = oldPlaylist.id;
                    Playlist newPlaylist = null;

                    // Missing resource ids default to 0, which getStringArray does not resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is read from the extra only when the filename is not empty. A null
                    // filename still reads the flag, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel that arrived before this job began stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // The builder reuses the old playlist's id and folder, and the lines
                            // below copy its name, list type, description and flags, so only the
                            // tracks change.
                            builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);

                            if (builder != null) {
                                String[] fileArray = resources.getStringArray(filesResId);
                                String[] titleArray = resources.getStringArray(titlesResId);
                                String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                                builder.name = oldPlaylist.name;
                                builder.listType = oldPlaylist.listType;
                                builder.description = oldPlaylist.description;
                                builder.flags = oldPlaylist.flags;
                                // The four arrays are passed together, one entry per track, to
                                // addTracks.
                                newPlaylist = builder.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }

                    // Checked after build so a cancel that arrived during addTracks discards the
                    // result.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the old playlist before the static field is
                            // replaced.
                            AudioService.onPlaylistExpanded(oldPlaylist);

                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers see the expanded
                                // playlist.
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so status then moves on
                            // to SAVING and ends as SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; when none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist oldPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(oldPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is busy with an earlier job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stops the service; the CANCEL intent still goes to super, is queued, and does
                // nothing in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the persisted value in step; broadcastError reads the field, so callers
     * set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {

        final String STATUS_PREF_NAME = ACTION_BASE;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loads uncancelled and is fresh enough. Otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadFile(String filename, long maxAgeLo) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed: nothing to read
                } else {
                    final long age = now - loader.timestamp;
                    // Max age 0 or below accepts any age. Otherwise, with max 86,400,000 and a
                    // timestamp 25 h earlier, age is 90,000,000, which is too old, so the result
                    // is STALE. A timestamp in the future gives a negative age and is also
                    // rejected.
                    if ((maxAgeLo <= 0L) || ((age >= 0L) && (age <= maxAgeLo))) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // update AudioService
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, since FileNotFoundException is a
                // subclass and would otherwise be caught as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename. Every other path, including
     * an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replacing the shared loader means onStartCommand's cancel targets this save loader,
            // while onDestroy leaves it alone because status is SAVING.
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
     * Sends the status already set by the caller, and adds the filename and playlist id only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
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


    /**
     * Reports a completed save of the given file.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
