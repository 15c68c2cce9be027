/*
 * Runs playlist work in the background, one intent at a time, keeping its progress as a status in
 * a private SharedPreferences file and reporting results through local broadcasts. onHandleIntent
 * dispatches on the action: LOAD reads a stored playlist through a PlaylistLoader and checks its
 * age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist. A loaded or expanded playlist is kept in a static field, so
 * EXPAND and SAVE act on whatever the last successful LOAD or EXPAND left there. CANCEL is caught
 * in onStartCommand on the main thread, where it sets a flag and cancels the active loader and
 * builder, and the worker checks these once its step returns. Static helpers read the persisted
 * status so other components can ask whether work is under way.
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

public class Radio255285_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance for as long as the process lives; written on
     * LOAD or EXPAND success and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The builder and loader for the current request are replaced on each request and read from
     * the main thread by the cancel paths, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Mirror of the last status written by setStatus, used for the STATUS extra of broadcasts.
     */
    private volatile PlaylistStatus status;
    
    public Radio255285_PlaylistManager() {
        super("Radio255285_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as "no age
     * limit"; an intent lacking the extra gets 86400000 ms (one day) instead.
     */
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.action.LOAD", null, context, Radio255285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only on the fresh path; cancellation, loader failure, staleness, a
     * missing file or an IO error all give null. On cancellation or hasFailed no status is set
     * here, so it stays LOADING from the caller. The loader is stored in the field before loading
     * so onStartCommand can cancel it mid-load.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        final Playlist playlist = null;
        this.storage = new Playlist.PlaylistLoader();
        Playlist playlist2;
        if (this.storage == null) {
            playlist2 = null;
        }
        else {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.storage.load(this, s);
                playlist2 = playlist;
                if (this.storage.isCancelled()) {
                    return playlist2;
                }
                playlist2 = playlist;
                if (!this.storage.hasFailed()) {
                    // Age of the stored copy; with now at 10000 and timestamp 4000, n2 is 6000,
                    // stale when n is 5000, but with n of 0 the test is skipped entirely.
                    final long n2 = currentTimeMillis - this.storage.timestamp;
                    // a stored copy older than the allowed age, or dated in the future, is stale
                    if (n > 0L && (n2 < 0L || n2 > n)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist2;
                    }
                    final Playlist loaded = this.storage.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts or updates
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(loaded);
                    playlist2 = loaded;
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist2 = null;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist2 = null;
            }
        }
        return playlist2;
    }
    
    /**
     * Gives UNKNOWN when the file or key is absent; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        PlaylistStatus playlistStatus = unknown;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            playlistStatus = unknown;
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", unknown.name()));
            }
        }
        return playlistStatus;
    }
    
    /**
     * Prefix ending in a dot, joined to "broadcast.X" to form every broadcast action sent here, so
     * receivers must register with the same concatenation.
     */
    public static String getPreferenceName() {
        return "com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio255285_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
     * broadcast; an IOException falls through to the same lines, which a successful save avoids by
     * returning early.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(s);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    
    /**
     * Keeps the field and the persisted value in step on every transition.
     */
    private void setStatus(final PlaylistStatus status) {
        this.saveStatus("STATUS", this.status = status);
    }
    
    private void broadcastPlaylistSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction(getPreferenceName() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", s);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so the status is visible to readStatus callers as soon as this
     * returns.
     */
    private void saveStatus(final String s, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(s, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * STATUS is always attached; FILENAME and PLAYLIST_ID only when non-null, so receivers must
     * allow for either being absent.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction(getPreferenceName() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Radio255285_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Other components poll these helpers; they reflect only the last persisted status, which
     * stays at a working value if the process dies mid-task.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so tearing down the service does not mark an
        // in-progress save as cancelled; a pending or running builder is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
            // One day is the default limit when the sender omits the extra.
            final long longExtra = intent.getLongExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (stringExtra == null || "".equals(stringExtra)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, null);
                return;
            }
            final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
            // Checked after the load returns, and it wins even when a playlist was read, so a
            // cancelled load neither replaces currentPlaylist nor sends PLAYLIST_LOADED.
            if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(stringExtra, null);
                return;
            }
            if (loadPlaylist != null) {
                if (loadPlaylist != null) {
                    final Intent intent2 = new Intent();
                    intent2.setAction(getPreferenceName() + "broadcast.PLAYLIST_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // Set before sending so a receiver calling getCurrentPlaylist sees the new
                    // playlist.
                    Radio255285_PlaylistManager.currentPlaylist = loadPlaylist;
                    intent2.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", stringExtra);
                    intent2.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                }
                return;
            }
            // The STATUS extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
            // the loader reported failure or cancellation.
            final Intent intent3 = new Intent();
            intent3.setAction(getPreferenceName() + "broadcast.PLAYLIST_NOT_LOADED");
            intent3.addCategory("android.intent.category.DEFAULT");
            intent3.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS", this.status.name());
            intent3.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", stringExtra);
            this.broadcastManager.sendBroadcast(intent3);
        }
        else {
            if ("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Radio255285_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String id = currentPlaylist.id;
                Playlist expanded = null;
                // Each resource id defaults to 0 when absent, which getStringArray rejects with
                // Resources.NotFoundException.
                final int intExtra = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, but savePlaylist then rejects it
                // and ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    expanded = null;
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    expanded = null;
                    if (resources != null) {
                        // The new playlist keeps the current id and folder and copies info,
                        // options, details and extras before tracks are appended from the four
                        // arrays, which are read as parallel lists.
                        this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                        expanded = null;
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(intExtra);
                            final String[] titles = resources.getStringArray(intExtra2);
                            final String[] descriptions = resources.getStringArray(intExtra3);
                            final String[] trackTypes = resources.getStringArray(intExtra4);
                            final Playlist.PlaylistBuilder builder = this.expander;
                            builder.info = currentPlaylist.info;
                            builder.options = currentPlaylist.options;
                            builder.details = currentPlaylist.details;
                            builder.extras = currentPlaylist.extras;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, id);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion;
                    // currentPlaylist is replaced with the expanded one just below.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expanded != null) {
                        final Intent intent4 = new Intent();
                        intent4.setAction(getPreferenceName() + "broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        Radio255285_PlaylistManager.currentPlaylist = expanded;
                        intent4.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                    // Saving runs in the same request, so the status moves EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, stringExtra2);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, id);
            }
            else if ("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds when this request reaches the worker, not
                // when it was sent.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Radio255285_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can act while
     * an earlier request is still running on the worker thread. Every intent, CANCEL included, is
     * still passed to super and queued; a queued CANCEL does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        if (intent != null && "com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                // The loader is cancelled by writing its state directly, which its isCancelled
                // check then reports to loadPlaylist and onHandleIntent.
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
