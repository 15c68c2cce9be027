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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it reaches an operation that is already running. Every
 * status is also written to shared preferences so the static getters can read it from any Context.
 */
public class Radio192413_PlaylistManager extends IntentService {

    /**
     * The current Playlist
     */
    private static Playlist currentPlaylist;
    /**
     * A {@link LocalBroadcastManager} used to send Intents through the app
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The current {@link PlaylistStatus}
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The {@link Playlist.PlaylistBuilder} used to build a new, expanded Playlist object
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * The {@link Playlist.PlaylistLoader} used to load or save a Playlist object
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A flag set to true if/when the playlist operation has been cancelled
     */
    private volatile boolean cancelled;

    public Radio192413_PlaylistManager() {
        super("Radio192413_PlaylistManager");
    }

    /**
     * Gets the action prefix used for Intents sent/received by this class.
     * @return The action prefix
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.";
    }

    /**
     * Static access to the current Playlist object
     * @return The current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static method to set the current Playlist object
     * @param playlist The new Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Static method to build an Intent that can be delivered to this class to load a Playlist from the given filename.
     * @param context An application Context
     * @param filename The name of the file to laod from
     * @return The newly built Intent
     */
    static Intent buildLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio192413_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this
        // intent is accepted whatever its timestamp.
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Static method to get the current {@link PlaylistStatus}.
     * @param context An application Context
     * @return The current PlaylistStatus
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This is the same preferences file and key that saveStatus writes.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev531981.app502656.Radio192413.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // A stored string that is not a PlaylistStatus constant name makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Static method to return true if the status is {@link PlaylistStatus#EXPANDING}
     * @param context Application Context
     * @return True if expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper context) {

        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static method to return true if the status is either {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}
     * @param context Application Context
     * @return True if loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static method to return true if the status is either {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}
     * @param context Application Context
     * @return True if saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // broadcastError sends the name of the status field, so the status must be set
                // before each error broadcast.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                // Used only when the extra is absent: 86400000 ms is 24 hours.
                final long maxAge = intent.getLongExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;
                // A null or empty filename reads nothing and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // These flags can be set from onStartCommand while the load runs. cancelled is
                // never cleared, so every later LOAD in the same service instance is also reported
                // as cancelled.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // A null playlist here means the status is NOT_FOUND, STALE or ERROR_LOADING,
                    // or still LOADING if the loader stopped; the broadcast carries that status.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Remember the current playlist
                final Playlist currentPlaylist_local = currentPlaylist;
                if (currentPlaylist_local == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist_local.id;

                // The resource IDs of the streams, titles, descriptions and track types used to
                // expand the Playlist are taken from the Intent extras.
                final int fileId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titleId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypeId = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving. A null filename passes this check, but
                // savePlaylist then reports ERROR_SAVING.
                final boolean savePlaylist = (!"".equals(filename)) && (intent
                        .getBooleanExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist_local.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(currentPlaylist_local.id, currentPlaylist_local.folder);
                        if (expander != null) {

                            final String[] files = res.getStringArray(fileId);
                            final String[] titles = res.getStringArray(titleId);
                            final String[] descr = res.getStringArray(descrId);
                            final String[] trackTypes = res.getStringArray(trackTypeId);
                            final Playlist.PlaylistBuilder builder = expander;
                            // Copies the playback state so the expanded playlist resumes at the
                            // same position with the same modes.
                            builder.position = currentPlaylist_local.position;
                            builder.shuffle = currentPlaylist_local.shuffle;
                            builder.repeat = currentPlaylist_local.repeat;
                            builder.autoPlay = currentPlaylist_local.autoPlay;
                            playlist = builder.addTracks(files, titles, descr, trackTypes).build();
                        }
                    }
                }

                // Checked before EXPANDED is set so a build cancelled by CANCEL or onDestroy is
                // never published.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion. The broadcast
                    // and the static current playlist receive the expanded one.
                    AudioService.onPlaylistExpanded(currentPlaylist_local);
                    broadcastPlaylistExpanded(playlist);
                    if (savePlaylist) {
                        // Saving happens after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                // Saves whatever the static current playlist is. If it is null, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Load a Playlist from the given filename.
     * @param filename The filename to laod
     * @param maxAgeInMillisecs The maximum age of the playlist file, in milliseconds
     * @return The loaded Playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading. For example, a file stamped 1000 ms earlier has an age of
                // 1000 and passes a 24 h limit.
                final long fileCreationTime = System.currentTimeMillis();
                loader.load(this, filename);

                // Returns without changing the status, so it stays LOADING; the caller then checks
                // for cancellation.
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    // Loading was cancelled or stopped
                    return null;
                }

                // Check the age of the file
                final long fileAge = fileCreationTime - loader.timestamp;
                // A max age of 0 or less skips the check. A negative age, meaning a timestamp
                // later than now, counts as stale.
                if ((maxAgeInMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeInMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the given Playlist to the file with the given filename.
     * @param playlist The playlist to save
     * @param filename The name of the file to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // onDestroy skips cancelling the loader while the status is SAVING, so it must be set
            // before writing.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a CANCEL during the save marks this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save the current {@link PlaylistStatus} to shared preferences so it will be available
     * anywhere in the app.
     * @param status The current status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is read by the broadcasts and onDestroy; the preferences are read by the
        // static getters.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Save the new {@link PlaylistStatus} to shared preferences.
     * @param key A key for the shared preference
     * @param status The status to save
     */
    private void saveStatus(final String key, final PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531981.app502656.Radio192413.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is readable
                // before the following broadcast arrives.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a PLAYLIST_LOADED message through the app.
     * @param filename The filename used to load the Playlist
     * @param playlist The newly loaded Playlist
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist see the new playlist.
            Radio192413_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast a PLAYLIST_NOT_LOADED message through the app.
     * @param filename The filename used to load the Playlist
     */
    private void broadcastPlaylistNotLoaded(final String filename) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded.
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a {@link PlaylistStatus#EXPANDED} message through the app.
     * @param playlist The newly expanded Playlist
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers see the expanded playlist.
            Radio192413_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast a {@link PlaylistStatus#SAVED} message through the app.
     * @param filename The filename used to save the Playlist object
     */
    private void broadcastPlaylistSaved(final String filename) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast one of the error {@link PlaylistStatus}'s through the app.
     * @param filename The filename used for this operation, if any
     * @param playlistId The ID of the Playlist being operated on, if any
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        // Runs on the main thread while onHandleIntent may still be busy with an earlier intent.
        // super still queues this intent, and onHandleIntent ignores it.
        if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(action))) {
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

    @Override
    public void onDestroy() {

        // A status of SAVING leaves the loader running so a destroy does not cut off a file write.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
