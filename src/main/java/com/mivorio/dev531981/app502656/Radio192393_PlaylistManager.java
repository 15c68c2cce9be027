/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each status change is kept in a volatile field
 * and in private SharedPreferences, so other components can poll it through the static getters
 * without holding the service. A load reads a file through Playlist.PlaylistLoader, checks its age
 * and publishes the result as the static current playlist. An expand builds a new playlist from
 * that current one plus tracks named by four string-array resources, and can save the result.
 * Cancel requests are handled in onStartCommand on the main thread, which cancels any loader or
 * builder the worker is running.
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

public class Radio192393_PlaylistManager extends IntentService {
        /**
         * Action strings and broadcast strings share this prefix, and getActionPrefix exposes it
         * so callers can match them.
         */
        private static final String ACTION_PREFIX = "com.mivorio.dev531981.app502656.Radio192393.PlaylistManager.";
        private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.Radio192393.PlaylistManager";
        private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
        private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
        private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
        private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
        private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
        private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
        private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
        /**
         * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and
         * receivers must use these constants rather than rebuilding keys from the action prefix.
         */
        private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app502656.PlaylistManager.";
        private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
        private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
        private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
        private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
        private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
        private static final String PREF_STATUS = "STATUS";
        /**
         * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it widens to long; it
         * applies only when a load intent carries no max-age extra.
         */
        private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
        /**
         * Replaced on every load and save; volatile because onStartCommand and onDestroy read it
         * on the main thread while the worker thread writes it.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Static, so the playlist is shared by every instance of the service and outlives one
         * service run within the process; EXPAND and SAVE both work on it.
         */
        private static Playlist currentPlaylist;
        private volatile Playlist.PlaylistBuilder expander;
        /**
         * In-memory copy of the status that setStatus also writes to preferences; broadcastError
         * and the not-loaded broadcast read this copy.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Set to true by a cancel request in onStartCommand; nothing in this class sets it back to
         * false, so later load and expand jobs on the same instance see it.
         */
        private volatile boolean cancelled;
        private LocalBroadcastManager broadcaster;

        /**
         * Reads the status from shared preferences, so it works from any ContextWrapper whether or
         * not the service is running. A missing key yields UNKNOWN, and a stored name that is not
         * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
         */
        static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (preferences != null && preferences.contains(PREF_STATUS)) {
                        String statusCode = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                        status = PlaylistStatus.valueOf(statusCode);
                }
                return status;
        }

        public static String getActionPrefix() {
                return ACTION_PREFIX;
        }

        /**
         * Lets callers replace the shared playlist, for example before sending a SAVE intent,
         * which writes whatever playlist is current at that moment.
         */
        static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
        }

        /**
         * Passes a max age of 0, which turns the staleness check off because loadPlaylist tests
         * age only when the limit is above zero. A load intent without this extra would use the
         * 24-hour default instead.
         */
        static Intent createLoadIntent(Context context, String filename) {
                Intent intent = new Intent(ACTION_LOAD, null, context, Radio192393_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                return intent;
        }

        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        /**
         * Works from the committed preference value, so it reflects the last setStatus on the
         * worker thread once that commit has returned.
         */
        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus status = getStatus(contextWrapper);
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        static boolean isExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus status = getStatus(contextWrapper);
                return status == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus status = getStatus(contextWrapper);
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

        /**
         * IntentService uses this name for its worker thread.
         */
        public Radio192393_PlaylistManager() {
                super("Radio192393_PlaylistManager");
        }

        @Override
        public void onCreate() {
                super.onCreate();

                // Obtained before any intent is handled; every broadcast in this class goes
                // through it, so receivers must register with LocalBroadcastManager.
                broadcaster = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {
                // A loader is not cancelled while a save runs, so a save in progress is allowed to
                // finish. Otherwise the load is marked cancelled by writing its state directly.
                if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null && (expander.isPending() || expander.isRunning())) {
                        expander.cancel();
                }
                super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                        final String action = intent.getAction();
                        if (ACTION_LOAD.equals(action)) {
                                // Status becomes LOADING before the filename is checked, so a null
                                // or empty name still leaves the stored status at ERROR_LOADING
                                // rather than at its previous value.
                                setStatus(PlaylistStatus.LOADING);
                                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // A missing extra uses the 24-hour default; an explicit 0 disables
                                // the age check.
                                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                DEFAULT_MAX_AGE_MILLISECS);
                                Playlist playlist = null;
                                if (filename != null && !"".equals(filename)) {
                                        playlist = loadPlaylist(filename, maxAgeMilliSecs);
                                        // Checked after the load returns because a cancel request
                                        // may arrive from the main thread while the load runs. The
                                        // expander is checked too, since one cancel request
                                        // cancels both.
                                        boolean loaderIsCancelled = (loader != null && loader.isCancelled());
                                        boolean expanderIsCancelled = (expander != null && expander.isCancelled());
                                        if (cancelled || loaderIsCancelled || expanderIsCancelled) {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(filename, null);
                                                return;
                                        }
                                } else {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(filename, null);
                                        return;
                                }
                                // A non-null result becomes the shared current playlist, and its
                                // id goes out with the loaded broadcast.
                                if (playlist != null) {
                                        if (playlist != null) {
                                                Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction(Radio192393_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                currentPlaylist = playlist;
                                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                                broadcaster.sendBroadcast(broadcastIntent);
                                        }
                                        return;
                                } else {
                                        // A null result carries the status loadPlaylist left:
                                        // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                                        // the loader reported failure.
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction(Radio192393_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                        broadcaster.sendBroadcast(broadcastIntent);
                                        return;
                                }
                        } else if (ACTION_EXPAND.equals(action)) {
                                setStatus(PlaylistStatus.EXPANDING);
                                Playlist playlist = null;
                                Resources resources = null;
                                // Taken as a local snapshot so the builder, the AudioService
                                // callback and the error broadcasts all refer to the same playlist
                                // even if the static field changes.
                                Playlist oldPlaylist = currentPlaylist;
                                if (oldPlaylist == null) {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                        return;
                                }
                                String oldPlaylistId = null;
                                if (oldPlaylist != null) {
                                        oldPlaylistId = oldPlaylist.id;
                                }
                                // Each resource id must name a string array; the four arrays are
                                // passed to addTracks together as one set of track fields.
                                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // Needs the flag and a filename other than "". A null filename
                                // passes this test because "".equals(null) is false, and
                                // savePlaylist then rejects it, ending in ERROR_SAVING.
                                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                                                EXTRA_SAVE_AFTER_EXPANDING, false));

                                // A cancel already received before the build starts ends the
                                // expand with CANCELLED_EXPANDING and the old playlist id.
                                if (cancelled) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, oldPlaylist.id);
                                        return;
                                } else if (oldPlaylist != null) {
                                        resources = getResources();
                                        if (resources != null) {
                                                // The builder reuses the old playlist's id and
                                                // folder, so the expanded playlist keeps the same
                                                // id; author, artwork, description and category are
                                                // then copied across.
                                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
                                                if (expander != null) {
                                                        String[] filesStringArray = resources.getStringArray(filesResId);
                                                        String[] titlesStringArray = resources.getStringArray(titlesResId);
                                                        String[] descriptionsStringArray = resources.getStringArray(
                                                                        descriptionsResId);
                                                        String[] trackTypeStringArray = resources.getStringArray(trackTypesResId);
                                                        expander.author = oldPlaylist.author;
                                                        expander.artworkUrl = oldPlaylist.artworkUrl;

                                                        expander.description = oldPlaylist.description;
                                                        expander.category = oldPlaylist.category;
                                                        playlist = expander.addTracks(filesStringArray, titlesStringArray,
                                                                                descriptionsStringArray, trackTypeStringArray).build();

                                                }
                                        }
                                }
                                // Checked after build because onStartCommand may have called
                                // cancel on this builder while the tracks were being added.
                                if (expander != null && expander.isCancelled()) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, oldPlaylistId);
                                        return;
                                } else if (playlist != null) {
                                        // AudioService is told about the old playlist before the
                                        // field is swapped to the expanded one, and the broadcast
                                        // follows that swap.
                                        setStatus(PlaylistStatus.EXPANDED);
                                        AudioService.onPlaylistExpanded(oldPlaylist);
                                        if (playlist != null) {
                                                Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction(Radio192393_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                currentPlaylist = playlist;
                                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                                broadcaster.sendBroadcast(broadcastIntent);
                                        }
                                        // Saving happens after the expanded broadcast, so the
                                        // status moves on from EXPANDED to SAVING and then SAVED
                                        // or ERROR_SAVING.
                                        if (saveAfterExpanding) {
                                                savePlaylist(playlist, filename);
                                        }
                                        return;
                                } else {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, oldPlaylistId);
                                        return;
                                }
                        } else if (ACTION_SAVE.equals(action)) {
                                setStatus(PlaylistStatus.SAVING);
                                // Saves the shared current playlist; if it is null, or the
                                // filename extra is null or empty, the result is ERROR_SAVING.
                                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                                return;
                        } else if (ACTION_CANCEL.equals(action)) {
                                // Nothing is left to do here, because onStartCommand already acted
                                // on the cancel before the intent was queued.
                                return;
                        }
                }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                // Runs on the main thread before the intent is queued, so a cancel reaches a
                // running loader or builder at once instead of waiting behind the current job. The
                // intent is still passed to super, which queues it.
                if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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

        /**
         * Creates a new loader each call and stores it in the field, so a cancel request can reach
         * it while load runs.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
                Playlist playlist = null;
                loader = new Playlist.PlaylistLoader();
                if (loader != null) {
                        try {
                                // The time is taken before loading, so the age is measured from
                                // when the request began.
                                long now = System.currentTimeMillis();
                                loader.load(this, filename);
                                // Returns null without changing the status, leaving it at LOADING;
                                // the caller then checks for cancellation.
                                if (loader.isCancelled() || loader.hasFailed()) {
                                        return null;
                                }
                                // Example: a timestamp of now minus 90,000,000 gives an age of
                                // 90,000,000, above the 86,400,000 default, so the status is STALE
                                // and null is returned. A negative age, meaning a timestamp after
                                // now, also counts as stale.
                                final long playlistAgeMilliSecs = now - loader.timestamp;
                                if (maxAgeMilliSecs > 0
                                                && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                                        setStatus(PlaylistStatus.STALE);
                                } else {
                                        playlist = loader.readPlaylist(this);
                                        setStatus(PlaylistStatus.FRESH);
                                        // AudioService is told only about a fresh playlist that
                                        // was actually read.
                                        AudioService.onPlaylistLoaded(playlist);
                                }
                        } catch (FileNotFoundException e) {
                                setStatus(PlaylistStatus.NOT_FOUND);
                        } catch (IOException e) {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }
                return playlist;
        }

        private void savePlaylist(Playlist playlist, String filename) {
                // Starts as true and is cleared only after save returns. A null playlist, a null
                // or empty filename, or an IOException therefore each end in ERROR_SAVING with the
                // filename.
                boolean error = true;
                if (playlist != null && filename != null && !"".equals(filename)) {
                        setStatus(PlaylistStatus.SAVING);
                        // Replaces the loader field with one holding the playlist; while the
                        // status is SAVING, onDestroy leaves this loader running.
                        loader = new Playlist.PlaylistLoader(playlist);
                        if (loader != null) {
                                try {
                                        loader.save(this, filename);
                                        setStatus(PlaylistStatus.SAVED);
                                        broadcastPlaylistSaved(filename);
                                        error = false;
                                } catch (IOException e) {
                                        e.printStackTrace();
                                }
                        }
                }
                if (error) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                }
        }

        /**
         * The status extra comes from the field, so callers set the status first. The filename and
         * id extras are added only when they are non-null, so receivers must treat both as
         * optional.
         */
        private void broadcastError(String filename, String id) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio192393_PlaylistManager.BROADCAST_ERROR);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                if (filename != null) {
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                }
                if (id != null) {
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
                }
                broadcaster.sendBroadcast(broadcastIntent);
        }

        private void broadcastPlaylistSaved(String filename) {
                Intent intent = new Intent();
                intent.setAction(Radio192393_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
        }

        private void putStatus(String name, PlaylistStatus status) {
                SharedPreferences preferences;
                SharedPreferences.Editor editor = null;
                preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (preferences != null) {
                        editor = preferences.edit();
                }
                if (editor != null) {
                        editor.putString(name, status.name());
                        // commit writes synchronously, so once it returns, the static status
                        // getters called on other threads read the new value.
                        editor.commit();
                }
        }

        /**
         * The field is updated before the preference write, so a broadcast sent right after this
         * call reports the same status that was stored.
         */
        private void setStatus(PlaylistStatus status) {
                this.status = status;
                putStatus(PREF_STATUS, status);
        }
}
