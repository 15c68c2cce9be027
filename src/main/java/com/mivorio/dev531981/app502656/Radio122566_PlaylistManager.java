/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the job from the
 * intent's action string. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so other components can poll it through readStatus and its helpers, and each
 * outcome is reported as a local broadcast. Playlists pass between jobs through the static
 * sharedPlaylist: a successful load or expand stores its result there, and EXPAND and SAVE read
 * from it, so one of those, or setSharedPlaylist, must come first. CANCEL is handled in
 * onStartCommand on the main thread by flagging the active loader or builder, which the worker
 * checks after its step.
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

public class Radio122566_PlaylistManager extends IntentService {
    /**
     * readStatus and putStatusPref must open this same preferences file, or polled status and
     * written status would diverge.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev531981.app502656.Radio122566.PlaylistManager";

    /**
     * Mirrors the "STATUS" preference; error and not-loaded broadcasts send its name, so it must
     * be set before they are sent.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives a single service instance; it is the hand-off between LOAD,
     * EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistBuilder mPlaylistExpander;
    /**
     * Set by a CANCEL intent; checked after a load and before an expand begins.
     */
    private volatile boolean mCancelled;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAgeMillis > 0);
     * intents built elsewhere without this extra get the one-day default of 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.action.LOAD", null,
                context, Radio122566_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return loadIntent;
    }

    public Radio122566_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Radio122566_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis =
                        intent.getLongExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; broadcastError then
                // adds no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a load cancelled after it produced
                // a playlist still reports CANCELLED_LOADING and does not publish the playlist.
                if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) ||
                        (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Here loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, or left
                    // LOADING when the loader failed without throwing; the broadcast carries that
                    // status.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once so the checks and the build below use one playlist even
                // if the static is replaced meanwhile.
                final Playlist rawPlaylist = sharedPlaylist;
                if (rawPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = rawPlaylist.id;
                Playlist expandedPlaylist = null;

                // Each id defaults to 0, which names no resource, so callers must supply all four
                // array ids for getStringArray below to succeed.
                final int filesResId = intent.getIntExtra(
                        "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                // Example: an empty filename with the flag true gives false; a null filename with
                // the flag true gives true, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (mCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylist.id);
                    return;
                } else if (rawPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so a CANCEL arriving during addTracks or build can
                        // reach it; the metadata is copied from the raw playlist.
                        mPlaylistExpander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.folder);
                        if (mPlaylistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            mPlaylistExpander.description = rawPlaylist.description;
                            mPlaylistExpander.author = rawPlaylist.author;
                            mPlaylistExpander.imageUrl = rawPlaylist.imageUrl;
                            mPlaylistExpander.website = rawPlaylist.website;
                            expandedPlaylist = mPlaylistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancelled builder wins over any result, matching the LOAD branch.
                if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the raw playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(rawPlaylist);
                    if (expandedPlaylist != null) {
                        // broadcastPlaylistExpanded also replaces sharedPlaylist with the expanded
                        // playlist.
                        broadcastPlaylistExpanded(expandedPlaylist);
                    }
                    if (saveAfterExpanding) {
                        // Saving follows the broadcast, so status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds now; a null playlist or filename ends in
                // ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a job the worker is
     * busy with; the CANCEL intent is still passed to super and reaches onHandleIntent, where no
     * branch matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.action.CANCEL".equals(action)) {
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling any loader or
                // builder still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses mPlaylistLoader for
        // writing, and cancelling it could interrupt a save.
        if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null &&
                (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
            mPlaylistLoader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (mPlaylistExpander != null &&
                (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only for a fresh, uncancelled, unfailed load; otherwise null, with the
     * reason left in mStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so CANCEL and onDestroy can mark it cancelled
        // mid-load.
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null) {
            PlaylistStatus newStatus = null;
            try {
                // Taken before load so the age is measured from when loading began.
                long startTime = System.currentTimeMillis();
                mPlaylistLoader.load(this, filename);
                if (!mPlaylistLoader.isCancelled() && ! mPlaylistLoader.hasFailed()) {
                    long age = startTime - mPlaylistLoader.timestamp;
                    // Example: start 10,000,000 and timestamp 9,000,000 give age 1,000,000 ms,
                    // fresh under a one-day limit; a timestamp after the start gives a negative
                    // age, treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mPlaylistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the loaded broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Status is only overwritten on an exception; cancelled or failed loads keep the
            // status the caller set.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected input still changes status and broadcasts an error, so callers always hear
        // back.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces mPlaylistLoader with a loader wrapping the playlist, which is why onDestroy
            // skips cancelling it while SAVING.
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader != null) {
                try {
                    mPlaylistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Reads the status written by setStatus, giving UNKNOWN when it was never written; valueOf
     * throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING also counts as saving, so during an expand isLoading and isSaving both return
        // true.
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made shared before sending so receivers calling getSharedPlaylist
            // see it.
            setSharedPlaylist(playlist);
            broadcastIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            mBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(playlist);
            broadcastIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            mBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why no playlist came back, e.g. STALE or NOT_FOUND.
        broadcastIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", mStatus.name());
        broadcastIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", mStatus.name());
        // Filename and playlist id extras are added only when non-null, so receivers must allow
        // for either being absent.
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Field and preference are updated together so in-process and polled status agree.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(String prefName, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Action and broadcast names start with this prefix; extra keys use a different one, without
     * "Radio122566".
     */
    public static String getPropertyPrefix() {
        return "com.mivorio.dev531981.app502656.Radio122566.PlaylistManager.";
    }
}
