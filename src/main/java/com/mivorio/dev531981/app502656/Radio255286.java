/*
 * Drives a radio screen: a RecyclerView lists the tracks of one Playlist, and play, pause, stop,
 * previous and next controls steer a bound AudioService whose state comes back as local
 * broadcasts. onStart binds the audio service and registers three broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so the callbacks guard against audioService
 * and cached views being null. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved by Radio255286_PlaylistManager through service intents; the manager
 * hands the result back as its static current playlist and a broadcast. A long-press menu on each
 * row offers track info, which is fetched behind progress dialog 3 and shown in dialog 2. The same
 * menu offers ringtone, notification and alarm tones, which pass through the write-settings and
 * storage permission steps, along with sharing and cache actions.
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

import com.mivorio.dev531981.app502656.Playlist.RepeatMode;
import com.mivorio.dev531981.app502656.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons. It also serves as both the row
 * click listener and the context menu listener: refreshList passes this to AudioListAdapter, so
 * row taps arrive in onItemClick and long-presses arrive in onCreateItemContextMenu.
 */
public class Radio255286 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * -1 means the station id has not been looked up yet. onCreate fills it from
     * AppUtils.getStationId, and the share paths use it to get the app name when no track text can
     * be built.
     */
    int appId = -1;
    /**
     * The tone request waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm, with
     * -1 for none. It is kept across the rationale dialog, the system permission prompt and the
     * write-settings screen, and every outcome resets it to -1.
     */
    private int pendingType = -1;
    /**
     * Row index of the track the pending tone request is for, paired with pendingType.
     * onRequestPermissionsResult and onActivityResult read it after the user answers, and it
     * returns to -1 whenever the request ends.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint used for the play, pause and stop icons and for the title and time text until
     * applyThemeColor replaces it with a theme colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack reads it to
     * decide whether it must bind again or can refresh the display straight away.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart then skips a
     * second bind, and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * These show flags gate the ringtone, notification, alarm and share entries in the row context
     * menu and the share action in the options menu. When a flag is false, its entry is not added
     * and its handler in onContextItemSelected does nothing.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = false;
    private boolean showShareButton = false;

    /**
     * Receives the audio service's state, position, now-playing text and error broadcasts, which
     * onStart registers through LocalBroadcastManager, and mirrors them into the control bar and
     * the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about a playlist other than this activity's are ignored, so the controls
            // never show another screen's playback. This also covers the case where audioService
            // or currentPlaylist is still null.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                // valueOf throws if the extra is missing or names no PlaybackState constant, so
                // every state broadcast must carry a valid state name
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is starting. The title comes from the service, the pause button
                    // is shown in place of play, and the seek bar and time are reset to zero
                    // before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        // The blink timer may have left the time view invisible in the middle of a
                        // cycle, so after stopping it the view is forced back to visible.
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            // onStop clears seekBar, so it is looked up again here. The layout may
                            // have no seek bar, which is why the result is checked for null before
                            // use.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar  != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the "no track"
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");

                        }

                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // While paused, the play button returns and the blink timer starts flashing
                    // the elapsed time until a later state stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, because the adapter draws per-row play
                // state from the playlist. recycler is set in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is missing. The time text is updated
                // even when there is no seek bar to move.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");

                // A missing or empty now-playing text shows the "no track" string. A real text is
                // replaced by an empty title when the service is already stopped, unless the title
                // currently shows "no track".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title, so an error broadcast without
                // the extra leaves the current text in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces
     * currentPlaylist and is pushed to the service and the list. A failed load starts an
     * expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service against
                // the old playlist. If the service had no playlist, or had this one, it is given
                // the new object below.
                boolean needPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Both modes are read before the swap. currentShuffleMode falls back to
                // currentPlaylist when no preference is saved, so reading it afterwards would
                // return the new playlist's own mode.
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                // The manager passes the loaded playlist through a static holder rather than
                // through the broadcast. A null there leaves the current list untouched.
                Playlist playlist = Radio255286_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Moves the service's current track index onto the new playlist and hands the
                    // playlist to the service, so the highlighted row still matches what is
                    // playing.
                    syncPlaylistWithService(currentPlaylist);

                    refreshList();

                    // Writes the playlist straight back after loading it. savePlaylist stores
                    // currentPlaylist as the manager's current playlist before starting the save.
                    savePlaylist();

                    if (needPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        // Marks the service with player type 3, the same value this activity
                        // passes as the PLAYER_TYPE extra in its service intents.
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // After a reload while paused, the blink timer is restarted so the elapsed
                    // time keeps flashing.
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays
                // instead. expandPlaylist also shows the refresh spinner until PLAYLIST_EXPANDED
                // or ERROR arrives.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same swap as PLAYLIST_LOADED, but without a save here, because
                // expandPlaylist already asks the manager to save after expanding, and without the
                // now-playing refresh.
                boolean needPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                RepeatMode repeatMode = currentRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Radio255286_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(currentPlaylist);

                    refreshList();

                    if (needPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager produced no playlist, so a failed
                // expansion does not leave it running.
                hideRefreshButton();
            }
            else if ("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, because valueOf throws on any
                // other non-null string. Only ERROR_EXPANDING has an effect, which is to stop the
                // spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache entry of each playlist track with the files on disk and the audio
     * service's playback state on a background thread. It reports whether anything changed so that
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio255286 radio;

        CacheSyncTask(Radio255286 r) {
            radio = r;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Both a playlist and a connected cache service are needed. Otherwise the task reports
            // no change.
            if (radio.currentPlaylist != null && radio.cacheService != null) {
                // On Wi-Fi, cached files are kept usable if they still exist; otherwise the cached
                // flag is dropped. Downloads of queued tracks are started only when NetworkState
                // allows downloading.
                boolean wifiConnected = NetworkState.isWifi();
                boolean mobileConnected = NetworkState.isDownloadAllowed();
                boolean anyUpdated = false;

                if (radio.audioService != null) {
                    // currentTrack is true only when the service is playing this same playlist.
                    // Otherwise each item is compared with AudioItem.empty(), and the per-track
                    // state update at the end of the loop is skipped.
                    boolean currentTrack = radio.currentPlaylist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = currentTrack ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.currentPlaylist.size();

                    // The loop checks isCancelled on every pass, so onStop's cancel(true) stops it
                    // between tracks.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);

                            // Tracks without a downloaded entry skip every check that reads a
                            // cache entry.
                            if (radio.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // unset the cached flag when the cached file can't be used
                                    if (!(wifiConnected && radio.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        radio.cacheService.setItemCached(uri, false);
                                        anyUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && radio.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        radio.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyUpdated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // enqueue queued items
                                if (mobileConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable tracks that are not live streams are
                                    // enqueued, so a queued live stream stays queued.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // stop items marked as playing or streaming that aren't the current track
                                    if (!currentTrack || !sameTrack) {
                                        // A row left marked PLAYING or STREAMING for a track the
                                        // service is not playing is set to STOPPED, so at most the
                                        // current track shows as active.
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        anyUpdated = true;
                                    }
                                }
                            }

                            // if this item is the current track, update its state
                            if (currentTrack && sameTrack) {
                                // The current track is marked STREAMING or PLAYING while it plays,
                                // or PAUSED while paused. When it is stopped, its state is left as
                                // the checks above set it.
                                if (radio.audioService.isPlaying()) {
                                    CacheItem.CacheState state =
                                            radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    radio.cacheService.setItemState(uri, state);
                                    anyUpdated = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the cached-file checks run. There is no
                    // current track to mark, and no queue or active-state handling.
                    int size = radio.currentPlaylist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (radio.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // unset the cached flag when the cached file can't be used
                                    if (!(wifiConnected && radio.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        radio.cacheService.setItemCached(uri, false);
                                        anyUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && radio.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        radio.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                }

                return anyUpdated;
            }
            else if (radio.currentPlaylist != null) {
                AudioCacheService service = radio.cacheService;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task leaves the UI alone. A successful pass redraws every row only when
            // at least one cache entry changed.
            if (!isCancelled()) {
                if (updated && radio.recycler != null) {
                    RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Created when the activity is constructed, so it posts to the main thread. The track-info
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private static boolean isFirstRun = true;

    private AudioService audioService;

    /**
     * Mirror of the title text. setTrackTitle keeps it current even when the title view is
     * missing, it is saved and restored with the instance state, and it is compared with the "no
     * track" string.
     */
    private String statusText;

    private View trackInfoView;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Decides the startup path. An expandable playlist goes through the manager's load, expand and
     * save, while any other playlist is built directly from resources. It also controls whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * True only on a first launch that did not come from the notification. It is consumed once, by
     * onServiceConnected or refreshList, whichever finds both a playlist and a service first.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * priority over autoPlayOnStart and is reset to -1 after one try.
     */
    private int autoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;
    /**
     * Next visibility the blink timer applies to the time view. It flips on every tick.
     */
    private boolean timeVisible = false;

    /**
     * The refresh menu item, or null when the menu has not been built or refresh was removed from
     * it. showRefreshButton and hideRefreshButton act on it only when it exists.
     */
    private MenuItem refreshItem;

    /**
     * Records a request to show the refresh spinner that arrived while refreshItem did not exist.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean refreshNeeded;

    private Playlist currentPlaylist;

    private SeekBar seekBar;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Set by cacheConnection when the cache service connects. While it is null, the download and
     * delete actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AdLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;

    /**
     * Receives the AudioService once the bind from onStart or playTrack completes. It shares the
     * playlist with the service and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder only holds a reference to the service, so the result is checked for null
            // before each use below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            // A service with no tracks is given this playlist, with auto-play off. If the service
            // already plays this same playlist, its instance is adopted instead, so the list shows
            // the service's current index and position.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.isSamePlaylist(playlist)) {
                    currentPlaylist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Auto-play never interrupts this playlist while it is playing or paused. A
                // service that is stopped, or paused on another playlist, may be taken over. For
                // example, when the service is paused on another screen's list, autoPlayTrack 2
                // plays row 2.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingOurPlaylist());
                // The explicit track wins over autoPlayOnStart. Both are cleared even when
                // playback was refused, so refreshList cannot replay the request later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }

                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at audio_cache.dat, and the entries from this screen's
            // Radio255286_cache.dat are merged into it when it connects.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Radio255286_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Makes the elapsed time flash while playback is paused. The paused-state handlers start it,
     * and the Preparing, Stopped and Playing handlers and onDestroy stop it. Starting from
     * timeVisible false, the first tick hides the view and the next tick shows it.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second while it plays and reposts itself only while
     * isPlaying is true, so the chain ends by itself after a pause or stop. A position of -1 means
     * none is known and shows as 0:00.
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
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // updateNowPlaying also posts this runnable, so several chains can run at
                    // once, and each ends as soon as playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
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
     * The content of track-info dialog 2. onPrepareDialog fills the dialog's views from these
     * fields, and they are saved and restored with the instance state so the dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info progress dialog 3 is fetching, and the task doing the fetch. Cancel,
     * error and completion paths clear both, and pendingItem is saved so a recreated activity
     * knows a lookup was running.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * A stream URI that differsFromLastBad compares against. A live stream whose URI equals it
     * skips the remote lookup and shows empty stream info. It is volatile so a write from another
     * thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Shared by all instances. isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio255286_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Builds the screen, restores saved dialog and spinner state, and starts or resumes getting
     * the playlist. Playback binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio255286_activity_title);

        // The control bar is inflated into the stub. NO_ID lets the inflated root keep the id
        // declared in radio_controls, and if inflation gives nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they live in
        // radio_controls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppUtils.getStationId(this);
        }

        // True when a track-info dialog was open, or its lookup was running, before recreation. In
        // that case the playlist is loaded with a maximum age of 0 instead of one day.
        boolean hadTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadTrackInfo = showingTrackInfo;
            // These keys must match the ones onSaveInstanceState writes, including the spelling
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects and sends fresh
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean dontAutoPlay = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1 for no track. A launch from the notification turns off
            // auto-play from the first row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            dontAutoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation after a configuration change carries a saved bundle, so it never restarts
        // playback.
        autoPlayOnStart = savedInstanceState == null && !dontAutoPlay;

        // If the manager is already loading or expanding, nothing new is started here and the
        // result arrives through the playlist receiver. Otherwise the path is chosen afresh.
        if (!Radio255286_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio255286_track_types,
                    R.array.Radio255286_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Loads the saved JSON playlist with a maximum age of 60 * 60 * 24 * 1000 =
                // 86,400,000 ms, which is one day, or 0 when a track-info dialog is being
                // restored.
                loadPlaylist(!showingTrackInfo && !hadTrackInfo ? 60 * 60 * 24 * 1000L : 0);
            }
            else {
                // A playlist that is not expandable is built here from the four resource arrays.
                // It uses the same folder, modes and class-name id as expandPlaylist, so both
                // paths give the same playlist identity.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Radio255286/radio_playlist_2";
                Playlist.PlaylistBuilder withResources = expander.fromResources(this,
                        R.array.Radio255286_track_files,
                        R.array.Radio255286_track_titles,
                        R.array.Radio255286_track_descriptions,
                        R.array.Radio255286_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = currentShuffleMode();
                withResources.repeatMode = RepeatMode.OFF;
                withResources.id = getClass().getName();
                currentPlaylist = withResources.build();

                refreshList();
            }
        }
        else
        {
            // When the manager is busy on a first launch, the expandable flag is recomputed. After
            // recreation, the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio255286_track_types,
                        R.array.Radio255286_track_files);
                refreshNeeded = playlistExpandable;
            }

            // While the manager is still expanding, the refresh spinner is shown, or its request
            // is recorded until the menu exists.
            if (Radio255286_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor take the primary colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list scroll position is saved on every pause, and refreshList restores it later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes to the same file are not started together.
        if (playlistExpandable) {
            if (!Radio255286_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens even if the connection never arrived, because bindService was already
        // called. Both flags are cleared so that onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The receivers are unregistered and set to null, so onStart registers new ones and no
        // broadcast reaches this activity while it is stopped.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are cleared. setTrackTitle and the Stopped handler look them up again,
        // and updateNowPlaying re-sets the title when it finds trackTitleView null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    /**
     * setToneWithPermission uses the tone type as the request code, so this maps the answer back
     * to that type. An empty grantResults array counts as a denial, and the pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyTone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyTone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyTone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is reloaded into the same layout that onCreate filled.
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background, an expandable playlist is refreshed. EXPANDED triggers
        // a new expansion and SAVED a load with a one-day maximum age, while other statuses leave
        // the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio255286_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled so its callbacks do not open dialogs on a destroyed
        // activity. The blink timer is stopped so it stops touching the time view.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
        blinkHandler.stop();

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int overlayColor) {
        // 0xFFFFFFFF, opaque white, is ignored as a swatch. The overlay colour is applied in any
        // case.
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(overlayColor);
    }

    /**
     * A colour of -1 means the theme should supply it. -1 has the same bits as 0xFFFFFFFF, so an
     * opaque white overlay also takes the theme path. When the theme has no toolbar_theme, the
     * previous primaryColor (0xDFFFFFFF at first) stays.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int resource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resource != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resource));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }

        // The accent defaults to the primary colour and is then taken from the toolbar theme's
        // secondary colour, with the primary colour passed in as well.
        this.accentColor = this.primaryColor;
        int resource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resource != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resource), this.primaryColor);
        }

        // Each control is looked up again and tinted only when present, so a layout without one of
        // them still works.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only while a lookup is running. onCreate treats its presence as an
        // open track-info dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while dialog 2 is showing.
        // Otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // The result code is not consulted; the permission is checked directly, and when it is
        // granted the storage permission step follows.
        if (requestCode == 50) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setToneWithPermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerType is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
        // it is not running, and onServiceConnected finishes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered only when onStop or a first start has left the field null, so each receiver
        // is registered at most once at a time.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.broadcast.ERROR");
            filter.addCategory((Intent.CATEGORY_DEFAULT));

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the connection exists on a first start, in which case it does nothing.
        // onServiceConnected calls it again once audioService is set.
        updateNowPlaying();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share entry becomes an always-visible toolbar action with a
        // share icon. When it is disabled, the entry is removed from the menu.
        if (showShareButton) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist needs refreshing. A spinner request
        // recorded before the menu existed is replayed now that refreshItem is known.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            refreshItem = null;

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
        boolean processed = false;

        // Cases that set processed return true. The shuffle cases, and repeat cases without a
        // playlist, fall through to the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            // Share text first comes from the service's now-playing title, with the track URI
            // added after a space for remote items. Without a service track it comes from the
            // playlist's current row, and as a last fallback it names the app.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = describeTrack(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                processed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList returns to it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through the service's own stop action intent rather than a direct
                    // method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                processed = true;
                break;

        }

        if (processed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist, it moves to the previous track. Otherwise
                // only the playlist's cursor moves and the rows redraw, and without a playlist a
                // toast is shown.
                if (isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and shows a short toast with the new
                // mode.
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // A missing playlist or repeat mode counts as OFF. Each tap moves one step along
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null ? currentPlaylist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info in a freshly inflated view kept in trackInfoView. OK and
            // cancel both clear showingTrackInfo, so the dialog is not restored after recreation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Dialog 3 is an indeterminate progress dialog. onPrepareDialog starts the lookup when
            // it is shown, and cancelling it cancels the task and discards the dialog so the next
            // showDialog(3) builds a new one.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional field shows its heading, divider and text only when it is non-empty;
        // otherwise all three are GONE. The title is always shown, with "track has no title" when
        // it is empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                } else
                {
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
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                }
                else {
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
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        // The saved scroll offset is applied in a posted runnable, after the
                        // description has been laid out, so it is not lost on an unmeasured view.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        } else if (id == 3) {
            // The item is held in a final local because the callbacks below clear pendingItem
            // before they use the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream's info comes from a remote lookup. The lookup is skipped when the
                // URI equals lastBadHtml, and the stream is then shown with empty info.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;

                        Radio255286TrackResolveListener completionHandler = new Radio255286TrackResolveListener(this, item);

                        RemoteInfoTask resolveTask = new RemoteInfoTask(completionHandler);
                        pendingTask = resolveTask;
                        resolveTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = item;

                    final TrackInfoCallback completionHandler = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A file that cannot be read delivers null.
                            if (info != null) {
                                onTrackInfo(info.title, info.album, info.artist, info.year);
                            } else {
                                onError(null, null);
                            }
                        }

                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                // The dialog work is posted to the main-thread handler, so the
                                // progress dialog is replaced by dialog 2 on the UI thread
                                // whatever thread delivers the result.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // An empty title from the file falls back to the playlist
                                        // title. The stream fields are cleared, and the
                                        // description always comes from the playlist item.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        // On error, only the progress dialog is removed. No info dialog opens, and
                        // the lookup state is cleared.
                        public void onError(String uri, String err) {
                            showingTrackInfo = false;
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(completionHandler);

                        pendingTask = assetTask;

                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Radio255286/radio_playlist_2" and uri "a.mp3" open
                            // "Radio255286/radio_playlist_2/a.mp3", while an empty folder leaves
                            // the uri unchanged.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : "Radio255286/radio_playlist_2";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither assets nor live streams are read by
                        // StreamInfoTask from their URI, and the result reaches the same callback.
                        StreamInfoTask fetcher = new StreamInfoTask(completionHandler);

                        pendingTask = fetcher;

                        fetcher.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, the progress dialog has nothing to wait for and is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true only for a non-null URI different from lastBadHtml. A null URI returns false
     * and so takes the empty-info path. For example, with lastBadHtml null, any non-null URI
     * returns true.
     */
    private boolean differsFromLastBad(String uri) {
        if (uri != null) {
            return !uri.equals(lastBadHtml);
        }

        return false;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, for example -1 from a row without a position, is ignored.
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with its action as the group id and the track index as the item id, and
     * onContextItemSelected decodes that pair. The ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem item = currentPlaylist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index, and -1 is passed to the base class untouched.
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            final int groupId = item.getGroupId();
            boolean logEvent = false;

            switch (groupId) {
                case 1: {
                    if (showRingtoneOption) {
                        // A tone needs WRITE_SETTINGS first. If it is missing, the user is sent to
                        // the settings screen and the request continues in onActivityResult.
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            setToneWithPermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                }

                case 2: {
                    if (showNotificationOption) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            setToneWithPermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                }

                case 3: {
                    if (showAlarmOption) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            setToneWithPermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                }

                case 4: {
                    if (showShareOption) {
                        Intent intent = null;

                        if (currentPlaylist != null) {
                            AudioItem shareItem = currentPlaylist.getItem(trackIndex);
                            if (shareItem != null) {
                                // describeTrack already wraps the track text in the "listening to"
                                // string.
                                String text = describeTrack(shareItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6: {
                    if (currentPlaylist != null) {
                        AudioItem infoItem = currentPlaylist.getItem(trackIndex);
                        if (infoItem != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download then play: a PLAY intent for AudioService, carrying the track index,
                // player type 3, playlist id, manager prefix, title and a pending reload of the
                // playlist JSON, is wrapped in a PendingIntent that the cache service fires once
                // the download finishes.
                case 11: {
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() &&
                                !item1.type.isLiveStream()) {
                            PendingIntent playIntent = null;

                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next().
                            int requestCode = RequestCodes.next();

                            final Playlist playlist = currentPlaylist;
                            final String title = item1.title;
                            final Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio255286_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }
                            final Intent intent = Radio255286_PlaylistManager.createLoadIntent(this, "Radio255286_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
                            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (playIntent != null) {
                                // With the cache service connected, the download starts directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(item1.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", playIntent);

                                    startService(downloadIntent);
                                }

                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case 12: {
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() &&
                                !item1.type.isLiveStream()) {
                            Intent intent = null;
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            }
                            else {
                                // The break exits the switch, so startService below runs only on
                                // the intent path.
                                cacheService.enqueueDownload(item1.uri);
                                break;
                            }

                            startService(intent);
                        }
                    }

                    break;
                }

                // Cancelling a download needs the connected cache service; without it, nothing
                // happens.
                case 13: {
                    if (currentPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem item1 = currentPlaylist.getItem(trackIndex);
                            if (item1 != null) {
                                cacheService.cancelDownload(item1.uri);
                            }
                        }
                    }

                    break;
                }

                case 14:
                case 15: {
                    playTrack(trackIndex);
                    logEvent = true;
                    break;
                }

                case 16: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean useAudioService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current track, so long-pressing another row cannot
                        // stop playback.
                        if (useAudioService && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean useAudioService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (useAudioService && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService == null || currentPlaylist == null) {
                        break;
                    }

                    boolean updated = false;

                    boolean useAudioService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // For the track the service is playing, the service's position and the cached
                    // progress are both reset. For any other track, only the cached progress is
                    // reset, which needs the cache service. The rows redraw only when something
                    // was reset.
                    if (useAudioService && currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(trackIndex), 0);
                        }

                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUri(trackIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case 19: {
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(trackIndex);
                        if (item1 != null) {
                            // Deletion goes straight to the cache service when it is connected, or
                            // through a DELETE intent carrying the track's URI otherwise.
                            if (cacheService != null) {
                                cacheService.deleteCache(item1.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);

                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                // Unknown groups go to the base class. Every handled group returns true even when
                // its guard made it do nothing.
                default:
                    return super.onContextItemSelected(item);
            }

            if (logEvent) {
                eventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * A saved PLAYLIST_MODE preference wins and must name a ShuffleMode constant, since valueOf
     * throws otherwise. Without it, the mode comes from the playlist, then from the service, and
     * finally defaults to SEQUENTIAL.
     */
    private ShuffleMode currentShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private static RepeatMode currentRepeatMode() {
        // Repeat mode is OFF for every playlist these methods build or reload.
        return RepeatMode.OFF;
    }

    /**
     * Asks the manager service to load Radio255286_playlist.json no older than maxAgeMillis. The
     * receiver handles PLAYLIST_LOADED by taking the playlist and PLAYLIST_NOT_LOADED by expanding
     * from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.action.LOAD",
                null,
                this,
                Radio255286_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio255286_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.action.SAVE",
                null,
                this,
                Radio255286_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio255286_playlist.json");

        // The playlist to save is handed over through the manager's static holder, which is set
        // before the service is started.
        Radio255286_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A builder with no tracks
     * passes the folder, modes and class-name id as the static playlist, and the intent carries
     * the array resource ids and asks for a save after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio255286.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio255286_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio255286/radio_playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio255286_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255286_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255286_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255286_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255286_track_types);

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio255286_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshButton();
    }

    private void showRefreshButton() {
        // With the menu item available, expanding its action view shows the spinner. Otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // The pending flag is cleared even when there is no item, so a spinner requested earlier
        // is not shown later.
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is set only when
     * trackTitleView is null, as it is after playTrack or onStop, so a title already set is not
     * overwritten by each refresh.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String posText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(posText);

                // While playing, the once-a-second progress updates start after a 1000 ms delay.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void refreshList() {
        if (recycler == null)
        {
            return;
        }

        // The adapter is created on the first call with this activity as its listeners. Later
        // calls only give it the new playlist, so the listeners set at creation stay in place.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_radio255286));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        // Pending auto-play runs here when the playlist arrives after the service has connected,
        // with the same rule as onServiceConnected: only a stopped service, or one paused on
        // another playlist, is taken over.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean useAudioService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !useAudioService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean useAudioService = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !useAudioService)) {
                    playTrack(0);
                }
            }

            // The start flag is cleared only when both the playlist and the service exist, so a
            // call without a service leaves it for onServiceConnected.
            autoPlayOnStart = false;
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores REPEAT_MODE. commit
     * writes synchronously, before the toast is shown.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service's playlist may be a different object from currentPlaylist, so both are updated.
     * The stored PLAYLIST_MODE is what currentShuffleMode reads first from then on.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode preferences live in a named file shared through its AudioActivity name. The list
     * position uses getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    private static String eventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Falls back to the first row when no position has been saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null ) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. -1, meaning no row is fully visible, is
            // stored as 0. The playlist's player state and current index are saved alongside it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor and, when the adapter has an item at that index and the service is
     * connected, hands the playlist to the service and starts playing it with auto-play off.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Clearing the view makes updateNowPlaying set the new title.
            trackTitleView = null;

            // Without a live connection, the play intent is also used to bind, and
            // onServiceConnected then refreshes the display.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service holds this same
     * playlist. Most UI updates are gated on it.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean playing) {
        // Shows the pause button only while this playlist is playing, and the play button
        // otherwise, so another screen's playback shows play here.
        playing = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // type is the request code: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setToneWithPermission(final int type, final int index) {
        // The request is recorded first so the permission callbacks can finish it later. If
        // storage writing is already granted, the tone is applied at once and the request is
        // cleared.
        pendingType = type;
        pendingIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android advises a rationale, the user confirms first. The permission is then
            // requested with pendingType as the request code, and refusing or cancelling clears
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio255286.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    applyTone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    applyTone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    applyTone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void applyTone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage must be mounted, there must be a playlist and a
        // valid row, the row must not be a live stream, and a ringtone needs a phone. Only then
        // does SetRingtoneService receive the item, folder and tone type.
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, toneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, toneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, explains why the setting is needed, and opens the system write-settings
     * screen for this package. onActivityResult picks up request code 50 on return.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent allowIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                allowIntent.setData(Uri.parse("package:" + "com.mivorio.dev531981.app502656"));

                                startActivityForResult(allowIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text survives into the saved
        // instance state.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Builds the title followed by whichever of album, artist and year exist, in parentheses. For
     * example, title "Song", album "A", artist "B" and no year give "Song (A, B)". A remote item
     * adds a space and its URI, a track without a title uses its URI alone, and the result is
     * formatted into "listening to".
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = title + " (";
                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                } else {
                    trackTitle = title;
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     */
    private String toneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queuing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. If the service holds a playlist that is neither a match for currentPlaylist nor the
     * same playlist, the method returns without handing anything over.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the playlist whenever the service
                // had a playlist.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, as on a Wi-Fi-only
        // tablet, counts as having none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install time, so the check
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void showConfirmDialog(String rationale,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog goes to the cancel listener instead.
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows dialog 2 for a live stream. It clears the lookup state, removes the progress dialog
     * and fills the fields on the main thread, with null or StreamInfo.empty() giving just the
     * title and description.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo track) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    String shoutcast = "";

                    String rn = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by identity, so only that exact value counts
                    // as having no info.
                    if (track != null && track != StreamInfo.empty()) {
                        String name = track.getSongTitle();
                        // A non-empty song name goes under the station title after two line
                        // separators, for example "Station", a blank line, then "Song" on Unix.
                        // The stream block lists status, current and unique listeners, peak and
                        // maximum listeners, and bitrate, one per line.
                        trackInfoTitle = name.length() > 0 ? item.title + rn + rn + name : item.title;

                        shoutcast = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + rn +
                                getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + rn +
                                getString(R.string.metadata_peak_listeners, track.peakListeners) + rn +
                                getString(R.string.metadata_max_listeners, track.maxListeners) + rn +
                                getString(R.string.metadata_bitrate, track.bitrate);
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

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * the steps below serve the track-info helpers (Radio255286TrackInfoLoadedCallback, Radio255286ShowTrackInfoRunnable), which call them in this
     * order; the first ends a lookup, as showTrackInfo does: no task is left to cancel and no
     * item waits for its info
     */
    static void resetTrackInfo(Radio255286 radio) {
        radio.pendingTask = null;
        radio.pendingItem = null;
    }

    /**
     * nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown
     */
    static void refreshTrackInfoViews(Radio255286 radio) {
    }

    /**
     * a new track's info is shown from the top
     */
    static void prepareTrackInfoDialog(Radio255286 radio) {
        radio.trackInfoScrollY = 0;
    }
}
