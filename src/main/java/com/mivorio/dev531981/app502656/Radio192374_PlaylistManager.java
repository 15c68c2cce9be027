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
 * Loads, expands and saves Radio192374 playlists asynchronously in an IntentService.
 */
public class Radio192374_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action and broadcast strings below; the extra keys use a different
     * prefix without "Radio192374".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.";
    }

    ///@formatter:off

    /***************************************************************************
     * Members
     **************************************************************************/

    /**
     * The currently loaded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * The current status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The PlaylistLoader object used to load/save the playlist.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * The PlaylistBuilder object used to build the playlist while it is being expanded.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Whether the loading/saving/expanding job has been canceled.
     */
    private volatile boolean cancelled;

    /**
     * LocalBroadcastManager instance.
     */
    private LocalBroadcastManager broadcastManager;

    ///@formatter:on

    public Radio192374_PlaylistManager() {
        // IntentService uses this name for its worker thread, which runs queued intents one at a
        // time.
        super("Radio192374_PlaylistManager");
    }
    
    /***************************************************************************
     * Helper methods
     **************************************************************************/

    /**
     * Builds an intent to load the playlist asynchronously.
     */
    static Intent buildLoadIntent(final Context context, final String file) {
        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.action.LOAD", null, context, Radio192374_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", file);
        // A max age of 0 turns off the age check in loadPlaylist, so any stored playlist is
        // accepted. An intent without this extra gets 86400000 ms (24 h) instead.
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return Radio192374_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        Radio192374_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Returns the status stored in preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preferences file and "STATUS" key that writeStatus uses, so any component can read
        // the last status the service wrote.
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Returns true if the playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Returns true if the playlist is being loaded.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns true if the playlist is being saved.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Loads the playlist if it is not older than maxAgeMillisecs.
     *
     * @param file - name of the file to load the playlist from
     * @param maxAgeMillisecs - maximum age of the playlist in milliseconds, any value <= 0 disables this check
     *
     * @return the loaded Playlist, null on error or if the max age check did not succeed
     */
    private Playlist loadPlaylist(final String file, final long maxAgeMillisecs) {
        // Stays null on cancel, on a loader failure, on a stale file and on an exception; the
        // status tells these apart.
        Playlist result = null;

        /*
         * Create playlist loader.
         */
        this.playlistStore = new Playlist.PlaylistLoader();

        try {
            if (this.playlistStore != null) {
                /*
                 * Load the playlist file.
                 */
                final long now = System.currentTimeMillis();
                // now is taken before load, so the time spent reading the file does not add to the
                // age.
                this.playlistStore.load(this, file);

                /*
                 * Nothing to return if loading was cancelled or failed.
                 */
                if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                    /*
                     * Keep default null value.
                     */
                } else {
                    /*
                     * Perform (optional) max age check.
                     */
                    final long playlistAge = now - this.playlistStore.timestamp;

                    // A negative age (timestamp later than now) fails the check unless it is
                    // disabled. Example: max age 86400000 with age 90000000 gives STALE; age
                    // 3600000 gives FRESH.
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        /*
                         * Build and return the playlist object from the loaded data.
                         */
                        result = this.playlistStore.readPlaylist(this);
                        // FRESH is written before the playlist is handed to AudioService.
                        setStatus(PlaylistStatus.FRESH);

                        /*
                         * Hand the playlist to the audio service.
                         */
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (final FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the next one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Sends a broadcast if an error occured while loading, expanding or saving a Playlist.
     * The broadcast is send to the local application process only.
     *
     * @param file0 filename string, null will ommit this information
     */
    private void broadcastError(final String file0, final String playlistId0) {
        // Filename and playlist id are optional extras; receivers must check for them. The status
        // name is always present.
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        /*
         * Always set the status enum name.
         */
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", this.status.name());

        if (file0 != null) {
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", file0);
        }

        if (playlistId0 != null) {
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlistId0);
        }

        /*
         * Broadcast the intent to all registered receivers.
         */
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast if a Playlist was successfully saved to disk.
     * The broadcast is send to the local application process only.
     *
     * @param file filename string
     */
    private void broadcastPlaylistSaved(final String file) {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist status and forwards it to the preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is used in outgoing broadcasts; the preference is used by readStatus in other
        // components.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Writes the status to preferences.
     */
    private void writeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                prefsEditor.commit();
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String file1) {
        // A null playlist, or a null or empty name, skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && file1 != null && !"".equals(file1)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);

            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, file1);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(file1);
                    // Returning here means the error tail below runs only for invalid input or an
                    // IOException.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /*
         * Error ...
         */
        setStatus(PlaylistStatus.ERROR_SAVING);
        // file1 may be null here, in which case the broadcast carries no filename.
        broadcastError(file1, null);
    }
    
    /***************************************************************************
     * IntentService methods
     **************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled here, so a save in progress is allowed to finish
        // writing.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService should be started with either the LOAD, EXPAND or SAVE action.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // CANCEL intents also reach this method after onStartCommand, and fall through without
        // doing anything.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                /*
                 * Load passed playlist.
                 */
                final String file = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                // Missing extra defaults to 24 h (86400000 ms); buildLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails immediately with ERROR_LOADING, without creating
                // a loader.
                if (file != null && !"".equals(file)) {
                    final Playlist playlist = loadPlaylist(file, maxAgeMillisecs);

                    // Any of the three cancel signals wins over a successful load: the flag from
                    // onStartCommand, the loader state, or the builder state.
                    if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                        /*
                         * Ignore cancelled loading job.
                         */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else {
                        if (playlist != null) {
                            /*
                             * Broadcast the loaded playlist.
                             */
                            if (playlist != null) {
                                final Intent intent0 = new Intent();
                                intent0.setAction("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent0.addCategory(Intent.CATEGORY_DEFAULT);
                    
                                // Static, so later EXPAND and SAVE intents (and other instances)
                                // work on this playlist.
                                loadedPlaylist = playlist;
                                intent0.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", file);
                                intent0.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    
                                /*
                                 * Broadcast the intent to all registered receivers.
                                 */
                                broadcastManager.sendBroadcast(intent0);
                            }
                        } else {
                            final Intent intent0 = new Intent();
                            intent0.setAction("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent0.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds STALE, NOT_FOUND or ERROR_LOADING. If the loader reported
                            // failure without throwing, it is still LOADING.
                            intent0.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", this.status.name());
                            intent0.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", file);
                            
                            /*
                             * Broadcast the intent to all registered receivers.
                             */
                            broadcastManager.sendBroadcast(intent0);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                /*
                 * Expand loaded static playlist
                 */
                final Playlist inputPlaylist = loadedPlaylist;
                Playlist resultPlaylist = null;
                if (inputPlaylist != null) {
                    final String playlistId = inputPlaylist.id;

                    // Ids default to 0 when absent, which getStringArray cannot resolve, so
                    // callers must pass all four.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String file1 = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off. A null name still passes here, and then
                    // savePlaylist reports ERROR_SAVING.
                    final boolean persist = !("".equals(file1)) && intent.getBooleanExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Resources resources;

                    if (cancelled) {
                        /*
                         * Ignore cancelled expanding job.
                         */
                        resultPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Set by a CANCEL that arrived before expansion started.
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null
                            && (resources = getResources()) != null) {
                        /*
                         * Build expanded playlist through a helper class.
                         */
                        this.builder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.folder);

                        if (this.builder != null) {
                            /*
                             * Expand the static playlist with the tracks from the given resource arrays.
                             */
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.builder.artist = inputPlaylist.artist;
                            this.builder.genre = inputPlaylist.genre;
                            this.builder.album = inputPlaylist.album;
                            this.builder.artworkUrl = inputPlaylist.artworkUrl;
                            resultPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    /*
                     * Check the state of the builder again - it might have been cancelled while expanding.
                     */
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        /*
                         * Broadcast the expanded playlist.
                         */
                        if (resultPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            /*
                             * Notify the audio service.
                             */
                            AudioService.onPlaylistExpanded(inputPlaylist);

                            if (resultPlaylist != null) {
                                final Intent intent0 = new Intent();
                                intent0.setAction("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent0.addCategory(Intent.CATEGORY_DEFAULT);
                    
                                // Replaces the loaded playlist, so a later SAVE writes the
                                // expanded version.
                                loadedPlaylist = resultPlaylist;
                                intent0.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                    
                                /*
                                 * Broadcast the intent to all registered receivers.
                                 */
                                broadcastManager.sendBroadcast(intent0);
                            }

                            /*
                             * Save the expanded playlist if requested.
                             */
                            if (persist) {
                                // EXPANDED is broadcast first; savePlaylist then sets SAVED or
                                // ERROR_SAVING.
                                savePlaylist(resultPlaylist, file1);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                /*
                 * Save loaded playlist with the specified file name
                 */
                final Playlist inputPlaylist = loadedPlaylist;  
                final String file1 = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                // A null loadedPlaylist or filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(inputPlaylist, file1);
            } else if ("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.action.CANCEL".equals(action)) {
                /*
                 * Handled by onStartCommand ...
                 */
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handled here, on the main thread, because onHandleIntent would only see CANCEL after the
        // current job finished. The fields are volatile, so the worker thread sees the change.
        if (intent != null && "com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            // Stops the service once queued work allows; onDestroy then cancels anything still
            // pending.
            stopSelf();
        }
        // Still passes CANCEL to the queue; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
