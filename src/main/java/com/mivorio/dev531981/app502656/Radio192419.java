/*
 * Runs a radio station list screen: it shows a playlist of stations in a RecyclerView, sends play,
 * pause, stop and skip commands to a bound AudioService, and copies the service's state, position
 * and now-playing text back into the controls as local broadcasts arrive. The playlist is either
 * built directly from resource arrays or, when it can be expanded, obtained from a playlist
 * manager service that loads, expands and saves it and reports back by broadcast. Binding and
 * receiver registration happen in onStart and are undone in onStop, so service calls sit behind
 * null checks. The row context menu offers track info fetched by background tasks behind a
 * progress dialog, ringtone, notification and alarm setting after permission checks, sharing and
 * cache actions. Track-info and refresh state survive recreation through the saved instance
 * bundle.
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

public class Radio192419 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sInitialized = true;

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back; a key renamed on one
     * side without the other silently loses that piece of state after rotation.
     */
    private static final String SAVED_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SAVED_STATUS_TEXT_KEY = "StatusText";
    private static final String SAVED_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String SAVED_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String SAVED_START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Shared preferences file for the PLAYLIST_MODE and REPEAT_MODE strings written by
     * setShuffleMode and setRepeatMode, and read for shuffle order by getPlaybackOrder.
     */
    private static final String STATE_PREFS = "com.mivorio.dev531981.app502656.AudioActivity";
    /**
     * Keys in the activity's own getPreferences file, written together by saveListPosition; of
     * these, restoreListPosition reads back only LIST_INDEX, as the row to scroll to.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Each code serves three roles: context-menu group id, runtime permission request code and
     * pendingPermissionType value. requestMediaPermissionAndSet and onRequestPermissionsResult
     * turn 1, 2 and 3 into the matching RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the permission codes 1 to 3, so the two result callbacks never handle each other's
     * requests.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; they share
     * numbers with the menu group codes but live in a separate namespace.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int PROGRESS_DIALOG = 3;

    /**
     * Context-menu group of the track info entry; onContextItemSelected switches on the group id,
     * while the item id carries the row position.
     */
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * Stays -1 until onCreate looks it up; it is used only to name the app in share text when no
     * track title can be built.
     */
    int defaultStationId = -1;

    /**
     * Remember which sound type and row a ringtone request is for while the rationale dialog, the
     * settings screen or the permission prompt is open; -1 means nothing pending, and each exit
     * path of those flows sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * bindRequested is set as soon as bindService is called, before any connection arrives, so
     * onStart cannot bind twice and onStop still unbinds when onServiceConnected never ran.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the row context menu
     * and the matching branches of onContextItemSelected.
     */
    private boolean ringtoneSupported = false;
    private boolean notificationSoundSupported = false;
    private boolean alarmSoundSupported = false;
    private boolean shareSupported = false;
    /**
     * When true, onCreateOptionsMenu keeps the share action and pins it to the toolbar; otherwise
     * the share item is removed from the menu.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Flipped on every blink tick, so the time view alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; lookup callbacks go through it
     * before touching dialogs and dialog fields.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrackIndex = -1; // track to play on startup, taken from the launching intent
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; it is null until
     * the first connection, and every use checks for that.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarSwatchColor;
    private boolean cacheServiceBound;
    /**
     * A running cache sync is cancelled in onStop, and doInBackground checks isCancelled before
     * each playlist item.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the track info dialog, filled by onPrepareDialog, and read by
     * onSaveInstanceState for the description's scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts shown in the track info dialog; applyTrackInfo or the tag callback
     * fills them, and they are saved and restored so a dialog reopened after rotation shows the
     * same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null from the context-menu choice until a lookup
     * ends, and it is saved in the bundle so onCreate knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup; cancelling the progress dialog or destroying the activity cancels it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    // Last stream URL whose Shoutcast status page could not be read.
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than directly from resources;
     * it selects loadPlaylist over building in onCreate and enables saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * True only on a fresh create that did not come from a notification; the first of
     * refreshTrackList or onServiceConnected that has both a playlist and a service acts on it and
     * clears it, so auto-play happens at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action captured in onCreateOptionsMenu; it is null before the menu exists or when no
     * refresh action is needed, and then showRefreshOption defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that refresh progress should appear once the menu item exists; it is saved across
     * recreation and acted on in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle; the Stopped and now-playing branches compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * True while the track info dialog is meant to be open; its OK and cancel handlers clear it,
     * and onCreate reads it back to reload the playlist at once.
     */
    boolean showingTrackInfo;
    /**
     * Replaced by the service's own instance when the two are the same playlist, and by the
     * manager's playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    private AdLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Once bound, takes the service from the binder and reconciles playlists: an empty service
     * receives this playlist without playing, an identical one replaces this activity's copy so
     * both share one object, and a different one is left alone. Auto-play then runs once, from the
     * intent index or index 0.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons first; when the service holds another playlist,
            // this does nothing.
            updatePlaybackUi();

            // If this playlist is already paused in the service, the time starts blinking now
            // instead of waiting for a Paused broadcast, which was sent before the bind.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with nothing queued is given this playlist with auto-play off, so
                // binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist: adopt the service's instance, so the current index and player
                    // state are the ones being played, and point the adapter at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // && binds tighter than ||, so this is stopped, or paused on a different playlist.
                // Example: paused on this playlist gives false, and a paused station is not
                // replaced by auto-play.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An index passed in the launching intent wins over plain auto-start; both are
                // cleared whether or not playback started, so a later refreshTrackList cannot
                // repeat it.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its current file and merges this screen's cache file
     * into it; on disconnect, drops the pending loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio192419_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick alternates the time view between visible and invisible; it runs while paused and
     * is stopped, with the view forced visible, on every other state.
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

    /**
     * Polls the service position once a second while it plays, reposting itself on the seek bar if
     * present, else on the time view; a position of -1 shows 0:00. It stops rescheduling once the
     * service is not playing, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts; every one is ignored unless the service holds
     * this activity's playlist, so playback started from another screen never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String playStateString = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws on
                // any other name and on null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playStateString);
                switch (playbackState) {
                    // A new track is loading: show its title, show the pause button, stop blinking
                    // and reset the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seek bar reference, so it is looked up again here
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title or message left on screen is blanked when playback stops; the
                        // no_track text itself is kept. Example: statusText "Jazz FM" becomes "".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi starts the one-second progress poll again for the
                        // playing track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-item playback state, so the list is redrawn after each state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows 0:00.
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text that arrives while
                // stopped, with a title already shown, is blanked, matching the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * On a background thread, walks the playlist against the cache service: clears cached flags
     * whose file is gone, marks downloaded files found on disk as cached, enqueues queued items
     * when downloads are allowed, and moves playing marks to match the service. It returns whether
     * anything changed so onPostExecute can redraw. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192419 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A cached file only counts as present when isWifi is true; otherwise each cached
                // flag is cleared and each DOWNLOADED item drops to NONE.
                boolean networkCacheEnabled = NetworkState.isWifi();
                boolean networkOnLine = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedItem;
                    // On another playlist, isSelected compares each item with AudioItem.empty()
                    // instead of the service's current item.
                    if (isThisPlaylist) {
                        selectedItem = activity.audioService.getCurrentItem();
                    } else {
                        selectedItem = AudioItem.empty();
                    }

                    int numUrls = activity.playlist.size();

                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk within one item.
                    for (int i = 0; i < numUrls && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isSelected = item.isSameAs(selectedItem);
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean fileOk = networkCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (!fileOk) {
                                    activity.audioCacheService.setItemCached(url, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileOk = networkCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (fileOk) {
                                    activity.audioCacheService.setItemCached(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                            CacheItem.CacheState controlState = cacheItem.state;
                            // Queued items are handed to the download queue only when downloads
                            // are allowed and the item is downloadable and not a live stream.
                            if (networkOnLine && controlState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((controlState == CacheItem.CacheState.PLAYING ||
                                    controlState == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isSelected)) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }
                        // The selected item's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the item is left
                        // unchanged and no redraw is asked for.
                        if (isThisPlaylist && isSelected) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            needUpdate = true;
                        }
                    }
                } else {
                    // With no service, only cached flags are repaired; playback states are not
                    // touched.
                    int numUrls = activity.playlist.size();
                    for (int i = 0; i < numUrls && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean fileOk = networkCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (fileOk) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileOk = networkCacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (fileOk) {
                                    activity.audioCacheService.setItemCached(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            }
            return needUpdate;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // result is the Boolean from doInBackground; the list is redrawn only when something
            // changed and the task was not cancelled.
            Boolean showRecycler = (Boolean) result;
            if (!isCancelled()) {
                if (showRecycler && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The result is not shown.
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown.
            }
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED adopt the manager's loaded playlist with
     * repeat OFF and the saved shuffle order, align it with the service and redraw; NOT_LOADED
     * falls back to expanding; an ERROR with ERROR_EXPANDING only ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the old
                // copy: true when the service holds nothing or was on this list, and the service
                // is then given the new copy.
                boolean servicePlayerLive = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    servicePlayerLive = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist savedPlaylist = Radio192419_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    // The loaded playlist is written back with its new shuffle order; the EXPANDED
                    // branch does not save, because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylistFile();

                    if (servicePlayerLive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // After a load the time also resumes blinking if this playlist is paused; the
                    // EXPANDED branch does not refresh the playback UI.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayerLive = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    servicePlayerLive = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist savedPlaylist = Radio192419_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    if (servicePlayerLive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not the manager delivered a playlist, so the refresh progress
                // always ends.
                hideRefreshOption();
            } else if ("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must be a PlaylistStatus name; Enum.valueOf throws on any other
                    // value.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the given playlist in line with the one the audio service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service holds a list other than the current one but the same as newPlaylist,
        // its current index is carried over, used directly if it still names the service's current
        // item, otherwise found by item and then by URI. Example: index 4's item moved to 6 after
        // expansion, so indexOf gives 6. If the service holds a different list, the method returns
        // and leaves the service unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if (activeIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            activeIndex = newPlaylist.indexOf(serviceItem);
                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // The service's player state is copied whenever the service has a playlist, so
                // rows show the right state at once.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onStart() {
        // Rebinds once per start and stop cycle, registers the three local receivers, then
        // refreshes the controls; localBroadcastManager must already have been set by onCreate.
        super.onStart();

        // Read again on each start, so a preference changed on another screen applies when the
        // user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null,
                    this, AudioService.class);
            // The value 3 sent here is the same one this class assigns to audioService.playerType
            // before each command.
            startIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so registration happens once per start.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }
        // On the first start audioService is still null and this does nothing; on later starts it
        // refreshes from the instance kept since the last connection.
        updatePlaybackUi();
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array, so the navigation parent can
        // change without code edits.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192419_activity_title);
    }

    /**
     * Order matters: the broadcast manager is fetched before onStart registers receivers, the
     * controls stub is inflated before buttons are looked up, and saved state is restored before
     * the playlist step, because pending track info changes the maxAge given to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Radio192419.this);

        setToolbarTitle(R.string.Radio192419_activity_title);

        // The controls are inflated from radio_controls; with NO_ID the inflated root keeps
        // whatever id that layout gives it, and an inflation that returns null hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // Several methods call recyclerView.getAdapter without a null check, so audio_main must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultStationId == -1) {
            defaultStationId = AppUtils.getStationId(Radio192419.this);
        }

        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(SAVED_BAD7_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO_KEY);
            // A saved pending item means a lookup was under way at recreation, which is treated
            // like an open dialog and forces an immediate reload.
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT_KEY);
            if (statusText != null) {
                // The last status text is written straight back to the title view, so the title
                // survives rotation before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }
        boolean auto = false;
        Intent data = getIntent();
        if (data != null) {
            autoPlayTrackIndex = data.getIntExtra("AutoPlayTrack", -1);
            // fromNotification suppresses auto-start, so reopening the screen from the playback
            // notification never restarts playback.
            auto = data.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !auto;
        // While the manager is already loading or expanding, its broadcasts bring the playlist;
        // starting a second load here is skipped.
        if (!Radio192419_PlaylistManager.isLoading(Radio192419.this)) {
            playlistExpandable = Playlist.isExpandable(Radio192419.this, R.array.Radio192419_track_types, R.array.Radio192419_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh entry in the options menu for expandable
                // playlists.
                needRefreshAction = true;
                // Reload at once while track info is shown or requested, otherwise accept a playlist up to a day old.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays; its id is the class name, the same id expandPlaylist gives its skeleton.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192419/radio_playlist_59";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio192419_track_files,
                        R.array.Radio192419_track_titles, R.array.Radio192419_track_descriptions,
                        R.array.Radio192419_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // Only a fresh create recomputes expandability here; a recreated activity keeps the
            // values restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Radio192419.this, R.array.Radio192419_track_types, R.array.Radio192419_track_files);
            }
            if (Radio192419_PlaylistManager.isExpanding(Radio192419.this)) {
                showRefreshOption();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // 0xffffffff tells applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    /**
     * Tints the play, pause and stop buttons and both texts with primaryColor. An argument of
     * 0xffffffff means the color is taken from the toolbar theme, and primaryColor keeps its
     * previous value if no theme is set; secondaryColor is derived from the theme, or equals
     * primaryColor without one.
     */
    private void applyThemeColors(int color) {
        if (color == 0xffffffff) {
            int toolbarThemeId = ThemeUtils.getThemeResId(Radio192419.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio192419.this, toolbarThemeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(Radio192419.this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio192419.this, toolbarThemeId), this.primaryColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        // The swatch colors the controls background unless it is the 0xffffffff value; the body
        // text color always goes to applyThemeColors, where 0xffffffff again means the theme
        // color.
        if (primaryColor != 0xffffffff) {
            toolbarSwatchColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event": "Radio" lowercased plus "_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist index is set first so the service starts at it; the play intent goes out only
     * if the adapter has an item there and the service is known. trackTitleView is cleared so
     * updatePlaybackUi looks it up again and writes the new title. When not bound, it rebinds and
     * the connection callback refreshes instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at the index, not a live
     * stream, and for ringtones a phone-capable device; any failure shows a toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setMediaAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {

            Playlist pl = playlist;
            AudioItem item = pl != null && pl.isValidIndex(trackIndex) ? pl.getItem(trackIndex) : null;

            if (pl == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                String msg = getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            // isCellularDevice is true when no TelephonyManager is available, so only devices
            // reporting PHONE_TYPE_NONE are refused a ringtone.
            if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent setRingtone = new Intent(this, SetRingtoneService.class);

            setRingtone.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
            setRingtone.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", pl.folder);
            setRingtone.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setRingtone);
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException, so callers must map codes 1 to 3 before calling.
     */
    private String getMediaTypeName(int ringtoneType) {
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

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Takes a code from 1 to 3, not a RingtoneManager type. Without storage permission, it shows a
     * rationale or asks directly, reusing the code as request code for onRequestPermissionsResult;
     * with permission, it sets the sound at once. Example: code 2, already granted, calls
     * setMediaAsRingtone with TYPE_NOTIFICATION and clears the pending fields.
     */
    private void requestMediaPermissionAndSet(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192419.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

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
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // The switch has no default; any other code sets nothing, but the pending fields are
            // still cleared.
            switch (ringtoneType) {
                case RINGTONE_PERMISSION:
                    setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION:
                    setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION:
                    setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Changing system sounds on API 23 and later needs the write-settings grant, which only the
     * system settings screen gives; OK opens that screen for the package and onActivityResult
     * continues, while cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; canWriteSettings checks the grant again,
        // and on success the flow moves on to the storage permission step.
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestMediaPermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to super.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids the action, so onContextItemSelected can
        // recover both; track info is added only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneSupported && isCellularDevice()) {
                menu.add(RINGTONE_PERMISSION, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundSupported) {
                menu.add(NOTIFICATION_PERMISSION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundSupported) {
                menu.add(ALARM_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareSupported) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success;
        // The item id is the row position; -1 goes to super. Each handled group returns true even
        // when its guard skips the work.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            // The lookup is started by onPrepareDialog for the progress dialog,
                            // which reads pendingTrackItem.
                            pendingTrackItem = selected;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    success = true;
                    break;
                case RINGTONE_PERMISSION:
                    if (ringtoneSupported) {
                        // Without the write-settings grant, the settings screen is visited first,
                        // and onActivityResult then resumes with the storage permission.
                        if (canWriteSettings()) {
                            requestMediaPermissionAndSet(RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION, position);
                        }
                    }
                    success = true;
                    break;
                case NOTIFICATION_PERMISSION:
                    if (notificationSoundSupported) {
                        if (canWriteSettings()) {
                            requestMediaPermissionAndSet(NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION, position);
                        }
                    }
                    success = true;
                    break;
                case ALARM_PERMISSION:
                    if (alarmSoundSupported) {
                        if (canWriteSettings()) {
                            requestMediaPermissionAndSet(ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION, position);
                        }
                    }
                    success = true;
                    break;
                case 4:
                    if (shareSupported) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                // Share text is the item's title, details and, for remote items,
                                // its URI, wrapped in the listening_to string.
                                String title = buildNowPlayingText(currentItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, defaultStationId));
                                }

                                // create the send intent
                                Intent intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                                startActivity(intent);
                            } else {
                                Toast.makeText(Radio192419.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio192419.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    success = true;
                    break;
                case 11: {
                    // Play the item once it has been downloaded into the cache.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            int nextRequest = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = currentItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null,
                                    Radio192419.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio192419_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio192419_PlaylistManager.createLoadIntent(this, "Radio192419_playlist.json");
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    nextRequest, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(currentItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent createIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    createIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", currentItem.uri);
                                    createIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    createIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(createIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio192419.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                success = true;
                break;
                case 12: {
                    // Queues a download without playback; AUTOPLAY false when the service is
                    // reached by intent.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(currentItem.uri);
                            } else {
                                Intent createIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                createIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", currentItem.uri);
                                createIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                startService(createIntent);
                            }
                        }
                    }
                }
                success = true;
                break;
                case 13: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                }
                success = true;
                break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    success = true;
                    break;
                case 16:
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent createIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(createIntent);
                    }
                    success = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent createIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(createIntent);
                    }
                    success = true;
                    break;

                case 18: {
                    if (audioService != null && playlist != null) {
                        // For the active row, the service's position is also reset; any row's
                        // saved cache progress goes back to 0 and the list is redrawn.
                        boolean isActiveItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean needRefresh = false;
                        if (isActiveItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                success = true;
                break;
                case 19:
                    if (playlist != null) {
                        AudioItem active = playlist.getItem(position);
                        if (active != null) {
                            // Without a bound cache service, deletion is asked for with a DELETE
                            // intent; otherwise it is called directly.
                            if (audioCacheService == null) {
                                Intent createIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                createIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", active.uri);
                                startService(createIntent);
                            } else {
                                audioCacheService.deleteCache(active.uri);
                            }
                        }
                    }
                    success = true;
                    break;

                default:
                    success = super.onContextItemSelected(item);
                    break;
            }
        } else {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    /**
     * Builds the title, then the non-empty artist, album and year in parentheses, then the URI for
     * remote items, and wraps the result in listening_to. Example: title "Song", artist "A", empty
     * album, year "1999", remote with URI u gives "Song (A, 1999) u". An untitled item uses its
     * URI alone; a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String title = "";
        if (currentItem != null) {
            String itemTitle = currentItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    itemTitle += " (";
                    if (showArtist) {
                        itemTitle += artist;
                        if (showAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (showYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (showAlbum) {
                            itemTitle += album;
                            if (showYear) {
                                itemTitle += ", " + year;
                            }
                        } else {
                            if (showYear) {
                                itemTitle += year;
                            }
                        }
                    }
                    itemTitle += ")";
                }
                if (currentItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += currentItem.uri;
                }
                title += itemTitle;
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    title += currentItem.uri;
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Lookup state is cleared at once; all dialog and field work is posted to handler, so it
        // runs on the main thread whichever thread calls this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    shouldQueryShoutcast(item.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helpers (Radio192419TrackInfoLoadedCallback, Radio192419ShowTrackInfoRunnable). This one ends a lookup,
     * as showTrackInfo does: no task is left to cancel and no item waits for its info.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills the dialog's views from the
     * trackInfo fields each time it is shown.
     */
    void updateTrackInfoFields() {
    }

    /**
     * A new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        // With info: the title is the item title, two line breaks and the song title when one
        // exists, and the Shoutcast block has five lines: status, current and unique listeners,
        // peak, max and bitrate. Example: "Jazz" and "Tune" give "Jazz", a blank line, "Tune".
        // Artist, album and year are always emptied, so those sections are hidden.
        String shoutcastText;
        // Reference comparison: the shared StreamInfo.empty() instance counts as no
        // information, the same as null after a failed query.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // A stream's Shoutcast status page is only queried if it did not fail last time.
    private boolean shouldQueryShoutcast(String url) {
        // A null URL is never queried; lastBadHtml is saved in the bundle, so a station that
        // failed stays skipped after rotation.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String path) {
        // False without a cache service or for a null or empty name; otherwise the name is
        // resolved through the cache service's path before the file check.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later state save
                                // does not mark the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog interrupts the running lookup and forgets
                        // the item, so its result can no longer open the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description branch restores scrolling; the offset is applied
                        // after layout, once the text height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Chooses the lookup: a live stream is queried unless it failed last time, an asset is
            // read through AssetInfoTask, anything else through StreamInfoTask on its URI. Each
            // path records the task in trackInfoTask so cancelling the dialog can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldQueryShoutcast(item.uri)) {
                        pendingTrackItem = item;
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(new Radio192419TrackResolveListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The stream failed before, so the dialog opens straight away; applyTrackInfo
                    // treats StreamInfo.empty() as no information.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                // Tag results are posted through handler; a null title or an empty one falls back
                // to the item's own title.
                TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file that cannot be read delivers null: no tags.
                        if (info != null) {
                            onTrackInfo(info.title, info.album, info.artist, info.year);
                        } else {
                            onTrackInfo(null, null, null, null);
                        }
                    }

                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio192419/radio_playlist_59";
                        // Example: folder "Radio192419/radio_playlist_59" and URI "a.mp3" give
                        // "Radio192419/radio_playlist_59/a.mp3"; a null or empty folder uses the
                        // URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still gets a dialog, with only the item
                        // title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    applyTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, which happens when the dialog is restored after its lookup
            // ended, the progress dialog is just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action stays only when enabled; the refresh item is kept and captured when
        // needRefreshAction is set, and any progress deferred by showRefreshOption starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshOption();
            }
        } else {
            refreshMenuItem = null;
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
        // Refresh saves the list position before expanding, so the list returns to the same row
        // afterwards. The shuffle items leave consumed false, so super also receives them.
        boolean consumed = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.goto_current_track) {
            // Always answers no_current_track, whatever the playback state.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent createIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(createIntent);
            }
            consumed = true;
        } else if (id == R.id.share) {
            String title = "";
            // Prefers the service's now-playing text, adding the URI for remote items; then the
            // current playlist item; and if both give nothing, the app name.
            if (audioService != null && audioService.hasTrack()) {
                title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, title);
                } else {
                    title = "";
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, AppUtils.getAppName(this, defaultStationId));
            }

            // create the send intent
            Intent shareIntent =
                    new Intent(Intent.ACTION_SEND);

            // set the type
            shareIntent.setType("text/plain");

            // add the message
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    title);

            startActivity(shareIntent);
            consumed = true;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change after onPause, so the flag stays true until the
        // next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        // A saved PLAYLIST_MODE wins; without one, the order comes from the playlist, then the
        // service, then SEQUENTIAL. A stored name not in ShuffleMode makes valueOf throw.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applied to this playlist and to the service's playlist, which may be the same object,
        // then saved with a synchronous commit.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // REPEAT_MODE is written here; the playlist-building paths in this class set
        // RepeatMode.OFF rather than reading it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid taps replace the text instead of queuing several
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

    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // With nothing saved, the index is 0 and the list starts at the top.
            int index = pref.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row; -1, when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the playlist, then scrolls to the
     * saved row. Auto-play follows the same rule as onServiceConnected, and the one-shot flags are
     * cleared only when both playlist and service exist, so whichever of the two runs second with
     * both present starts playback.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio192419));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on another playlist, so a
                // paused station on this list is not replaced.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist: a status of EXPANDED expands again, and SAVED
        // reloads the saved file if it is at most a day old, 86400000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio192419_PlaylistManager.readStatus(Radio192419.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is saved and onCreate falls back to 0.
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(SAVED_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(SAVED_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreListPosition finds the row after recreation or return.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is busy, so a save here cannot overlap a load or
        // expansion.
        if (playlistExpandable && !Radio192419_PlaylistManager.isBusy(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested alone also leads to unbinding, because bindService registers the
        // connection before it is connected.
        if (serviceBound || bindRequested) {
            unbindService(playbackServiceConnection);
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
        // View references are dropped and looked up again on next use; hideRefreshOption also
        // clears any deferred progress.
        trackTitleView = null;
        seekBar = null;
        hideRefreshOption();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout once the delayed ad load happens.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Shows the refresh progress now, or once the menu item exists.
    private void showRefreshOption() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshOption() {
        // The deferred flag is cleared even when no menu item exists yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and its item forgotten, so a late result does not try to
        // show a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    private void savePlaylistFile() {
        // The playlist goes into the manager's static slot before the SAVE intent starts; the
        // intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.action.SAVE", null,
                Radio192419.this, Radio192419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192419_playlist.json");
        Radio192419_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver; a maxAge of 0 accepts no saved file at all.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.action.LOAD", null,
                Radio192419.this, Radio192419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192419_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // The playlist manager expands the playlist and then saves it.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192419.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio192419_PlaylistManager.class);

        // An empty playlist with this screen's folder, shuffle order, repeat OFF and id is placed
        // in the manager's slot, and the resource array ids tell the manager what to expand into
        // it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192419/radio_playlist_59";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio192419_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192419_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192419_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192419_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192419_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192419_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh progress starts now, or once the menu exists; the EXPANDED or ERROR broadcast
        // ends it.
        showRefreshOption();
    }

    @Override
    public void onClick(View v) {
        int id;

        if (v == null) {
            return;
        }

        id = v.getId();
        // Play uses the playlist's current index, or 0 without a playlist, and reasserts this
        // playlist and player type on the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent createIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                createIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                createIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(createIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent createIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(createIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent createIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(createIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist; otherwise only
            // the local cursor moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent createIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(createIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio192419.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent createIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(createIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio192419.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode newRepeatState = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (newRepeatState) {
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

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; otherwise
        // play shows, so another screen's playback never shows pause here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved for
        // recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist; the title is written only when the
        // view reference was cleared, so a title set by a broadcast is not overwritten.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings grant does not exist, so the answer is always true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this playlist, in any playback state, paused and stopped
        // included.
        boolean isThisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isThisPlaylist;
    }
}
