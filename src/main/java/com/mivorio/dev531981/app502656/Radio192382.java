/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while
 * AudioCacheService keeps the download and cache records. The playlist is built from resource
 * arrays in onCreate or, when it is expandable, requested from Radio192382_PlaylistManager; the
 * manager's reply arrives as a local broadcast that replaces the shared playlist field and passes
 * it to the service. Service broadcasts update the title, time, seek bar and buttons only while
 * the service holds this playlist. onStart binds and registers receivers, and onStop saves,
 * unbinds and unregisters, so the two stay paired.
 */
package com.mivorio.dev531981.app502656;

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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Acts as its own click listener for the control buttons, as the adapter's row-click listener
 * through onItemClick, and as the adapter's context-menu builder through onCreateItemContextMenu,
 * so every user action on the screen comes back through methods of this class.
 */
public class Radio192382 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One checker shared by all instances of the activity; isParentReachable asks it whether the
     * parent screen can be reached, passing this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

    /**
     * Holds -1 until onCreate replaces it with AppUtils.getStationId; the share texts later pass
     * it to AppUtils.getAppName when no track text is available.
     */
    int accentColor = -1;
    /**
     * Takes the palette colour reported to onToolbarSwatchReady, which then paints the
     * music_controls bar with it; the field keeps its default while no palette colour has arrived.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AdLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;

    /**
     * Refreshed from PodcastPreferences on every onStart, before the service bind is requested.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound turns true only once the connection callback has run, while bindRequested turns
     * true as soon as bindService is called; onStart checks both so a bind still pending is not
     * requested twice, and onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Follows cacheServiceConnection: set on connect and cleared on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Remembers that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress once it finds the item, and the flag is saved across
     * configuration changes.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set when the playlist can
     * be expanded, so a fixed resource playlist shows no refresh action.
     */
    private boolean needRefreshAction;
    
    /**
     * These five flags start false and gate the ringtone, notification, alarm and share
     * context-menu entries and the share toolbar action; each entry is added or handled only while
     * its flag is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    
    /**
     * Result of Playlist.isExpandable over the track type and file arrays: when true the playlist
     * goes through the playlist manager (load, expand, save on stop, reload on restart), otherwise
     * onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * autoPlayOnStart is true only on a fresh launch that did not come from a notification, and
     * autoPlayTrack is the track index from the launch intent, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
     * them and clears them, so auto-play is tried once.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColors
     * overwrites both defaults before they are first applied.
     */
    private int controlColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitleText, saved across configuration changes; a value other
     * than the no_track string decides whether the title is blanked when playback stops.
     */
    private String statusText;

    /**
     * A single Toast reused by showToast, so rapid shuffle or repeat toggles replace the visible
     * message instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the main thread, so runnables posted here by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Both service references are taken from ServiceBinder.serviceRef in the connection callbacks;
     * audioService stays set after an unbind and is dropped only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * A non-null receiver means it is registered with localBroadcastManager; onStart creates and
     * registers each one once, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Null while the menu is not built or the refresh entry was removed; showRefreshAction and
     * hideRefreshAction check it before expanding or collapsing its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cancelled and dropped in onStop so a running cache pass stops with the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * In-process broadcasts only; all three receivers are registered with this manager rather than
     * with the context.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reconciles this activity's playlist with the one the service already holds when the bind
     * completes, and starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get service reference
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Redraws title, time and buttons from the service; it returns early unless the
            // service already holds this playlist, so the reconciliation below can change its
            // outcome on a later call.
            updateNowPlayingUi();

            // A service paused on this playlist makes the time text blink, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // Three outcomes: the service holds a non-empty playlist with the same identity, so
            // that instance is adopted and the adapter switched to it, which keeps one shared
            // current index and state; the service holds none or an empty one, so ours is handed
            // over; or it holds a different non-empty playlist, which is left in place.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the same value onStart puts in the bind intent, and
                        // auto-play is turned off so the service does not start playing on its
                        // own.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when it interrupts nothing: the service is stopped, or
                // paused on a different playlist. Example: service paused on this playlist, so
                // isPlaylistPlaying is true and canAutoPlay is false; the request is then dropped.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying());
                // An explicit track from the launch intent wins over the start-of-list default,
                // and both requests are cleared even when canAutoPlay is false, so a later
                // reconnect never replays them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect it sets the cache service's current file name first and then loads and merges the
     * activity-specific cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get service reference
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio192382_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A cache-service disconnect also drops playlistLoader.
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, which makes it blink while
     * paused; every caller that stops the timer also forces the view visible, so it is never left
     * hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Updates the seek bar and time once per second from the service position, reposting itself
     * only while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 means no position and shows 0:00. It posts on whichever of the seek bar or
     * time view exists.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass over the playlist that brings each cache record into line with the files on
     * disk and with what the service is playing; it returns whether any record changed, and
     * onPostExecute redraws the list only in that case and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio192382 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean change = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // storageReady decides whether a cached file may count as present; connected
                // decides whether queued downloads are handed back to the cache service.
                boolean storageReady = NetworkState.isWifi();
                boolean connected = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isActivePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so no row counts as the current one below.
                    AudioItem currentAudioItem = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked every iteration, so cancel(true) from onStop ends the
                    // loop early instead of finishing the whole playlist.
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean audioItemMatches = audioItem.isSameAs(currentAudioItem);
                        if (this.activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            // A record already marked cached whose file is gone, or whose file
                            // cannot be counted because storageReady is false, is unmarked; a
                            // DOWNLOADED record not yet marked cached is marked when its file
                            // exists and reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemCached(uri, false);
                                    change = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                change = true;
                            }
                            // cacheState is read from the record fetched before the updates above,
                            // so a record just reset to NONE can still match a check below.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Only downloadable, non-live items are handed back to the download
                            // queue, and only while connected is true.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isActivePlaylist || !audioItemMatches)) {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                change = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while it plays and
                        // PAUSED while paused; a stopped current item is skipped by continue, so
                        // it does not set change.
                        if (isActivePlaylist && audioItemMatches) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            }
                            change = true;
                        }
                    }
                } else {
                    // Without a service there is no current item, so only the cached-file
                    // reconciliation runs, with the same rules as above.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.audioCacheService.isDownloaded(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) continue;
                            this.activity.audioCacheService.setItemCached(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                this.activity.audioCacheService.setItemCached(uri, true);
                            } else {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        change = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return change;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The Boolean is the change flag returned by doInBackground.
            Boolean changed = (Boolean) object;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service state into the controls; every broadcast is ignored unless the service holds
     * this activity's playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio192382.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // always send a valid state extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE"));
                switch (state) {
                    // Preparing shows the pause button, stops any blinking and resets the seek bar
                    // and time to zero before the new track starts.
                    case Preparing: {
                        if (audioService != null) {
                            Radio192382.this.setTrackTitleText(audioService.getNowPlayingText());
                        }
                        Radio192382.this.updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio192382.this.setTimeText("0:00");

                        break;
                    }
                    case Playing: {
                        Radio192382.this.updateNowPlayingUi();
                        Radio192382.this.updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinking time text.
                    case Paused:
                        Radio192382.this.updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    // onStop drops the seek bar reference, so it is looked up again here before it
                    // is reset to zero.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar)Radio192382.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        Radio192382.this.setTimeText("0:00");
                        Radio192382.this.updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it is unset or already the no_track
                        // text; break leaves only the switch, so the list redraw below still runs.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) break;
                        Radio192382.this.setTrackTitleText("");
                    }
                }
                // Every state change redraws the whole list so each row's play state indicator
                // matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio192382.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    Radio192382.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(Radio192382.this.getString(R.string.no_track)))
                        text = "";

                }
                Radio192382.this.setTrackTitleText(text);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (statusMessage != null) Radio192382.this.setTrackTitleText(statusMessage);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error results of SetRingtoneService;
     * both actions are recognised but change nothing on screen.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the results of the playlist manager's load, expand, save and error steps and installs
     * new playlists in the activity and the service.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;

            if ("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before the playlist field is replaced, so it compares
                // the service's playlist with the old one: the service is updated when it holds no
                // playlist or the previous version of this one.
                boolean updateService =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always starts with repeat OFF and takes its shuffle mode from
                // getShuffleMode, so saved shuffle preferences survive a reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio192382_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Index and player state move over from the service before the list is redrawn
                    // and the file saved, so the highlighted row is the one the service plays.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio192382_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Refresh progress is hidden even when the manager returned no playlist, so the
                // spinner never stays up after an expand finishes.
                hideRefreshAction();
            } else if ("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, hiding the refresh progress.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True when the service holds a playlist with the same identity as this one, whether or not it
     * is playing; most UI updates and service-targeted commands depend on this check.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the newly loaded playlist to the service, keeping the current track if it is the same playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, no index has to be carried over and the new
            // playlist is handed over as it is.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding an unrelated playlist keeps it; the method returns without
                    // replacing anything.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when it still points at the item the
                    // service is playing; otherwise that item is searched in the new playlist,
                    // first as an object and then by URI. Example: index 4 no longer matches, the
                    // item is found at 2 by URI, so the new playlist's current index becomes 2.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            track = newPlaylist.indexOf(audioItem);
                            if (track == -1)
                                track = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            track = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new playlist takes the service's playback state, which saveListPosition
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False for a null or empty name or an unbound cache service; otherwise the cache service
     * resolves the name to a full path and the file's existence decides.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The share item is promoted to an always-visible action or removed, and the refresh item is
     * kept only when needRefreshAction is set. Its reference is kept for the progress helpers, and
     * progress requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent's three-argument variant adds its own entries after this menu has been
        // inflated and trimmed.
        retValue = super.onCreateOptionsMenu(inflater, menu, false);

        return retValue;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item sets retValue; any item left false, including both shuffle items, is
     * passed on to the parent as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        int itemId = item.getItemId();

        Playlist.ShuffleMode mode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (itemId) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                retValue = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retValue = true;
                break;
            }
            // Falls through on purpose: shuffle_mode_off presets SEQUENTIAL, and the null check in
            // the next case keeps it instead of overwriting it with SHUFFLE.
            case R.id.shuffle_mode_off: {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            case R.id.shuffle_mode_on: {
                if (mode == null) mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                retValue = false;
                break;
            }
            // The repeat items need a playlist; without one retValue stays false and the parent
            // receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    retValue = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    retValue = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    retValue = true;
                }
                break;
            }
            // The share text comes from the service's now-playing text when it has a track,
            // otherwise from the playlist's current item; a remote item's URI is appended after a
            // space.
            case R.id.share: {
                String listeningToText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningToText.length() > 0) listeningToText += " ";
                        listeningToText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listeningToText =
                                getListeningToText(audioItem);
                    }
                }
                // With no track text at all the message names the app instead, so the share sheet
                // never gets an empty text.
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(sendIntent);
                retValue = true;
                break;
            }
            // The stop action goes through startService with the service's own action string and
            // class, so the service receives it as a start command.
            case R.id.stop: {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                retValue = true;
                break;
            }
        }
        if (!retValue) retValue = super.onOptionsItemSelected(item);

        return retValue;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPaletteColor, int accentContrastColor) {
        // -1 means the palette produced no colour, and the controls bar keeps its background.
        if (toolbarPaletteColor != -1) {
            toolbarColor = toolbarPaletteColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(accentContrastColor);
    }

    /**
     * A -1 contrast colour is replaced by the primary colour of the toolbar theme; if no toolbar
     * theme is set, controlColor keeps its earlier value. secondaryColor starts from controlColor
     * and is refined from the same theme. The result tints the play, pause and stop icons (SRC_IN
     * keeps their shapes) and colours the title and time text.
     */
    private void applyThemeColors(int accentContrastColor) {
        if (accentContrastColor == -1) {
            int suggestedThemeResId =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (suggestedThemeResId != 0) {
                accentContrastColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, suggestedThemeResId));

                controlColor = accentContrastColor;
            }
        } else {
            controlColor = accentContrastColor;
        }
        secondaryColor = controlColor;
        int suggestedThemeResId =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (suggestedThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, suggestedThemeResId), controlColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(controlColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates both this playlist and the service's copy, which can be the same object, and stores
     * the enum name under PLAYLIST_MODE, the key getShuffleMode reads back. commit writes
     * synchronously before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Repeat mode is set through the service's setter rather than its playlist field and stored by
     * name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The Toast is created once with empty text and then only retargeted, so repeated calls
     * replace the shown message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so refreshPlaylistView can restore it on the
        // next load.
        saveListPosition();

        retainingConfig = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * On return to a stopped activity an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, SAVED reloads the file if it is at most 86,400,000 ms (24
     * hours) old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio192382_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L); // expire no older than 24 hours
            }
        }
    }
    
    /**
     * Saves the track-info dialog state and the refresh-progress flags under the same keys
     * onCreate reads back; the scroll offset is taken from the live dialog view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Order matters: the control views are inflated before their listeners are attached, saved
     * state is restored before the auto-play decision, and the playlist is loaded or built last.
     * The service is bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio192382_activity_title);

        ViewStub musicControlsStub =
                (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from the radio_controls layout instead of
            // taking the stub's id.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View viewInflated = musicControlsStub.inflate();
            if (viewInflated == null) musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton =
                (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton =
                (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton =
                (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain the recycler view; it is used without a null check. Fixed size
        // lets adapter changes skip a relayout of the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getStationId(this);

        // showingLastTrackInfo also turns true when a track-info lookup was pending, so the
        // playlist reload below uses the 0 max age in either case.
        boolean showingLastTrackInfo = false;
        if (savedInstanceState != null) {
            showingLastTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingLastTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingInfoItem != null) {
                showingLastTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) setTrackTitleText(statusText);
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean displayedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Example: a launch from a notification, or a restore after rotation, makes
            // autoPlayOnStart false, and autoPlayTrack is then forced to -1, so only a fresh,
            // direct launch can auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            displayedFromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart =
                savedInstanceState == null && !displayedFromNotification;
        if (!autoPlayOnStart) autoPlayTrack = -1;

        // When the manager is not already loading, an expandable playlist is requested from it and
        // a fixed one is built from resources now. When a load is in progress, the reply will come
        // through PlaylistManagerReceiver, so only the flags are set and refresh progress is shown
        // if an expand is running.
        if (!Radio192382_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio192382_track_types,
                            R.array.Radio192382_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // no older than 24 hours, unless track info was being shown
                loadPlaylist(showingLastTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // The id is the class name, the same id expandPlaylist gives its builder, so both
                // routes produce playlists with the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192382/radio_playlist_31";
                Playlist.PlaylistBuilder tracksBuilder =
                        builder.fromResources(this, R.array.Radio192382_track_files, R.array.Radio192382_track_titles, R.array.Radio192382_track_descriptions, R.array.Radio192382_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After a configuration change these flags come from the saved state instead, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio192382_track_types,
                                R.array.Radio192382_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192382_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) lastRotation = display.getRotation();

        // -1 makes applyThemeColors take the toolbar theme colours until a palette colour arrives
        // in onToolbarSwatchReady.
        applyThemeColors(-1);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Binds the audio service unless already bound or bind pending, registers the three local
        // receivers once each, then redraws the now-playing UI from any service reference already
        // held; a fresh bind updates the UI again in onServiceConnected.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 3 travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent =
                    new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this,
                            AudioService.class);
            startIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }
    
    /**
     * A named preferences file shared with any code that opens the same name, holding the
     * PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving it, so two saves are never
        // started together.
        if (playlistExpandable && !Radio192382_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled before unbinding, so it stops reading the service fields
        // soon after.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Dropping these view references makes setTrackTitleText and the Stopped branch look them
        // up again; updateNowPlayingUi also rewrites the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is hidden, so a later onStart only shows it again when an expand is
        // still running.
        hideRefreshAction();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onDestroy() {
        // A track-info task still running is cancelled before the activity goes away, and the
        // blink timer is stopped so its runnable no longer touches the time view.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same layout once the parent signals a delayed ad
        // load.
        super.onDelayedAdLoad();

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Play hands the playlist to the service and starts its current index, or index 0 without a
     * playlist. Pause and stop use the service's own action strings. Previous and next are sent to
     * the service only when it holds this playlist; otherwise the local cursor moves and the list
     * is redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Example: the service plays another playlist, so next only advances this playlist's
            // current index; the next play tap then starts from that row.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and shows which one is now active.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Context entries carry the action in their group id and the track position in their item id,
     * as added by onCreateItemContextMenu; an item id of -1 means no track, and the item goes to
     * the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean retValue = false;

        int groupId = menuItem.getGroupId();
        int position = menuItem.getItemId();
        
        if (position != -1) {
            retValue = true;
        } else {
            return super.onContextItemSelected(menuItem);
        }

        switch (groupId) {
            // Group 6 opens the progress dialog 3; onPrepareDialog starts the actual info lookup
            // for gettingInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        gettingInfoItem = info;
                        showDialog(3);
                        retValue = true;
                    }
                }

                break;
            // Groups 1, 2 and 3 share one flow for ringtone, notification and alarm sounds: with
            // write-settings access the sound is set now; without it the system settings screen is
            // offered first, and onActivityResult resumes from the pending fields.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    retValue = true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    retValue = true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    retValue = true;
                }
                break;
            // Shares one track's formatted text, falling back to the app name when the text is
            // empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningToText = getListeningToText(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    retValue = true;
                }
                break;
            // Download-and-play: only downloadable, non-live items qualify. A PLAY intent for this
            // track and playlist, carrying a pending intent that reloads the playlist file, is
            // wrapped in a PendingIntent that the cache service fires once the download finishes.
            // Each PendingIntent gets its own RequestCodes.next() code, since intents that differ
            // only in extras would otherwise be matched to the same PendingIntent.
            case 11: {
                if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int autoPlayRequestCode = RequestCodes.next();
                        Playlist newPlaylist = playlist;
                        String track = audioItem.title;
                        Intent autoPlayIntent =
                                new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                                position);
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE",
                                3);
                        if (newPlaylist != null) {
                            autoPlayIntent.putExtra(
                                    "com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", newPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192382_PlaylistManager.getActionPrefix());
                        if (track != null && !track.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE",
                                    track);
                        }
                        Intent loadPlaylistIntent =
                                Radio192382_PlaylistManager.createLoadIntent(this, "Radio192382_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(this, autoPlayRequestCode,
                                        autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same URI, autoplay flag and pending intent go to the service as a
                            // DOWNLOAD start command.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.uri, false, true,
                                        autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
                retValue = true;
                break;
            }
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(position);
                retValue = true;

                getEventName();
                getActivityTitleForAnalytics();

                break;
            // Plain download of a downloadable, non-live item with autoplay off, queued directly
            // when the cache service is bound.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent = null;
                        if (audioCacheService == null) {
                            intent =
                                    new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                retValue = true;
                break;
            }
            // Cancelling a download needs the bound cache service; without it the entry does
            // nothing but is still reported as handled.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                retValue = true;
                break;
            }
            // Deletes the cached file, through the bound service or as a DELETE start command.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent intent = null;
                        if (audioCacheService == null) {
                            intent =
                                    new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                retValue = true;
                break;
            }
            // Resets a track's saved progress to 0. When the row is the service's current track of
            // this playlist, the live position is reset too and the list redrawn even without a
            // cache service; other rows change only through the cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean state = playlist.isSamePlaylist(audioService.getPlaylist())
                            &&
                            playlist.isCurrentIndex(position);
                    boolean playlistModified = false;
                    if (state) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        playlistModified = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            playlistModified = true;
                        }
                    }
                    if (playlistModified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                retValue = true;
                break;
            }
            // Pause and stop act only on the row that is the service's current track of this
            // playlist; on any other row they are ignored but reported as handled.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean state = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (state) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                retValue = true;
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean state = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (state) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                retValue = true;
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        
        return retValue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If access
        // was granted and a request is pending, the ringtone flow resumes; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    startSetRingtone(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The trackInfo fields are filled by showTrackInfo or the info callbacks, read by
     * onPrepareDialog for dialog 2, and saved and restored across configuration changes.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * The item whose info lookup is in progress; when it is restored non-null, onCreate treats the
     * track-info view as showing.
     */
    AudioItem gettingInfoItem;
    
    TrackInfoTask infoTask;

    boolean showingTrackInfo;
    
    /**
     * volatile, so a write from any thread is seen by the next read on another; isNewBadHtml
     * compares against it.
     */
    volatile String lastBadHtml;

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when confirmed or cancelled; dialog 3
     * is the progress spinner whose cancel stops the lookup and calls removeDialog so a fresh one
     * is built next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory =
                        LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                trackInfoView =
                        factory.inflate(layoutId, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(
                            DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // For dialog 2 every section (artist, album, year, stream info, description) shows its
        // heading, divider and text only when its value is non-empty, and hides all three
        // otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final View view = trackInfoView;
                
                View line;
                TextView text;
                
                int titleId = R.id.title_text;
                TextView title =
                        (TextView)
                                view.findViewById(titleId);
                if (title != null) {
                    String titleStr =
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(titleStr);
                }

                View heading =
                        view.findViewById(R.id.artist_heading);

                line =
                        view.findViewById(R.id.artist_line);
                text = (TextView) view.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading =
                        view.findViewById(R.id.album_heading);

                line =
                        view.findViewById(R.id.album_line);
                text = (TextView) view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading =
                        view.findViewById(R.id.year_heading);

                line =
                        view.findViewById(R.id.year_line);
                text = (TextView) view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading =
                        view.findViewById(R.id.shoutcast_heading);

                line =
                        view.findViewById(R.id.shoutcast_line);
                text = (TextView) view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading =
                        view.findViewById(R.id.description_heading);

                line =
                        view.findViewById(R.id.description_line);
                text = (TextView) view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; a restored offset would be lost if applied before layout.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            if (gettingInfoItem != null) {
                final AudioItem item = gettingInfoItem;
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingInfoItem = item;
                        Radio192382TrackResolveListener t = new Radio192382TrackResolveListener(this, item);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(t);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingInfoItem = item;
                    // The tag callback fills the artist, album and year that the stream formatter would blank.
                    TrackInfoCallback t = new Radio192382TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(t);
                        infoTask = assetInfoTask;
                        try {
                            // Example: URI "a.mp3" with the default folder opens
                            // "Radio192382/radio_playlist_31/a.mp3"; a null or empty folder leaves
                            // the URI as the asset path.
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio192382/radio_playlist_31";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFile =
                                    getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFile});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            gettingInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                runOnUiThread(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(Radio192382.this, R.string.error_could_not_read_track_info, Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(t);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the spinner is removed on a later main-thread turn
                // rather than while it is being prepared.
                if (handler != null) {
                    handler.post(
                            new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Stores the pending request first, so a permission answer can resume it. Without storage
     * permission the request code is the ringtone type 1, 2 or 3, which onRequestPermissionsResult
     * maps back; with permission the type maps to the matching RingtoneManager constant and the
     * pending request is cleared.
     */
    void startSetRingtone(int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192382.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id; a
     * back-press or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button replaces play only when asked and the service holds this playlist. Example:
     * another screen's playlist is playing, so showPause true still shows the play button here.
     */
    void updatePlayPauseButtons(boolean showPause) {
        boolean displayPause = showPause && isPlaylistPlaying();
        if (playButton == null) playButton =
                (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(displayPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton =
                (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(displayPause ? View.VISIBLE : View.GONE);
    }

    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A device counts as phone-capable unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean retValue = false;

        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            retValue = true;
        }

        return retValue;
    }

    /**
     * Formats "title (album, artist, year)" with absent parts left out, appends a remote URI,
     * falls back to the URI when there is no title, and wraps the result in the listening_to
     * string. Example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)".
     */
    private String getListeningToText(AudioItem audioItem) {
        String listeningToText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    listeningToText = title + " (";
                    if (hasAlbum) {
                        listeningToText += album;
                        if (hasArtist) listeningToText += ", " + artist;
                        if (hasYear) listeningToText += ", " + year;
                    } else if (hasArtist) {
                        listeningToText += artist;
                        if (hasYear) listeningToText += ", " + year;
                    } else {
                        if (hasYear) listeningToText += year;
                    }
                    listeningToText += ")";
                } else {
                    listeningToText = title;
                }
                if (audioItem.isRemote()) {
                    if (listeningToText.length() > 0) listeningToText += " ";
                    listeningToText += audioItem.uri;
                }
            } else {
                String trackName = audioItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    listeningToText = audioItem.uri;
                }
            }
        }
        listeningToText = getString(R.string.listening_to, listeningToText);

        return listeningToText;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
     * ringtones a phone; each failure shows a toast. A passing track is sent to SetRingtoneService
     * with its item, folder and type.
     */
    void setRingtoneFromTrack(int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                boolean isTrack = playlist.isValidIndex(trackIndex);
                if (isTrack) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {

                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager type constants; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameResId);
    }

    /**
     * Before Android M no special permission is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean retValue = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retValue = Settings.System.canWrite(this);
        }

        return retValue;
    }

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, and any other answer or a cancel drops the request.
     */
    void requestWriteSettings(int ringtoneType, final int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types startSetRingtone used; a granted result
     * resumes with the stored track index. The pending request is cleared afterwards in every
     * case, including the parent's.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the text survives into
     * saved state.
     */
    void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView =
                (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    void setTimeText(String text) {
        if (currentTimeView == null) currentTimeView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * The playlist index is set first, so the row is selected even when nothing can play yet. The
     * item comes from the adapter, and a missing item or service ends the call. Clearing
     * trackTitleView makes updateNowPlayingUi write the new title; when not bound, the same play
     * intent is used to bind.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
                adapter != null
                        ? adapter.getItem(trackIndex)
                        : null;
        if (audioItem == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    /**
     * Returns at once unless the service holds this playlist. The title is written only when
     * trackTitleView is null, that is after onStop or playTrack cleared it, so a running broadcast
     * title is not overwritten; the progress loop starts one second later if playing.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlaylistPlaying()) return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String time = "0:00";

            if (position != -1) {
                time = TimeFormatter.format(position);
            }

            setTimeText(time);

            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The adapter is created on the first call and only retargeted after that, then the saved
     * scroll position is restored. Auto-play follows the onServiceConnected rules. Example:
     * autoPlayTrack 3 and a stopped service play track 3 and clear both requests; without a
     * request the method returns early.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio192382));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // if player is stopped, or it's paused on another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // if player is stopped, or it's paused on another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * getPreferences is private to this activity; without a saved value the list scrolls to
     * position 0.
     */
    private void restoreListPosition() {
        SharedPreferences perferences = getPreferences(Context.MODE_PRIVATE);
        if (perferences != null) {
            int position = perferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state name and current index; playerState must be non-null whenever a playlist
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist before the service starts; the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.action.SAVE", null, this, Radio192382_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192382_playlist.json");
        Radio192382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lower-cases "Radio", so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * With the menu item present its action view is expanded now; otherwise progressWhenReady is
     * set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean doShow = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            doShow = true;
        }
        progressWhenReady = doShow;
    }

    /**
     * Clears the deferred flag as well, so a menu built later does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The saved PLAYLIST_MODE name wins; without one the mode comes from this playlist, then from
     * the service, then SEQUENTIAL. Enum.valueOf throws for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Asks the manager to load the JSON playlist file if it is not older than maxAgeMillis; the
     * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.action.LOAD", null, this, Radio192382_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192382_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying folder, expand mode, shuffle, repeat and
     * id, then passes the resource array ids to fill it and asks for a save afterwards. Refresh
     * progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev531981.app502656.Radio192382.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio192382_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192382/radio_playlist_31";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio192382_PlaylistManager.setCurrentPlaylist(
                builder.build());

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192382_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192382_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192382_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192382_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192382_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * An invalid position adds nothing. Each entry's item id is the track position and its group
     * id the action that onContextItemSelected switches on; the info entry needs a non-null item,
     * and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        int itemId;

        if (playlist == null || !playlist.isValidIndex(position)) return;
        
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            itemId = R.string.audio_context_menu_track_info;
            menu.add(6, position, 0, itemId);
        } else {
            itemId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(itemId);
        }

        if (ringtoneMenuEnabled && isPhoneCapable()) {
            itemId = R.string.audio_context_menu_ringtone;
            menu.add(1, position, 0, itemId);
        }
        
        if (notificationMenuEnabled) {
            itemId = R.string.audio_context_menu_notification_sound;
            menu.add(2, position, 0, itemId);
        }
        
        if (alarmMenuEnabled) {
            itemId = R.string.audio_context_menu_alarm_sound;
            menu.add(3, position, 0, itemId);
        }

        if (shareMenuEnabled) {
            itemId = R.string.audio_context_menu_share;
            menu.add(4, position, 0, itemId);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192382_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * True for any non-null value that differs from lastBadHtml. Example: with lastBadHtml still
     * null, every non-null URI counts as new.
     */
    boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    void clearPendingTrackInfo() {
        infoTask = null;
        gettingInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    void updateTrackInfoLabels() {
    }

    /**
     * A new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
    
    /**
     * Clears the pending lookup, then posts the UI work so it runs on the main thread whichever
     * thread called. The progress dialog is removed and the title gets the stream's song title on
     * its own paragraph when there is one. The stream status lines are built only for real stream
     * info (empty() is compared by reference), and artist, album and year are blanked before
     * dialog 2 opens at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        gettingInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        
                        @Override
                        public void run() {
                            removeDialog(3);

                            String shoutcast = "";
                            if (streamInfo != null &&
                                    streamInfo != StreamInfo.empty()) {
                                String lineEnding =
                                        System.getProperty("line.separator");

                                trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                        item.title + lineEnding + lineEnding + streamInfo.getSongTitle() : item.title;

                                shoutcast =
                                        getString(
                                                streamInfo.status != 0 ?
                                                        R.string.metadata_status_online : R.string.metadata_status_offline)
                                                + lineEnding + getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners, streamInfo.uniqueListeners) + lineEnding + getString(R.string.metadata_peak_listeners,
                                                streamInfo.peakListeners) + lineEnding + getString(R.string.metadata_max_listeners,
                                                streamInfo.maxListeners) + lineEnding + getString(R.string.metadata_bitrate,
                                                streamInfo.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = shoutcast;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            
                            showDialog(2);
                            
                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }
}
