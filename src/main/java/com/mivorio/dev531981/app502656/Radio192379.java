/*
 * Shows a radio station's playlist in a list, binds to an audio playback service, and mirrors its
 * state in play, pause and stop buttons, a time readout and a title line. The playlist is either
 * built directly from resource arrays or loaded and expanded by a playlist-manager service. The
 * manager hands its result back through a static current-playlist slot and a local broadcast,
 * after which the activity passes the playlist to the audio service. State, position and title
 * changes from the audio service arrive as local broadcasts and are applied only while that
 * service holds this activity's playlist. Binding and receiver registration happen in onStart and
 * are undone in onStop, and context-menu actions start ringtone setting, sharing, track-info
 * dialogs and cache downloads.
 */
package com.mivorio.dev531981.app502656;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio192379 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * String resource id for the station title; -1 means it has not been looked up yet. onCreate
     * fills it from AppUtils.getStationId, and share text falls back to AppUtils.getAppName with
     * it when no track text can be built.
     */
    int appTitleRes = -1;

    private static boolean initialLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) and row index kept across the
     * asynchronous write-settings and storage-permission prompts. -1 in both means nothing is
     * pending, and each prompt outcome resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing behind it.
     */
    private android.widget.Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private AdLoader serviceListener;

    /**
     * Default tint for the player controls until applyToolbarTheme replaces it with the theme's
     * primary colour or the toolbar swatch colour.
     */
    private int accentColor = 0xDFFFFFFF;
    private int accentColorDark = 0xDFFFFFFF;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack uses it to
     * decide between binding and refreshing the display.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;

    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;
    /**
     * Whether the options menu keeps its refresh item; it is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was asked for while no refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is inflated.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist comes from the playlist manager's load and expand cycle rather than
     * directly from resources; onStop, onRestart and menu creation depend on it.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay of the first track on a fresh launch. It is cleared once a bound service has been
     * checked, so the decision is made at most once per launch.
     */
    private boolean startAutoPlay;
    private boolean retainingConfig;

    /**
     * The refresh item from the options menu, or null before the menu exists or when the menu has
     * no refresh action.
     */
    private MenuItem refreshMenuItem;

   /**
    * Phase of the paused-state blink: the next tick shows the time view when true and hides it
    * when false.
    */
   private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread;
     * the track-info code uses it to move dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * updateTrackList or onServiceConnected first sees a bound service uses it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    private int lastRotation = -1;

    private int toolbarColor;

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; onStart registers it with
     * the local broadcast manager and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded or expanded playlists are read from the
     * manager's static current-playlist slot rather than from the intent, and the refresh
     * animation stops when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced below, so it compares the service with the
                // playlist shown before this broadcast. It is true when the service has no
                // playlist or already holds the same one, and only then is the new list forced
                // into the service.
                boolean playNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist always starts with repeat off, while shuffle follows the saved
                // PLAYLIST_MODE preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Null when the manager has not published a playlist; the broadcast is then
                // ignored.
                Playlist p = Radio192379_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before updateTrackList so that, when the service is on the same
                    // playlist, the new list's current index already points at the service's track
                    // when the rows are drawn.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    // Writes the freshly loaded list back through the manager, which also sets the
                    // manager's static slot to this instance.
                    savePlaylist();

                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgressDisplay();
                    // A playlist that loads while the service is paused on it makes the time
                    // readout blink, the same as a Paused state broadcast does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }

                }
            } else if ("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is rebuilt from the resource arrays
                // by an expand request; its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch except that nothing is saved here, because the
                // expand request itself asks the manager to save afterwards.
                boolean playNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Radio192379_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();

                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Outside the null check so the refresh spinner stops even when the manager
                // published no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know. Of the statuses, only
                // ERROR_EXPANDING changes anything here.
                String stringExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates for the title, time readout, seek
     * bar, play and pause buttons, and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service is not bound or holds another playlist, so
            // playback started elsewhere does not change this screen's controls.
            if (!Radio192379.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is being prepared: show its title, show the pause button, stop
                    // any blink and make the time visible again, because the blink may have left
                    // it invisible, and reset the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before use; it may still
                        // be null if the layout has no seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no-track text,
                        // which stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused playback makes the time readout blink until a Preparing, Playing
                        // or Stopped state stops the blink and restores visibility.
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playback indicator
                // follows the service. recyclerView is set in onCreate and is assumed non-null
                // here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; the time text is updated even when
                // there is no seek bar to move.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped, unless the title already
                // shows the no-track text. Empty or missing text becomes the no-track text.
                if (s != null && s.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                }
                else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track flags with files on disk,
     * network state and the service's current track. It returns true when any flag changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check.
         */
        Radio192379 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Becomes true whenever a cache flag or state is changed, and is returned to
            // onPostExecute to decide whether the list needs redrawing.
            boolean requestListUpdate = false;
            if (owner.playlist != null && owner.audioCacheService != null) {

                // A cached flag is kept only on Wi-Fi, while queued downloads go ahead whenever
                // NetworkState.isDownloadAllowed reports true.
                boolean isWifiConnected = NetworkState.isWifi();
                boolean isMobileConnected = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, so no track here is treated as the one playing.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // The loop also checks isCancelled, so the cancel in onStop ends the pass
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            // A cached flag survives only when on Wi-Fi and the file exists. A
                            // DOWNLOADED item without the flag gets it under the same two
                            // conditions and is otherwise reset to NONE. For example, off Wi-Fi a
                            // cached item loses its flag, and a DOWNLOADED one returns to NONE.
                            if (owner.audioCacheService.isDownloaded(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);

                                if (cacheItem.cached) {
                                    if (!(isWifiConnected && owner.isCacheFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemCached(key, false);
                                        requestListUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifiConnected && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(key, true);
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    requestListUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed to the download queue only when
                                // downloading is allowed; items that cannot be downloaded and live
                                // streams are skipped.
                                if (isMobileConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        requestListUpdate = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // stored state as it is.
                            if (samePlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                        requestListUpdate = true;
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                        requestListUpdate = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    requestListUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flags are reconciled, with the
                    // same rules as above; play states are left alone.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (owner.audioCacheService.isDownloaded(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);

                                if (cacheItem.cached) {
                                    if (isWifiConnected && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        // Nothing changed for this item, so the loop moves on
                                        // without requesting a redraw.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemCached(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifiConnected && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemCached(key, true);
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the two flag changes above.
                                requestListUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return requestListUpdate;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled pass does not touch the list, even if it found changes before it was
            // cancelled.
            if (!isCancelled()) {
                if (result) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to the audio service. Once connected it decides whose playlist instance wins,
     * refreshes the controls and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceRef; if that reference has been cleared,
            // audioService is null and the null-checked steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateProgressDisplay();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }

            // If the service already holds a non-empty playlist that is the same as this one, the
            // service's instance replaces the activity's, so the list shows its current index and
            // state. If the service holds nothing or an empty list, this playlist is handed to it.
            // A different non-empty playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    // a track requested through the launching intent overrides the restored playlist position
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    // Both autoplay requests are cleared here so a later rebind, for example after
                    // onStop and onStart, does not start playback again.
                    autoPlayTrack = -1;
                    startAutoPlay = false;
                } else if (startAutoPlay) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }

                    startAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it sets the cache's working file and merges this
     * station's saved cache data into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio192379_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceListener = null;
        }
    };

    /**
     * Builds share text from an item's tags. For title "Song" with album "LP", artist "Band" and
     * year "1999" the inner text is "Song (LP, Band, 1999)". With only an artist it is "Song
     * (Band)", with artist and year but no album "Song (Band, 1999)". A remote item gets its uri
     * appended after a space. An item with no title uses its uri, and a null item uses "". The
     * result is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String t = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                t = title;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    t += " (";

                    if (hasAlbum) {
                        t += album;
                        if (hasArtist) {
                            t += ", " + artist;
                        }
                        if (hasYear) {
                            t += ", " + year;
                        }
                    } else if (hasArtist && !hasYear) {
                        t += artist;
                    } else if (hasYear) {
                        if (hasArtist) {
                            t += artist + ", " + year;
                        } else {
                            t += year;
                        }
                    }

                    t += ")";
                }

                if (item.isRemote()) {
                    String url = item.uri;
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += url;
                }
            } else {
                t = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }

        String s = getString(R.string.listening_to, t);
        return s;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: res = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: res = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: res = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. The pending fields are
     * stored first because the permission result arrives later in onRequestPermissionsResult,
     * which reads them. With a rationale to show, a confirm dialog asks first and its negative or
     * cancel path clears the pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int currentTrack) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = currentTrack;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending ringtone code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio192379.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // request codes: 1 ringtone, 2 notification sound, 3 alarm sound
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(currentTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(currentTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(currentTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct, already-permitted dispatch so a later permission result
            // cannot act on a stale row.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.action.LOAD", null, this, Radio192379_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192379_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * State of the track-info dialogs. It is saved in onSaveInstanceState and restored in onCreate
     * so an open dialog or a running lookup survives recreation. A non-null trackInfoItem means a
     * lookup is pending for that item.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track's uri in isNewBadHtml. It is volatile because it can be read from
     * the UI thread while track-info helpers run elsewhere.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null value that differs from lastBadHtml, and false for null. For example,
     * with lastBadHtml null and uri "x" it returns true, so a live stream's remote lookup
     * proceeds.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    static void resetTrackInfoFields(Radio192379 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    static void updateTrackInfoViews(Radio192379 activity) {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio192379 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity. It does
     * not check whether anything is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resolves the file name through the cache service and checks the disk. A null or empty name,
     * or an unbound cache service, gives false. CacheSyncTask calls it off the UI thread.
     */
    private boolean isCacheFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Hands a new playlist to the audio service. If the service holds a playlist that does not
     * match the activity's and is not the same playlist as the new one, it returns without handing
     * anything over. Otherwise the new list takes the service's current track and playback state
     * before being set. With no service playlist, it is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called by the track-info helpers once a lookup finishes. The pending task and item are
     * cleared at once, so a cancel of the progress dialog has nothing left to stop. The dialog
     * work is posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final StreamInfo streamInfo) {

        trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the "getting track info" progress dialog before showing the result
                    // dialog.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as having no stream info.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A live song title is put two lines below the station title; with no song
                        // title only the station title is used.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? trackInfoItem.title + sep + sep + streamInfo.getSongTitle()
                                : trackInfoItem.title;

                        // A non-zero status is reported as online and zero as offline.
                        String status = streamInfo.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = status +
                                sep + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                sep + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                sep + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                sep + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    // The stream formatter blanks artist, album and year; onPrepareDialog then
                    // hides those sections because they are empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    Radio192379.this.showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * different instances. It then saves the mode under PLAYLIST_MODE, where getPlaylistMode reads
     * it, and shows the message only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when no TelephonyManager is available or the device reports a phone type other than
     * NONE. The ringtone option is offered and allowed only when this holds.
     */
    private boolean isPhoneTypeKnown() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing state only counts while the service is on this playlist, so playback of
        // another playlist shows the play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Exactly one of play and pause is visible; both buttons are looked up lazily because the
        // controls come from an inflated stub.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means no explicit colour: the primary colour of the toolbar theme is used, or the current
     * accent is kept when the theme attribute is unset. Any other value is used as the accent as
     * it is. The accent then tints the play, pause and stop icons and the title and time texts.
     */
    private void applyToolbarTheme(int windowColor) {
        if (windowColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
                accentColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            accentColor = windowColor;
        }

        // calculate accent colors from chosen accent
        accentColorDark = accentColor;
        int t = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (t != 0) {
            Context themeResId = ThemeUtils.getThemedContext(this, t);
            accentColorDark = ThemeUtils.getSecondaryColor(themeResId, accentColor);
        }

        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * First step of setting a sound when the app may not yet change system settings. A confirm
     * dialog opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues with the pending values stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int currentTrack) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = currentTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The time view is looked up lazily and cached; without it the text is silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track through the service. The index is set on the activity's playlist, but the
     * item check uses the adapter, so both must hold the same list. Nothing happens without a
     * bound service or when the adapter has no item at that index. recyclerView must be non-null.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The play action is sent as a service start with TRACK_INDEX; the service's
                // playlist is set directly just before so that index refers to this list.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateProgressDisplay fetch the
                // service's now-playing text again, because it only sets the title while the view
                // is uncached.
                trackTitleView = null;

                // The play intent doubles as the bind intent when no connection exists yet;
                // onServiceConnected then refreshes the display instead.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateProgressDisplay();
                }
            }
        }
    }

    /**
     * Gives "radio_event": "Radio" lowercased plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192379_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Ringtone files need external storage; any state other than MEDIA_MOUNTED counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage, a playlist, a valid row, not a live stream, and for
     * ringtones a device with telephony. Each failure shows a long toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setRingtoneFromItem(int currentTrack, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(currentTrack) ? playlist.getItem(currentTrack) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!isPhoneTypeKnown()) && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved across recreation
     * and compared with the no-track text elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys; distinct from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reads listIndex from the activity-private preferences, defaulting to 0, the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION is stored as 0. Along with the row, the playback state and current index are
     * saved. playlist.playerState must not be null.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // With no row fully visible, for example one row taller than the screen, this returns
            // NO_POSITION.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager's static slot with a playlist built only from the folder, modes and id,
     * then asks the manager to expand the four resource arrays and save the result to the JSON
     * file. The answer arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192379_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192379" + "/" + "radio_playlist_29";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio192379_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192379_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192379_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192379_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192379_track_types);

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192379_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on first use and otherwise given the new
     * list. The scroll position is restored and autoplay runs if the service is bound. Without a
     * bound service the autoplay requests stay set, and onServiceConnected handles them later.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192379));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean serviceMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay starts when the service is stopped, or when it is paused on
                    // a different playlist. A paused service on this same playlist is left paused.
                    if (audioService.isStopped() || audioService.isPaused() && !serviceMatchesPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // The intent's track is used at most once, whether or not it actually started.
                    autoPlayTrack = -1;
                } else if (startAutoPlay) {
                    boolean serviceMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !serviceMatchesPlaylist) {
                        playTrack(0);
                    }
                }
                // Cleared only when a service is bound, after the autoplay decision above.
                startAutoPlay = false;
            }
        }
    }

    /**
     * The saved PLAYLIST_MODE wins; without it, the playlist's mode, then the service's, then
     * SEQUENTIAL is used. A saved name that is not a ShuffleMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The manager saves whatever is in its static slot, so the slot is set to this playlist before
     * the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.action.SAVE", null, this, Radio192379_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192379_playlist.json");
        Radio192379_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Track info is offered for any row with an item, and the
     * sound and share entries appear only when their flags allow them.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {

                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony; setRingtoneFromItem refuses
            // it the same way.
            if (ringtoneEnabled && (isPhoneTypeKnown())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id is the row position set when the menu was built; -1 falls through to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // set as ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound first needs permission to write system settings; once
                        // that holds, setRingtoneWithPermission checks storage permission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: { // share
                    if (shareEnabled) {
                        int errorRes = 0;
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The item's now-playing text is shared as plain text, with the
                                // app-name wording as a fallback for an empty result.
                                String s = buildNowPlayingText(audioItem);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                errorRes = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorRes = R.string.error_no_playlist;
                        }
                        if (errorRes != 0) {
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Dialog 3 starts the lookup in onPrepareDialog, which reads this
                            // field to know which item to look up.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A separate request code is drawn for each of the two PendingIntents
                            // so neither replaces the other, since matching PendingIntents with
                            // the same request code are reused by the system.
                            int nextCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;

                            // Describes the playback to start once the download finishes: this
                            // row's index, the playlist id, the manager's key prefix and
                            // optionally the title.
                            Intent autoPlayIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", p.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192379_PlaylistManager.getKeyPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }

                            // A nested PendingIntent that reloads the saved playlist travels with
                            // the play request.
                            Intent loadIntent = Radio192379_PlaylistManager.createLoadIntent(this, "Radio192379_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayResultIntent = PendingIntent.getService(this, nextCode, autoPlayIntent, 0);

                            if (autoPlayResultIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise the same request goes to the cache service as a
                                // DOWNLOAD intent carrying the autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayResultIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", autoPlayResultIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // queue download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same fallback as above: an intent to the cache service when it is
                            // not bound, a direct enqueue when it is, and no autoplay either way.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause only acts when the row is the service's current track on this same
                    // playlist; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // reset playback position
                    if (audioService != null && playlist != null) {
                        boolean audioServiceUpdated = false;
                        // The current track on this playlist has its playback position reset in
                        // the service as well as in the cache. Any other row only has its cached
                        // progress set to 0, which needs a bound cache service. The list is
                        // redrawn only if something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            audioServiceUpdated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            audioServiceUpdated = true;
                        }
                        if (audioServiceUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service when available,
                            // otherwise through a DELETE intent to it.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Sets up the controls, list and playlist. If the playlist manager is idle, the list is
        // either loaded and expanded through it or built straight from resources. If it is busy,
        // the activity waits for its broadcast.
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio192379_activity_title);

        ViewStub mControls;
        // The player controls come from a ViewStub; NO_ID leaves the inflated root with the id
        // from its own layout.
        mControls = (ViewStub) findViewById(R.id.music_controls);
        if (mControls != null) {
            mControls.setLayoutResource(R.layout.radio_controls);
            mControls.setInflatedId(View.NO_ID);
            View view = mControls.inflate();
            if (view == null) {
                mControls.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route to onClick; each is skipped when the controls layout does not
        // contain it.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Other methods use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppUtils.getStationId(this);
        }

        boolean trackInfoRequested;

        // A restored pending lookup item counts as a track-info request, which makes the playlist
        // load below ignore the saved file's age.
        if (bundle != null) {
            trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay applies only to a fresh launch, not to recreation from saved state and not to a
        // launch from the notification.
        this.startAutoPlay = bundle == null && !fromNotification;

        if (!Radio192379_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192379_track_types, R.array.Radio192379_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 milliseconds, that is 24 hours, normally, and 0
                // while track info is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays with the same folder, modes and id that expandPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio192379" + "/" + "radio_playlist_29";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio192379_track_files, R.array.Radio192379_track_titles, R.array.Radio192379_track_descriptions, R.array.Radio192379_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();

                this.playlist = playlistBuilder.build();

                updateTrackList();
            }
        }
        else {
            // The manager is busy from an earlier instance; a fresh start recomputes the flags
            // from resources, while recreation keeps the restored ones.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio192379_track_types,
                        R.array.Radio192379_track_files);
            }
            if (Radio192379_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adlayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Uses the theme's colour until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adlayout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is fetched;
        // onPrepareDialog fills or starts each one every time it is shown.
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo so it is not reopened
                                // after recreation and onPrepareDialog stops filling it.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {

                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog = dialog2;
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is still running. removeDialog discards the
                        // managed dialog, so the next showDialog(3) creates it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position, playback state and current index whenever the activity leaves
        // the foreground.
        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending lookup item, the last bad uri, the dialog state and all track-info texts are
        // saved so onCreate can restore the dialog and lookup. The scroll offset is read from the
        // live view only while the dialog is showing.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and clears the pending item, and stops the blink so its
        // runnable no longer touches the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;
        blinkRunner.stop();

        super.onDestroy();
    }

    /**
     * From API 23 changing system sound settings needs an explicit user grant checked with
     * Settings.System.canWrite; on older versions the install-time permission suffices, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; bindRequested blocks a second bind until onStop unbinds.
        if (this.serviceBound == false) {
            if (!this.bindRequested) {
                this.bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only while its field is null, and onStop clears
        // the fields after unregistering, so registrations never double up across start and stop
        // cycles.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192379.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls for a connection that survived; a new connection does the same in
        // onServiceConnected.
        updateProgressDisplay();
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise progressWhenReady
     * remembers the request until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needImmediateProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needImmediateProgress = false;
        }
        progressWhenReady = needImmediateProgress;
    }

    /**
     * Collapses the refresh action view and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio192379_PlaylistManager.isSavingOrExpanding(Radio192379.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet, so such a pending
        // bind is also released here.
        if (this.serviceBound || this.bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist the manager's last status decides what happens: EXPANDED
        // expands again, and SAVED reloads the saved file with a 24 hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio192379_PlaylistManager.getStatus(this);
            switch (status) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    loadPlaylist(86400000L);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is shown in the action bar with its icon when shareInActionBar is set, and is
        // removed from the menu otherwise.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a refresh requested
        // before the menu existed starts its animation now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        switch(item.getItemId()) {
            // Stop sends the stop action to the bound service; without a service the item still
            // counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String s = "";
                // Share text prefers the service's now-playing text, unless it is the no-track
                // text, plus a remote track's uri. Otherwise the playlist's current item is
                // formatted, and finally the app-name wording is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (s.length() > 0) {
                                s += " ";
                            }
                            s += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        s = buildNowPlayingText(currentItem);
                    }
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so updateTrackList can restore it when the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The shuffle items leave handled false, so the return value comes from the superclass
            // even though the mode was changed.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument; a
     * back-press or outside tap goes to onCancel.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onDismiss,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onDismiss)
                .setNegativeButton(android.R.string.cancel, onDismiss)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields every time it is shown; nothing is filled
        // once showingTrackInfo has been cleared.
        if (id == 2) {
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView != null) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, made of a heading, a rule and a text, is hidden entirely
                // when its field is null or empty, and shown with the text otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the text has been laid out;
                            // scrolling before layout would be clamped to the empty content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == 3) {
            // Dialog 3 starts the lookup for trackInfoItem. A live stream whose uri is not
            // lastBadHtml gets a remote lookup; otherwise it is shown at once with empty stream
            // info. Other items are read by an asset or stream tag task.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        Radio192379TrackResolveListener listener = new Radio192379TrackResolveListener(this, audioItem);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    // The tag callback fills the artist, album and year that the stream formatter would blank.
                    TrackInfoCallback listener = new Radio192379TrackInfoLoadedCallback(this, audioItem);
                    // Assets are opened with AssetManager.openFd; if that throws IOException the
                    // lookup is dropped and the basic info is shown instead.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String location = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : "Radio192379/radio_playlist_29";
                            // Asset locations are relative to the playlist folder: folder "a" and
                            // location "b.mp3" open "a/b.mp3". An empty or null folder uses the
                            // location as is.
                            String location2 = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(location2)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed in a posted runnable, so
                // the removal happens after showDialog has finished with it.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Syncs the title, time, buttons and progress timer with the service, but only while it holds
     * this playlist. A position of -1 shows 0:00, and while playing the progress updater is
     * scheduled to run after 1000 ms.
     */
    private void updateProgressDisplay() {
        if (audioService != null && this.isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only while the view is uncached, which is the case after
                // playTrack or onStop cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this playlist to the service and plays its current index, or 0 when
                // there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // With the service on this playlist, previous and next go through the service.
                    // Otherwise only the local selection moves, and the rows are redrawn to show
                    // it.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if(playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Only SEQUENTIAL switches to SHUFFLE; any other saved mode switches back to
                    // SEQUENTIAL, and each change shows a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                    // or a null mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Each tick flips the time view's visibility, making it blink while paused; stop is called on
     * every state other than Paused and in onDestroy.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and reposts itself after 1000
     * ms while the service is playing. The repost goes through the seek bar when there is one,
     * otherwise through the time view, and a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarColor) {

        // -1 means no swatch colour: the controls' background is left as it is, and
        // applyToolbarTheme then falls back to the theme colour if toolbarColor is also -1.
        if (windowColor != -1) {
            this.toolbarColor = windowColor;

            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The parameter, not the toolbarColor field, is passed on to be used as the accent colour.
        applyToolbarTheme(toolbarColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone requests from setRingtoneWithPermission; when
        // granted, the stored row is used. The pending values are cleared after every result,
        // granted or not.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
        // now holds, the stored request goes on to the storage-permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, saves it under
     * REPEAT_MODE, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set when the activity is retained across a configuration change; onPause resets it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
}
