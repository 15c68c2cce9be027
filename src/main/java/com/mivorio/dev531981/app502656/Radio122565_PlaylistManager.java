/*
 * Runs playlist work on one background worker as an IntentService: it loads a saved playlist file,
 * expands the in-memory playlist with tracks from string-array resources, and saves it back to a
 * file. Each action records its progress through setStatus, both in a field and in private shared
 * preferences, so that the static query helpers can read it from other components; the action then
 * announces its outcome with a local broadcast. The loaded or expanded playlist lives in a static
 * field shared across service instances, and the save action writes that same field. Cancellation
 * comes in through onStartCommand on the main thread, which flags the service and cancels the
 * current loader and builder while the worker may still be busy.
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
 * Intents are queued and handled one at a time by onHandleIntent, so load, expand and save never
 * overlap within one instance; only cancellation goes around the queue.
 */
public class Radio122565_PlaylistManager extends IntentService {

    /**
     * Returned by getPrefix; the action and broadcast names below begin with it, while the extra
     * keys use a shorter prefix without the Radio122565 segment.
     */
    private static final String PREFIX = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.";
    /**
     * Name of the private preferences file where putStatus stores the status under the STATUS key,
     * which readStatus reads back.
     */
    private static final String SHARED_PREFS = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand, before the queue,
     * instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, sent only through the local broadcaster, so they stay within this app's
     * process.
     */
    private static final String BROADCAST_LOADED = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.ERROR";

    /**
     * OUTPUT_FILENAME is both the input file for load and save and the file named in outgoing
     * broadcasts; STATUS carries a PlaylistStatus constant name.
     */
    private static final String EXTRA_OUTPUT_FILENAME = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_LOAD_MAX_AGE = "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long LOAD_MAX_AGE_DEFAULT = 86400000L;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies it into the error intent, so it must be set before each error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never cleared in this class, so once a cancel arrives, every
     * later load or expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast depends on it, so none may be sent before onCreate has
     * run.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives one service instance: a later EXPAND or SAVE intent, even
     * one handled by a new instance, works on whatever the last LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy cancel whichever loader is
     * current by setting its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the most recent expand, held in a field so that onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Radio122565_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio122565_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(Context context, String outputFilename) {
        Intent intent = new Intent(Radio122565_PlaylistManager.ACTION_LOAD, null, context, Radio122565_PlaylistManager.class);
        intent.putExtra(Radio122565_PlaylistManager.EXTRA_OUTPUT_FILENAME, outputFilename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so the file loads whatever
        // its timestamp; an intent without this extra gets the one-day default in onHandleIntent
        // instead.
        intent.putExtra(Radio122565_PlaylistManager.EXTRA_LOAD_MAX_AGE, 0L);
        return intent;
    }


    /**
     * Loads the specified playlist file and hands it to the AudioService.
     * If more than maxAgeMilliseconds have elapsed since it was last saved, or the file is from the
     * future based on the system clock, then this method will return null without loading it.
     * A maxAgeMilliseconds of zero or less disables the age check.
     *
     * @param filename The file to open the Playlist from
     * @param maxAgeMilliseconds The age, in milliseconds, of a file that will still be considered fresh
     * @return The Playlist loaded from the file or null if there was an issue
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        PlaylistStatus newStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before load, so the age is measured from when the request started,
                // not from the end of a slow read.
                long now = System.currentTimeMillis();
                loader.load( this, filename );
                // A cancelled or failed load sets no status here, leaving LOADING from
                // onHandleIntent in place, and result stays null.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // With the one-day limit of 86400000, a file saved 3600000 ms before now
                        // has an age of 3600000 and is FRESH, and one saved 90000000 ms before is
                        // STALE; a timestamp later than now gives a negative age, which is STALE
                        // unless the check is turned off.
                        long age = now - loader.timestamp;
                        if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                            result = loader.readPlaylist(this);
                            newStatus = PlaylistStatus.FRESH;
                            setStatus( newStatus );
                            // AudioService gets the playlist before onHandleIntent stores it as
                            // current and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            newStatus = PlaylistStatus.STALE;
                            setStatus( newStatus );
                        }
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to map to NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus( newStatus );
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus( newStatus );
            }
        }
        return result;
    }

    /**
     * Saves the specified Playlist to the specified file.
     *
     * @param playlist The Playlist to save
     * @param filename The file to save the Playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty file name, fails without creating a loader; the
        // status is set before broadcastError, so the error intent carries ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        } else {
            setStatus( PlaylistStatus.SAVING );
            // The save reuses the loader field, and onDestroy skips cancelling that loader while
            // status is SAVING, which lets a save already under way finish.
            loader = new Playlist.PlaylistLoader( playlist );
            if (loader != null) {
                try {
                    loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved( filename );
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( filename, null );
                }
            }
        }
    }

    /**
     * Save the current status of this PlaylistManager and also store it in the preferences.
     *
     * @param newStatus The new status of this PlaylistManager
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds this instance's broadcasts; the stored preference lets the static is...
        // queries see the status from outside the service.
        status = newStatus;
        putStatus( STATUS, newStatus );
    }

    /**
     * Store the current status of this PlaylistManager in the preferences.
     *
     * @param key The "name" associated with the status
     * @param newStatus The status being saved
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences( SHARED_PREFS, Context.MODE_PRIVATE );
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString( key, newStatus.name() );
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value; the blocking write runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Helper method to broadcast that a Playlist has been saved to a file.
     */
    private void broadcastPlaylistSaved(String outputFilename) {
        // Sent only after a save succeeds; failed saves go through broadcastError instead.
        Intent intent = new Intent();
        intent.setAction( BROADCAST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_OUTPUT_FILENAME, outputFilename );
        broadcaster.sendBroadcast( intent );
    }

    /**
     * Helper method to broadcast an error during processing a Playlist.  Either of the parameters passed in may be null.
     */
    private void broadcastError(String outputFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The filename and id extras are left out, rather than stored as null, when absent;
        // getStringExtra on the receiving side returns null either way.
        intent.putExtra( EXTRA_STATUS, status.name() );
        if (outputFilename != null) {
            intent.putExtra( EXTRA_OUTPUT_FILENAME, outputFilename );
        }
        if (playlistId != null) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcaster.sendBroadcast( intent );
    }

    /**
     * Get the current status of the PlaylistManager for the specified context.
     *
     * @param context The context to retrieve the current status of the PlaylistManager for
     */
    /* package */ static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences( SHARED_PREFS, Context.MODE_PRIVATE );
        // With no stored status the result is UNKNOWN; valueOf throws IllegalArgumentException if
        // the stored string names no PlaylistStatus constant.
        if ((sp !=  null) && (sp.contains(STATUS))) {
            String statusString = sp.getString( STATUS, PlaylistStatus.UNKNOWN.name() );
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Get the current Playlist that has been loaded into memory.
     */
    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current Playlist that is loaded into memory.
     */
    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the prefix prepended to actions broadcast from this or communicated to this service.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Determine whether the PlaylistManager is currently in the process of expanding a Playlist.
     */
    /* package */ static boolean isExpanding(ContextWrapper context) {
        // These checks read the stored preference, not the instance field, so they work without a
        // running service and report whatever setStatus last committed.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine whether the PlaylistManager is currently in the process of loading a file into a Playlist
     * or expanding a Playlist.
     */
    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // True for the whole of a load or an expand, because each branch stores its status before
        // doing any work.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Determine whether the PlaylistManager is currently in the process of saving a Playlist to a file
     * or expanding a Playlist.
     */
    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Also true during a save that follows an expand, since savePlaylist stores SAVING when it
        // starts.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service's context is attached
        // only once onCreate runs.
        broadcaster = LocalBroadcastManager.getInstance(this); 
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, so an expand cut short here ends with
        // CANCELLED_EXPANDING.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent An intent containing the action to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio122565_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding reports true for the
                // whole request, including one that ends in an error.
                setStatus( PlaylistStatus.LOADING );
                final String outputFilename = intent.getStringExtra( Radio122565_PlaylistManager.EXTRA_OUTPUT_FILENAME );
                final long maxAgeMillisec = intent.getLongExtra( Radio122565_PlaylistManager.EXTRA_LOAD_MAX_AGE, Radio122565_PlaylistManager.LOAD_MAX_AGE_DEFAULT );
                if ((outputFilename == null) || ("".equals( outputFilename ))) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( outputFilename, null );
                } else {
                    Playlist playlist = loadPlaylist( outputFilename, maxAgeMillisec );
                    // Cancellation is checked first, so a load stopped by onStartCommand reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( outputFilename, null );
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( Radio122565_PlaylistManager.BROADCAST_NOT_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        broadcastIntent.putExtra( Radio122565_PlaylistManager.EXTRA_STATUS, status.name() );
                        broadcastIntent.putExtra( Radio122565_PlaylistManager.EXTRA_OUTPUT_FILENAME, outputFilename );
                        broadcaster.sendBroadcast( broadcastIntent );
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( Radio122565_PlaylistManager.BROADCAST_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Stored as current before the broadcast is sent, so receivers that
                            // call getCurrentPlaylist find the new playlist.
                            setCurrentPlaylist( playlist );
                            broadcastIntent.putExtra( Radio122565_PlaylistManager.EXTRA_OUTPUT_FILENAME, outputFilename );
                            broadcastIntent.putExtra( Radio122565_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast( broadcastIntent );
                        }
                    }
                }
            } else if (Radio122565_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored at once, so isExpanding and the combined checks report it
                // for the whole branch.
                setStatus( PlaylistStatus.EXPANDING );
                Playlist expandedPlaylist = null;
                String playlistId = null;

                // Expanding needs a playlist already loaded; without one, the branch ends with
                // ERROR_EXPANDING and a null id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;

                    // A missing resource extra gives id 0, which names no resource, so
                    // getStringArray throws Resources.NotFoundException out of this method.
                    final int filesResourceId = intent.getIntExtra( Radio122565_PlaylistManager.EXTRA_FILES_RESOURCE_ID, 0 );
                    final int titlesResourceId = intent.getIntExtra( Radio122565_PlaylistManager.EXTRA_TITLES_RESOURCE_ID, 0 );
                    final int descriptionsResourceId = intent.getIntExtra( Radio122565_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, 0 );
                    final int trackTypesResourceId = intent.getIntExtra( Radio122565_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, 0 );

                    final String outputFilename = intent.getStringExtra( Radio122565_PlaylistManager.EXTRA_OUTPUT_FILENAME );
                    // A null filename passes the empty-string test, so with the save flag set,
                    // savePlaylist is still called and records ERROR_SAVING; an empty name skips
                    // the save.
                    final boolean saveAfterExpanding = ((!"".equals( outputFilename )) && intent.getBooleanExtra( Radio122565_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false ));

                    // Checked before building, so a cancel that arrived earlier skips the work;
                    // the return leaves status at CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the arrays are read, so a cancel from
                            // onStartCommand can reach the builder during the build.
                            expander = new Playlist.PlaylistBuilder( playlist.id, playlist.folder );
                            if (expander != null) {
                                String[] files = res.getStringArray( filesResourceId );
                                String[] titles = res.getStringArray( titlesResourceId );
                                String[] descriptions = res.getStringArray( descriptionsResourceId );
                                String[] trackTypes = res.getStringArray( trackTypesResourceId );
                                // The builder keeps the current playlist's id and folder, copies
                                // its description, image URL, author and genre, and adds the four
                                // parallel resource arrays as tracks.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.author = playlist.author;
                                builder.genre = playlist.genre;
                                expandedPlaylist = builder
                                        .addTracks( files, titles, descriptions, trackTypes )
                                        .build();
                            }
                        }
                    }

                    // A cancel during the build takes precedence over a built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    } else if (expandedPlaylist != null) {
                        // With saving requested, the status then moves from EXPANDED to SAVING and
                        // on to SAVED or ERROR_SAVING, each step with its own broadcast.
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded( playlist );
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( Radio122565_PlaylistManager.BROADCAST_EXPANDED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers reading getCurrentPlaylist see the expanded version.
                            setCurrentPlaylist( expandedPlaylist );
                            broadcastIntent.putExtra( Radio122565_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                            broadcaster.sendBroadcast( broadcastIntent );
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outputFilename);
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
            } else if (Radio122565_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds, so a SAVE before any successful load or
                // expand ends in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                String outputFilename = intent.getStringExtra( Radio122565_PlaylistManager.EXTRA_OUTPUT_FILENAME );
                savePlaylist( currentPlaylist, outputFilename );
            } else if (Radio122565_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * @param intent An intent containing the action to perform.
     * @return One of: START_STICKY, START_NOT_STICKY, START_REDELIVER_INTENT,
     *         START_STICKY_COMPATIBILITY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // builder while onHandleIntent may still be busy with an earlier intent.
        if ((intent != null) && (Radio122565_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service at once, so onDestroy also runs its
            // own cancellation checks.
            stopSelf();
        }
        // The cancel intent is still passed to the superclass, which queues it; onHandleIntent
        // treats it as a no-op.
        return super.onStartCommand( intent, flags, startId );
    }
}
