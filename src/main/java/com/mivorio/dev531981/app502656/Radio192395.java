/*
 * Shows one radio playlist in a RecyclerView and drives playback through AudioService, which is
 * bound in onStart and sent commands as start-service intents carrying track index and player type
 * 3. The playlist is either built directly from resource arrays or loaded and expanded by
 * Radio192395_PlaylistManager, which hands the result back through its static shared playlist and
 * local broadcasts caught by PlaylistManagerReceiver. Player events come back as local broadcasts
 * to AudioServiceReceiver and update the title, elapsed time, seek bar and play/pause buttons, but
 * only while the service holds this playlist. onStart binds the player and registers three
 * receivers; onStop saves the playlist, cancels background work, unbinds and unregisters them, so
 * the two must stay paired. Row context menus lead to a track-info lookup, ringtone setting behind
 * permission checks, sharing, and cache or download commands sent to AudioCacheService.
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

import com.mivorio.dev531981.app502656.CacheItem.CacheState;
import com.mivorio.dev531981.app502656.Playlist.AdvanceReason;
import com.mivorio.dev531981.app502656.Playlist.RepeatMode;
import com.mivorio.dev531981.app502656.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener, so the buttons and
 * AudioListAdapter call straight back into the methods below; the adapter is given this three
 * times in refreshList.
 */
public class Radio192395 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Shared by every instance and created once when the class loads; isParentReachable passes it
     * this activity and THEME_NAME.
     */
    private static ParentChecker themeHelper;

    static {
        themeHelper = new ParentChecker();
    }

    /**
     * Registered with LocalBroadcastManager in onStart and removed in onStop, so it only receives
     * while the activity is started, and its callbacks run on the main thread where the views can
     * be touched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false while audioService is null or holds another playlist,
            // so every broadcast is dropped until the binding completes and whenever another
            // playlist is playing; onServiceConnected calls updatePlaybackUi to catch up on
            // anything missed.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals (action)) {
                // Common handling for all types of player
                String state = intent.getStringExtra ("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra ("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be the exact name of a PlaybackState constant; a
                // missing extra or an unknown name throws here rather than falling to the default
                // branch.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf (state);
                switch (playState) {
                    // Preparing resets the display for the new track: title from the service,
                    // buttons shown as playing, time held steady and zeroed.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle (audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // While paused the elapsed time blinks through titleBlinker until a
                        // Preparing, Playing or Stopped state calls stopTimeBlink.
                        startTimeBlink();
                        break;

                    case Stopped:
                        // This is the only place seekBar is ever looked up, and onStop sets it
                        // back to null, so the other branches and progressUpdater only move the
                        // seek bar after a Stopped broadcast has found it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById (R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // The title is blanked on stop unless it already shows the no-track
                        // placeholder, so the placeholder stays visible while any other text is
                        // cleared.
                        if (statusText != null && !statusText.equals(getString (R.string.no_track))) {
                            setTrackTitle ("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows draw their own play state, so the list is redrawn after every state change;
                // recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals (action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra ("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (position);
                    setTimeText (TimeFormatter.format (position));
                } else {
                    int position = intent.getIntExtra ("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText (TimeFormatter.format (position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                String text = intent.getStringExtra ("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track placeholder. Otherwise, when the service
                // is stopped and the title holds something other than the placeholder, the
                // incoming text is replaced by an empty string: stopped with the title reading a
                // song name gives a blank title rather than the new text.
                if (text == null || text.length() == 0) {
                    text = getString (R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals (getString (R.string.no_track))) {
                    text = "";
                }
                setTrackTitle (text);
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals (action)) {
                // An error message replaces the title, which also stores it in statusText; a
                // broadcast without a message leaves the title unchanged.
                String message = intent.getStringExtra ("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle (message);
                }
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop for the two ringtone-service actions; onReceive
     * only compares the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE intents this activity
     * sends; LOADED and EXPANDED adopt the manager's shared playlist, NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoplay is true only when the service exists and either holds no playlist or
                // already holds this one; with no service, or with the service on another
                // playlist, the loaded playlist is not handed over below.
                boolean autoplay = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoplay = false;
                }
                // A freshly loaded playlist always starts with repeat off, while shuffle comes
                // from the saved preference through getPlaylistMode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes its result through a static slot rather than the intent; null
                // means there is nothing to adopt and the current list stays as it is.
                Playlist sharedPlaylist = Radio192395_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before refreshList so the current index copied from
                    // the service is already set when the adapter redraws and any pending autoplay
                    // starts; it may itself hand the playlist to the service.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written straight back to Radio192395_playlist.json
                    // through the manager's SAVE action.
                    savePlaylist();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // With the new playlist in place the time text and buttons are refreshed, and
                    // a paused service gets its blinking time restored.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the LOADED branch, except that the manager already saves after
                // expanding because expandPlaylist sets SAVE_AFTER_EXPANDING, so savePlaylist is
                // not called here.
                boolean autoplay = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoplay = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist sharedPlaylist = Radio192395_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops after an expansion finishes whether or not a shared
                // playlist was available.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has an effect, stopping the refresh animation, and every other
                // status is ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Receives the bound AudioService; serviceBinding stays set until onStop clears both flags,
     * which is what stops onStart from binding twice.
     */
    private ServiceConnection playerConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only holds a reference to the service, and the code below checks
            // audioService for null before using it.
            audioService = (AudioService) binder.serviceRef.get ();
            serviceBound = true;

            // Broadcasts that arrived before this point were ignored because audioService was
            // null, so the playback UI is brought up to date here.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist () &&
                                        audioService.getState () == AudioService.PlaybackState.Paused) {
                startTimeBlink ();
            }

            // Decides who owns the playlist: an empty service is given this activity's list; a
            // service already holding the same playlist keeps its copy, which this activity and
            // the adapter then share so index and state stay in step; a service on a different,
            // non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist (p);
                    }
                }

                // && binds tighter than ||, so autoplay may start when the service is stopped, or
                // when it is paused on some other playlist; a service paused on this playlist is
                // not restarted, keeping the listener's paused place.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
                // An explicit AutoPlayTrack index from the launching intent wins over the default
                // first-track autoplay; both are cleared after this one attempt, played or not, so
                // a later rebind or refreshList does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName arg0) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Receives AudioCacheService; the working cache file name is set before the activity's own
     * cache file is merged into it, so the merge lands in audio_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get ();
            cacheBound = true;
            audioCacheService.setCurrentFilename ("audio_cache.dat");
            audioCacheService.loadAndMerge ("Radio192395_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName arg0) {
            // Losing the cache service also drops pendingTask.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Brings each playlist row's cache flags in line with the files on disk and with the player's
     * live state, off the main thread; the activity field must be assigned before execute, since
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio192395 activity;

        @Override
        protected final void onPostExecute (Boolean changed) {
            // A cancelled task, as after onStop, leaves the list alone; otherwise a changed result
            // redraws every row on the main thread.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled () {

        }

        @Override
        protected final Boolean doInBackground (Void... unused) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // online is the Wi-Fi check; when it is false every cached or downloaded entry
                // below is demoted whether or not its file still exists.
                boolean online = NetworkState.isWifi();
                // Holds NetworkState.isDownloadAllowed(), so queued downloads below start only on an
                // unmetered network.
                boolean meteredOnline = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service holds another playlist, serviceItem is AudioItem.empty(),
                    // so isCurrent compares each row against that empty item.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist ());
                    AudioItem serviceItem = playingThisPlaylist ? activity.audioService.getCurrentItem () : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // cancel(true) from onStop is honoured between rows, so a long playlist
                        // stops part way through and reports whatever changed so far.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(serviceItem);
                            // Only entries the cache service reports as downloaded are reconciled;
                            // other rows skip straight to the current-item check.
                            if (activity.audioCacheService.isDownloaded (key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem (key);
                                // A cached entry keeps its flag only while on Wi-Fi and while its
                                // file exists under the cache path; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!online || !isCachedFile (activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached (key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (!online || !isCachedFile (activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemState (key, CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemCached (key, true);
                                    }
                                    changed = true;
                                }

                                // Queued entries are enqueued again only when downloads are
                                // allowed, and only for items that are downloadable and not live
                                // streams.
                                CacheState state = cacheItem.state;
                                if (meteredOnline && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload (item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState (key, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other service
                            // state the row is left untouched and not counted as changed.
                            if (playingThisPlaylist && isCurrent) {
                                CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(key, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cache flags are reconciled; no queued downloads
                    // are restarted and no playback markers are set.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled() ) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isDownloaded (key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem (key);
                                if (cacheItem.cached) {
                                    if (!online || !isCachedFile (activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached (key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (!online || !isCachedFile (activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemState (key, CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemCached (key, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result decides in onPostExecute whether the adapter is notified.
            return changed;
        }
    }

    private static boolean firstLaunch = true;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onCreate for a fresh launch not opened from a notification; cleared by whichever of
     * refreshList and onServiceConnected first finds both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Last text given to setTrackTitle; it is saved in the instance state and compared with the
     * no-track placeholder before blanking the title.
     */
    private String statusText;
    private SeekBar seekBar; // UI control that can update player position
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader pendingTask;
    /**
     * Keeps the refresh menu item; onCreate sets it for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation was asked for before the menu item existed; onCreateOptionsMenu starts
     * it once the item is found.
     */
    private boolean progressPending;
    /**
     * True while the track-info dialog is open; saved across recreation and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The row whose info dialog 3 is fetching; onPrepareDialog reads it to start the lookup and
     * showTrackInfo or the cancel listener clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * -1 until onCreate reads the station id; used in the fallback share text.
     */
    int stationId = -1;
    /**
     * Compared with a live stream's uri in isNewStatus; volatile makes writes from any thread
     * visible to readers.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Row to play once playlist and service are both ready; -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * This and pendingItemIndex carry a ringtone request across the permission prompt or the
     * system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    TrackInfoTask trackInfoTask;
    /**
     * One Toast is reused by showToast, so a quick second message replaces the first one's text
     * instead of queuing another toast.
     */
    private Toast toast = null;

    private int tintColor = IMAGE_TINT_COLOR;
    private int swatchColor = SWATCH_COLOR;
    private int accentColor;
    private boolean shareOnActionBar;
    /**
     * serviceBound follows the connection callbacks; serviceBinding marks a bind in flight; onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches gate the ringtone, notification, alarm and share context-menu entries and the
     * matching handlers; all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Track-info dialog contents, filled by showTrackInfo, shown by onPrepareDialog and kept in
     * the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved from the view in onSaveInstanceState and restored
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Visibility the next blink tick applies to the time view.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so posted runnables, including those from the
     * track-info tasks' callbacks, run where views can be changed.
     */
    private final Handler mainHandler = new Handler ();
    /**
     * Screen rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Each tick flips the elapsed-time view between visible and invisible; ticks do nothing until
     * setTimeText has looked the view up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer (new Runnable() {
        @Override
        public void run () {
            if (currentTimeView != null) {
                currentTimeView.setVisibility (titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Shows the service's position and reposts itself every 1000 ms for as long as the service
     * reports playing; once playback stops the chain ends until updatePlaybackUi posts it again. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition ();
                if (position != -1) {
                    seekBar.setProgress (position);
                    setTimeText (TimeFormatter.format (position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText ("0:00");
                }
            } else  {
                int position = audioService.getPosition ();
                if (position != -1) {
                    setTimeText (TimeFormatter.format (position));
                } else {
                    setTimeText ("0:00");
                }
            }
            if (audioService.isPlaying()) {
                if (seekBar != null) {
                    seekBar.postDelayed (progressUpdater, 1000);
                } else {
                    currentTimeView.postDelayed (progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public final void onItemClick (int position) {
        if (position < 0) {
            return;
        }

        playTrack (position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int position) {
        // The group id encodes the action and the item id the row, which onContextItemSelected
        // decodes: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4 share; an invalid index or
        // missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex (position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle (item.title);
                menu.add (6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as the switch, matching the check
            // setRingtone makes again later.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add (1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add (4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192395_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            default:
                return super.onContextItemSelected(item);

            // Stores the row and opens the progress dialog; onPrepareDialog for that dialog starts
            // the actual lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog (DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Sound changes need the system write-settings permission first; without it the user
            // is sent to the settings screen and onActivityResult resumes the request with the
            // same type and row.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTENT_TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTENT_TYPE_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTENT_TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTENT_TYPE_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTENT_TYPE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTENT_TYPE_ALARM, position);
                    }
                }
                break;

            // Shares a text description of the row through ACTION_SEND; a missing playlist or row
            // shows an error toast and starts nothing.
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    int error = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String info = describeItem(audioItem);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        error = R.string.error_no_playlist;
                    }

                    if (error != 0) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Download then play: the cache service is given a PendingIntent that later sends
            // AudioService a PLAY for this row with playlist id, manager prefix, title and a
            // nested PendingIntent that reloads Radio192395_playlist.json. Live streams and
            // non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // With flags 0 an existing PendingIntent matching the same intent and
                        // request code is returned with its old extras, so a fresh request code
                        // for each PendingIntent makes sure this row's extras are the ones
                        // delivered.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192395_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio192395_PlaylistManager.createLoadIntent(this, "Radio192395_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null) {
                            // With a connection the cache service is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download without playing: the same checks as the previous group, but AUTOPLAY is
            // false and no play intent is built.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startLoader(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Queuing needs a connected cache service; without one nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.enqueueDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the row is the service's current item in this same
            // playlist; other rows do nothing.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                    startService (intent);
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                    startService (intent);
                }
                break;
            }

            // Resets saved progress: on the current row the player position and the cached
            // progress go to 0, on any other row only the cached progress; the list is redrawn
            // when anything changed.
            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's cached file directly or through a DELETE intent when the cache
            // service is not connected.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records type and row before prompting so onActivityResult can resume; showConfirmDialog
     * passes one listener to both buttons, which is why it switches on whichButton.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog (message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface unused, int whichButton) {
                    switch (whichButton) {
                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Opens the write-settings page for this app's own package; the result
                            // comes back to onActivityResult with REQUEST_WRITE_SETTINGS.
                            intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface unused) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Checks the storage permission; the content type 1, 2 or 3 doubles as the permission request
     * code so onRequestPermissionsResult knows which sound to set. With permission already held
     * the sound is set at once and the pending values cleared.
     */
    private void requestRingtonePermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog comes first and the system
            // prompt is requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog (message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface unused, int whichButton) {
                        switch (whichButton) {
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192395.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                // pendingRingtoneType and pendingItemIndex will be used in onRequestPermissionResult and
                                // then cleared.
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface unused) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            // pendingRingtoneType and pendingItemIndex will be used in onRequestPermissionResult and then cleared.
        } else {
            // Maps this activity's content types onto RingtoneManager types; any other value sets
            // nothing but still clears the pending request.
            switch (ringtoneType) {
                default:
                    break;

                case CONTENT_TYPE_RINGTONE:
                    setRingtone (position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTENT_TYPE_NOTIFICATION:
                    setRingtone (position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTENT_TYPE_ALARM:
                    setRingtone (position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTENT_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTENT_TYPE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case CONTENT_TYPE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone (pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    public void onClick (View control) {
        if (control == null) {
            return;
        }

        int id = control.getId ();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex () : 0;
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass ());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass ());
                startService (intent);
            }
        } else if (id == R.id.prev) {
            // If the service holds this playlist it moves to the previous track itself; otherwise
            // only the local index moves and the list redraws, without playing anything.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass ());
                startService(intent);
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
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local playlist steps with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass ());
                startService (intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle, saves it as a preference and shows a toast with the new setting.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString (R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle(R.string.Radio192395_activity_title);

        // radio_controls replaces the stub. With an inflated id of View.NO_ID, the inflated
        // root keeps the id it has in that layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            // If inflation gives no view the stub is hidden instead.
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and wired to onClick; the same lookups are repeated in
        // updatePlayButtons for views that were missing here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener (this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener (this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById (R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener (this);
        }

        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when the adapter's contents change.
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

        if (stationId == -1) {
            stationId = AppUtils.getStationId(this);
        }

        boolean originalShowingTrackInfo = false;
        // A pending info lookup also counts as showing track info, which below forces a fresh
        // playlist load with maximum age 0.
        if (savedInstanceState != null) {
            originalShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = originalShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            originalShowingTrackInfo = originalShowingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An explicit track to play from the launching intent; -1 when absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track happens only on a fresh start not opened from a
        // notification; a recreation with a bundle, such as a rotation, does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file
        // and arrives by broadcast, while a fixed one is built here from the resource arrays and
        // shown at once.
        if (!Radio192395_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192395_track_types, R.array.Radio192395_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved file is accepted up to 86400000 ms old, which is 24 hours (24 x 60 x
                // 60 x 1000); with an info dialog showing or pending the limit is 0.
                loadPlaylistWithMaxAge (showingTrackInfo || originalShowingTrackInfo ? 0 : 86400000);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192395/radio_playlist_38";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio192395_track_files,
                                        R.array.Radio192395_track_titles,
                                        R.array.Radio192395_track_descriptions,
                                        R.array.Radio192395_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = RepeatMode.OFF;
                // The id is the class name, the same id expandPlaylist gives its builder, so both
                // sources yield one playlist identity.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy its broadcast will bring the playlist; a fresh start
            // recomputes the flags, a recreation keeps them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192395_track_types, R.array.Radio192395_track_files);
                refreshNeeded = playlistExpandable;
            } // Else pick up expandable and refresh flag values from the bundle.

            if (Radio192395_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById (R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnActionBar) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed left progressPending set; the animation
            // starts now that the item is found.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog (id);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate (R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                             .setTitle (R.string.track_info_dialog_title)
                             .setView (trackInfoView)
                             .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface unused, int whichButton) {
                                         showingTrackInfo = false;
                                     }
                                 })
                             .setOnCancelListener (new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface unused) {
                                         showingTrackInfo = false;
                                     }
                                 })
                             .create ();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage (getString(R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                // Cancelling the wait stops the running task and removes the dialog, so the next
                // request builds a new one; without a running task the dialog is only dismissed.
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface unused) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel (true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel (true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 takes the tint from the toolbar theme's primary colour; any other value becomes the tint
     * directly. The parameter shadows the field, and the field ends up as the theme's secondary
     * colour derived from the tint, or the tint itself when there is no toolbar theme.
     */
    private void applyToolbarColors (int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryColor (ThemeUtils.getThemedContext (this, toolbarTheme));
                tintColor = swatchColor;
            }
        } else {
            tintColor = swatchColor;
        }

        this.swatchColor = tintColor;

        int toolbarTheme = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.swatchColor = ThemeUtils.getSecondaryColor (ThemeUtils.getThemedContext (this, toolbarTheme), tintColor);
        }

        // The tint is applied to play, pause and stop icons and to the title and time text; views
        // missing from the layout are skipped.
        ImageView playView = (ImageView) findViewById (R.id.play);
        if (playView != null) {
            playView.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById (R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById (R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor (tintColor);
        }

        TextView currentTimeView = (TextView) findViewById (R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor (tintColor);
        }

        ImageView stopView = (ImageView) findViewById (R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int swatchColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;

            LinearLayout musicControls = (LinearLayout) findViewById (R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor (this.accentColor);
            }
        }

        applyToolbarColors (swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = true;
        switch (item.getItemId ()) {
            default:
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                String nowPlaying = "";
                // With a track in the service, the share text is the now-playing text unless empty
                // or the placeholder, plus the uri for remote items; otherwise the playlist's
                // current row is described, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null) {
                        if (text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, text);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                   nowPlaying = describeItem(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            }

            case R.id.refresh:
                // Scroll position is saved first because the refreshed list is scrolled back by
                // restoreScrollPosition in refreshList.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle items change the mode without a toast and still report unhandled, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass ());
                    startService(intent);
                }
                break;
        }
        // Handled items return true, the rest go to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog (id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById (R.id.title_text);
                if (title != null) {
                    // A null or empty title shows the no-title string instead.
                    title.setText (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById (R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, divider line and text together when its
                // value is null or empty, so empty sections leave no gap; the same pattern repeats
                // for album, year, stream status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility (View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility (View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText (trackInfoArtist);
                        artist.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility (View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility (View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility (View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById (R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility (View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility (View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText (trackInfoAlbum);
                        album.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility (View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility (View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility (View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById (R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility (View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility (View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText (trackInfoYear);
                        year.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility (View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility (View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility (View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility (View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility (View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText (trackInfoShoutcast);
                        shoutcast.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility (View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility (View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility (View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById (R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility (View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility (View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText (trackInfoDescription);
                        description.setVisibility (View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll happens after the new description text has been
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            scroll.post (new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility (View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility (View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility (View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // A live stream is queried remotely unless its uri equals lastBadHtml, in which
                // case the dialog opens straight away without stream metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewStatus (audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        TrackResolveCallback listener = new TrackResolveCallback(this, audioItem);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute (audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    Radio192395TrackInfoLoadCallback listener = new Radio192395TrackInfoLoadCallback(this, audioItem);
                    // Assets are opened relative to the playlist folder, or the default folder
                    // without a playlist; a file that cannot be opened shows the dialog with empty
                    // info instead of leaving the progress dialog up.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask (listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : "Radio192395/radio_playlist_38";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetName = assetFolder + "/" + assetName;
                            }
                            assetTask.execute (getAssets().openFd (assetName));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item has its info read from its uri by a stream task.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute (audioItem.uri);
                    }
                }
            } else if (mainHandler != null) {
                // With nothing to look up the progress dialog is removed, posted so it runs after
                // onPrepareDialog returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog (DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onPause () {
        super.onPause ();

        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onRestart () {
        super.onRestart ();

        if (playlistExpandable) {
            AdManager.refresh ();

            PlaylistStatus status = Radio192395_PlaylistManager.readStatus (this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist ();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000);
            }
        }
    }

    @Override
    public void onResume () {
        super.onResume ();
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, THEME_NAME);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance ();
    }

    @Override
    public void onSaveInstanceState (Bundle out) {
        super.onSaveInstanceState (out);

        if (pendingTrackItem != null) {
            out.putParcelable ("GettingTrackInfo", pendingTrackItem);
        }
        out.putString ("LastBad7Html", lastBadHtml);

        out.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean ("StartProgressWhenActionReady", progressPending);
        out.putBoolean ("NeedRefreshAction", refreshNeeded);
        out.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        out.putString ("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle in) {
        super.onRestoreInstanceState (in);
    }

    @Override
    protected void setContentView() {
        setContentView (R.layout.audio_main);
    }

    @Override
    public void onStart () {
        super.onStart ();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent startIntent = new Intent ("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra ("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            intentFilter.addAction ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver (audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver (setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver (playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the playback UI if the service is already available; before binding completes
        // this returns at once.
        updatePlaybackUi();
    }

    @Override
    public void onStop () {
        super.onStop ();

        if (playlistExpandable && !Radio192395_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll, then runs any pending autoplay with the same rule as onServiceConnected: play
     * if the service is stopped or paused on another playlist.
     */
    private void refreshList () {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter (new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192395));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist (playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack (autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Carries the service's position over to a newly loaded copy p of the same playlist before
     * handing p to the service; a service holding a different playlist is left untouched.
     */
    private void syncServicePlaylist (Playlist p) {
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare ();
                if (!servicePlaylist.matches ((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist (p)) {
                        // The service is playing a different playlist to this one so don't touch it.
                        return;
                    }
                    // The service's index is trusted only when its playlist's item there is the
                    // service's current item; otherwise the item is found in p by identity, then
                    // by uri. Example: service index 4 now holds another item and the playing
                    // track sits at row 6 of p, so indexOf gives 6.
                    int currentTrack = servicePlaylist.getCurrentIndex ();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem (currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Try to get current item from service. Try using unique title first, then uri.
                            currentTrack = p.indexOf (serviceItem);
                            if (currentTrack == -1) {
                                currentTrack = p.indexOfUri (serviceItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or outside p leaves p's own current index; the player state
                    // is copied either way.
                    if (p.isValidIndex(currentTrack)) {
                        p.setCurrentIndex(currentTrack);
                    }
                }
                p.playerState = audioService.getState();
            }

            // Reached when the service has no playlist or holds the same one; p becomes the
            // service's playlist as player type 3.
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, seeding its
     * shared slot with folder, modes and id, and to save Radio192395_playlist.json afterwards;
     * completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192395_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192395/radio_playlist_38";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio192395_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra ("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192395_track_files);
        intent.putExtra ("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192395_track_titles);
        intent.putExtra ("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192395_track_descriptions);
        intent.putExtra ("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192395_track_types);
        intent.putExtra ("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192395_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService (intent);

        startRefreshAnimation ();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.action.SAVE", null, this, Radio192395_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192395_playlist.json");
        // The shared playlist must be set before the intent is sent, since the SAVE intent names
        // only the file.
        Radio192395_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without a menu item yet, progressPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView (refreshMenuItem);
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The time view is made visible after the timer stops, because a blink may have left it
     * hidden.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Shows position and button state only while the service holds this playlist; the title is
     * taken from the service only when titleView is null, which playTrack arranges by clearing it.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (titleView == null) {
                setTrackTitle (audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText (TimeFormatter.format (position));
            } else {
                setTimeText ("0:00");
            }

            // While playing, progressUpdater is started after 1000 ms; it keeps reposting itself
            // until playback stops.
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed (progressUpdater, 1000);
                }
            }
        } else {
            setTimeText ("0:00");
        }
        updatePlayButtons (audioService.isPlaying());
    }

    /**
     * Moves the local index, then starts playback only when the adapter has an item there and the
     * service is connected; the title is refreshed by updatePlaybackUi or after a fresh bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex (position);
        }

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem (position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // If not yet bound, the play intent itself is used to bind, and onServiceConnected
                // later refreshes the UI.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle (String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById (R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText (title);
        }
    }

    private void setTimeText (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText (text);
        }
    }

    /**
     * The button shows as playing only when the service is playing this playlist; play and pause
     * are alternated, never both visible.
     */
    private void updatePlayButtons (boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist ();

        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility (playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility (playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shuffle and repeat preferences live in this named file, separate from the activity's own
     * getPreferences file used for scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; without one the mode comes from the playlist, then the service,
     * and finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity class; a missing listIndex scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, for example with an empty list, and is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // The playlist's player state and current index are stored alongside the scroll
                // row; commit writes synchronously.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The manager loads Radio192395_playlist.json only if it is newer than milliSecs, answering
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long milliSecs) {
        Intent intent = new Intent ("com.mivorio.dev531981.app502656.Radio192395.PlaylistManager.action.LOAD", null, this, Radio192395_PlaylistManager.class);
        intent.putExtra ("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192395_playlist.json");
        intent.putExtra ("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecs);
        startService (intent);
    }

    /**
     * A missing telephony service counts as having a phone radio; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneRadio () {
        TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return systemService == null || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());
    }

    private static boolean isCachedFile (Radio192395 activity, String filename) {
        // True only with a connected cache service, a non-empty file name and an existing file at
        // the cache path.
        return activity.audioCacheService != null && filename != null && filename.length() > 0 && (new File(activity.audioCacheService.getCachePath(filename))).exists();
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant, so writing is treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist());
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Takes RingtoneManager types, not the CONTENT_TYPE values; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName (int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
        }
        return getString (resId);
    }

    /**
     * Checks in order mounted storage, a playlist, a valid row, a non-live item and, for
     * ringtones, a phone radio, showing a toast at the first failure; otherwise SetRingtoneService
     * is started with the item, folder and type.
     */
    private void setRingtone (int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted ()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Joins title with whichever of artist, album and year exist, then appends the uri for remote
     * items, and wraps the result in the listening-to string. Example: title Song, artist A, no
     * album, year 1999 gives Song (A, 1999). With no title only the uri is used, or an empty info
     * when that is empty too.
     */
    private String describeItem (AudioItem audioItem) {
        String info = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                info = title;
                if (audioItem.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The mode goes to the service and playlist when present and is saved under REPEAT_MODE; a
     * summary adds a toast.
     */
    private void setRepeatMode (RepeatMode repeatMode, String summary) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (summary != null && summary.length() > 0) {
            showToast(summary);
        }
    }

    /**
     * Both the activity's playlist and the service's are updated, as they may be separate copies;
     * the mode is saved under PLAYLIST_MODE, which getPlaylistMode reads back.
     */
    private void setPlaylistMode(ShuffleMode mode, String summary) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (summary != null && summary.length() > 0) {
            showToast(summary);
        }
    }

    private void showConfirmDialog (String text, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so callers tell the buttons apart by
        // whichButton; dismissing by back or outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean isNewStatus(String html) {
        // True when the text is non-null and differs from lastBadHtml; null always gives false.
        return html != null && !html.equals (lastBadHtml);
    }

    /**
     * Called by the lookup callbacks; the task state is cleared at once, while the dialog work is
     * posted to the main thread.
     */
    void showTrackInfo (final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog (DIALOG_GETTING_TRACK_INFO);
                    // StreamInfo.empty() is compared by identity, so only real stream results add
                    // the song title and listener lines. Example: a non-empty song title gives the
                    // item title, two line separators, then the song title.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String crLf = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + crLf + crLf + streamInfo.getSongTitle() : audioItem.title;
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crLf +
                                             getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + crLf +
                                             getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + crLf +
                                             getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + crLf +
                                             getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are always blanked here; only the title, stream
                    // status and description are filled.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (DIALOG_TRACK_INFO);

                    isNewStatus (audioItem.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    static void clearTrackInfoState (Radio192395 owner) {
        // Clearing both fields lets the next info request start from scratch.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the trackInfo
     * fields each time it is shown.
     */
    static void refreshTrackInfo (Radio192395 owner) {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void updateTrackInfoText (Radio192395 owner) {
        // Resets the saved scroll so the next onPrepareDialog scrolls the description to 0.
        owner.trackInfoScrollY = 0;
    }

    private View trackInfoView;
    /**
     * Dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These values are also the permission request codes, so they must stay distinct from codes
     * the superclass handles in onRequestPermissionsResult.
     */
    private static final int CONTENT_TYPE_RINGTONE = 1;
    private static final int CONTENT_TYPE_NOTIFICATION = 2;
    private static final int CONTENT_TYPE_ALARM = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String THEME_NAME = "material";
    private static final int IMAGE_TINT_COLOR = 0xDFFFFFFF;
    private static final int SWATCH_COLOR = 0xDFFFFFFF;
}
