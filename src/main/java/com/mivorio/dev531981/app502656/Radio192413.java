/*
 * Runs a radio station screen: a RecyclerView of tracks with play, pause and stop controls, driven
 * by a bound AudioService and by Radio192413_PlaylistManager, which loads, expands and saves the
 * playlist in the background. The playlist is either built directly from resource arrays in
 * onCreate or arrives later through PlaylistManagerReceiver, which hands it to the service via
 * applyPlaylist and redraws the list. onStart binds the service and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them; in between, service broadcasts
 * keep the title, time text, play/pause buttons and paused-time blinking in step. The track
 * context menu leads to ringtone setting through a chain of permission requests, to sharing, to
 * cache downloads, and to a track info dialog filled by background lookup tasks whose state
 * survives recreation through the saved instance bundle.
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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * AudioListAdapter; refreshPlaylistView passes this activity to the adapter for those roles.
 * Dialog work coming out of the track info lookups is posted through handler.
 */
public class Radio192413 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean initialised = true;
    /**
     * Static, so one helper serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    /**
     * Names the SharedPreferences file used for the shuffle and repeat settings through
     * getAppPreferences. The scroll position keys below go elsewhere: saveScrollPosition and
     * restoreScrollPosition use getPreferences, the activity's own file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531981.app502656.AudioActivity";
    /**
     * Keys written by saveScrollPosition; the list index is the only one read back here, by
     * restoreScrollPosition, with 0 as its default.
     */
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * Mode keys hold enum names: setRepeatMode and setShuffleMode write mode.name(), and
     * getShuffleMode parses its key with valueOf, so renaming a ShuffleMode constant would make an
     * already stored value throw.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key added to one
     * side needs the matching line on the other.
     */
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Context-menu group ids. onCreateItemContextMenu adds groups with the track index as the item
     * id, and onContextItemSelected switches on the group. The first three also serve as
     * permission request codes, so onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int TRACK_MENU_GROUP_RINGTONE = 1;
    private static final int TRACK_MENU_GROUP_NOTIFICATION = 2;
    private static final int TRACK_MENU_GROUP_ALARM = 3;
    private static final int TRACK_MENU_GROUP_SHARE = 4;
    private static final int TRACK_MENU_GROUP_TRACK_INFO = 6;
    private static final int TRACK_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int TRACK_MENU_GROUP_DOWNLOAD = 12;
    private static final int TRACK_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int TRACK_MENU_GROUP_PLAY = 14;
    private static final int TRACK_MENU_GROUP_SET_URI = 15;
    private static final int TRACK_MENU_GROUP_PAUSE = 16;
    private static final int TRACK_MENU_GROUP_STOP = 17;
    private static final int TRACK_MENU_GROUP_RESET_POSITION = 18;
    private static final int TRACK_MENU_GROUP_DELETE = 19;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the menu group codes 1 to 3 that are used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Written to audioService.playerType, and put in play intents as the PLAYER_TYPE extra,
     * whenever this screen hands the service a playlist.
     */
    private static final int PLAYER_TYPE_STREAM = 3;
    /**
     * Stays -1 until onCreate asks AppUtils.getStationId; the share paths use it to name the app
     * when no track text is available.
     */
    int appId = -1;
    /**
     * Remember which sound action and which track started a permission request, across the
     * rationale dialog, the system settings screen and the permission callback. -1 in either means
     * nothing is pending; the outcome paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Default only until onStart reads the stored choice from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so rapid messages from showToast update the visible
     * toast instead of queueing new ones.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    /**
     * Set by onToolbarSwatchReady whenever the swatch is not -1, and painted on the music controls
     * bar.
     */
    private int toolbarSwatchColor;
    private int highlightColor = -536870913;
    /**
     * True while the track info dialog is meant to be open. It is set just before showDialog,
     * cleared by the dialog's OK button and by cancelling it, and saved in the bundle;
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is true, so a bind in progress isn't repeated,
     * and onStop unbinds when either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both adding its entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected; all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Visibility the next blink tick applies; flipped after every tick.
     */
    private boolean blinkOn = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Playlist this screen shows. It can be a different object, or a different list, from the
     * service's; isPlaylistActive decides whether the service is playing this one, and most
     * controls and broadcasts depend on that.
     */
    private Playlist currentPlaylist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view isn't found, saved in the
     * bundle and compared with the no_track message by the stop handling.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Views below are looked up lazily with findViewById where used; onStop and playTrack null
     * some of them so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Created while the activity is constructed, so its posts run on that thread's looper; used to
     * move dialog changes out of lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Contents of the track info dialog: filled by updateTrackInfo, read by onPrepareDialog, and
     * saved and restored through the bundle. trackInfoScrollY is the scroll offset of the dialog's
     * scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; non-null means a lookup is pending. It is saved in the
     * bundle only while set, and onCreate treats a restored value as a reason to load the playlist
     * with an age limit of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; the progress dialog's cancel and onDestroy cancel it, and showTrackInfo
     * drops the reference when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Refresh action item, held only when the menu was built with needRefreshAction set;
     * startRefreshAnimation and stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts it once the item is found. Saved under STATE_START_PROGRESS.
     */
    private boolean refreshPending;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; when true the list goes
     * through the playlist manager (load, expand, save), otherwise onCreate builds it directly.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch not started from a notification. Whichever of the connection
     * callback and refreshPlaylistView first finds both the playlist and the service clears it,
     * playing track 0 if the service is idle.
     */
    private boolean startPlayback;
    // ** Audio player service **
    private AudioService audioService;
    private AdLoader cacheLoader;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Registered with the local broadcast manager in onStart, unregistered and nulled in onStop;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * When audioCacheService is null the download and delete menu actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Used once, by
     * the connection callback or by refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * URI compared by isNotLastBad to skip a live stream lookup; saved across recreation. Being
     * volatile, a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for it
            // holding none.
            ServiceBinder binder = (ServiceBinder) service;
            Radio192413.this.audioService = (AudioService) binder.serviceRef.get();
            Radio192413.this.serviceBound = true;
            // The UI is refreshed before the playlist sync below, from whatever list the service
            // already holds.
            Radio192413.this.updateNowPlayingUi();
            // A paused session of this playlist restarts the blinking time display that marks
            // pause.
            if (Radio192413.this.audioService != null && Radio192413.this.isPlaylistActive() &&
                    Radio192413.this.audioService.getState() ==
                    AudioService.PlaybackState.Paused)
                Radio192413.this.startBlink();
            // Syncs the service with this screen's list; with no list here yet the block is
            // skipped and refreshPlaylistView uses the autoplay flags later. A service holding no
            // list, or an empty one, gets ours without autoplay. A service holding the same
            // playlist keeps its own object, which this screen and the adapter adopt so index and
            // state come from the service. A service playing another playlist is left alone.
            if (Radio192413.this.currentPlaylist != null && Radio192413.this.audioService != null) {
                Playlist playlist = Radio192413.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Radio192413.this.audioService.setPlaylist(Radio192413.this.currentPlaylist);
                    Radio192413.this.audioService.playerType = PLAYER_TYPE_STREAM;
                    Radio192413.this.audioService.setAutoPlay(false);
                } else if (Radio192413.this.currentPlaylist.isSamePlaylist(playlist)) {
                    Radio192413.this.currentPlaylist = playlist;
                    Radio192413.this.audioService.playerType = PLAYER_TYPE_STREAM;
                    Radio192413.this.audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) Radio192413.this.recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }
                // Idle means stopped, or paused on a different playlist; only then may a track
                // start, so a running or paused session of this playlist isn't restarted.
                boolean idle = Radio192413.this.audioService.isStopped() || (Radio192413.this.audioService.isPaused()
                        && !Radio192413.this.currentPlaylist.isSamePlaylist(Radio192413.this.audioService.getPlaylist()));
                // An explicit AutoPlayTrack wins over startPlayback, and both are consumed even
                // when the service wasn't idle. Example: launched with AutoPlayTrack 3 and the
                // service stopped, track 3 plays; autoPlayTrack becomes -1 and startPlayback
                // false, so refreshPlaylistView won't start anything again.
                if (Radio192413.this.autoPlayTrack >= 0) {
                    if (idle) Radio192413.this.playTrack(Radio192413.this.autoPlayTrack);
                    Radio192413.this.autoPlayTrack = -1;
                    Radio192413.this.startPlayback = false;
                } else if (Radio192413.this.startPlayback) {
                    if (idle) Radio192413.this.playTrack(0);
                    Radio192413.this.startPlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio192413.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Radio192413.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Radio192413.this.cacheBound = true;
            Radio192413.this.audioCacheService.setCurrentFilename("audio_cache.dat");
            Radio192413.this.audioCacheService.loadAndMerge("Radio192413_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio192413.this.cacheBound = false;
            Radio192413.this.cacheLoader = null;
        }
    };
    /**
     * Tick action for blinking the elapsed time while paused: each run flips currentTimeView
     * between visible and invisible. startBlink starts it on pause; showTimeAndStopBlink stops it
     * and forces the view visible; onDestroy stops it too.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (Radio192413.this.currentTimeView != null) {
                        if (Radio192413.this.blinkOn)
                            Radio192413.this.currentTimeView.setVisibility(View.VISIBLE);
                        else Radio192413.this.currentTimeView.setVisibility(View.INVISIBLE);
                        // Starting from blinkOn false, the first tick hides the time and sets
                        // blinkOn, the second shows it again, and so on.
                        Radio192413.this.blinkOn = !Radio192413.this.blinkOn;
                    }
                }
            });
    /**
     * Progress loop: reads the service position, shows it on the seek bar when there is one and as
     * text, then reposts itself after 1000 ms while the service reports playing, so pausing or
     * stopping ends the loop by itself. A position of -1 means none is known and shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio192413.this.audioService != null) {
                int position;
                if (Radio192413.this.seekBar != null) {
                    position = Radio192413.this.audioService.getPosition();
                    if (position != -1) {
                        Radio192413.this.seekBar.setProgress(position);
                        Radio192413.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio192413.this.seekBar.setProgress(position);
                        Radio192413.this.setTimeText("0:00");
                    }
                    if (Radio192413.this.audioService.isPlaying())
                        Radio192413.this.seekBar.postDelayed(Radio192413.this.progressRunnable, 1000);
                    return;
                }
                // Without a seek bar only the time text is updated, and currentTimeView carries
                // the repost instead.
                position = Radio192413.this.audioService.getPosition();
                if (position != -1) Radio192413.this.setTimeText(TimeFormatter.format(position));
                else Radio192413.this.setTimeText("0:00");
                if (Radio192413.this.audioService.isPlaying())
                    Radio192413.this.currentTimeView.postDelayed(Radio192413.this.progressRunnable,
                            1000);
            }
        }
    };

    // ** Shuffle and repeat **
    private static Playlist.RepeatMode getRepeatModeDefault() {
        // The playlist receivers apply this to every loaded or expanded list, so such a list
        // starts with repeat off; the stored PREFS_REPEAT_MODE is not read here.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Picks the shuffle mode in priority order: the stored preference, then this screen's
     * playlist, then the service, then SEQUENTIAL. A stored name that matches no ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = this.getAppPreferences().getString(PREFS_SHUFFLE_MODE, null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.currentPlaylist != null) mode = this.currentPlaylist.shuffleMode;
            else if (this.audioService != null) mode = this.audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Lower-casing the literal yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Nothing is stopped while the time view hasn't been found yet.
     */
    private void showTimeAndStopBlink() {
        if (this.blinkHandler == null || this.currentTimeView == null) return;
        this.blinkHandler.stop();
        // make sure the time isn't left hidden by the blinking
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startBlink() {
        if (this.blinkHandler != null) this.blinkHandler.start();
    }

    /**
     * The seek bar is looked up again here because onStop nulls it.
     */
    private void resetProgress() {
        if (this.seekBar == null) this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) this.seekBar.setProgress(0);
        this.setTimeText("0:00");
    }

    /**
     * Refreshes title, time and buttons only while the service plays this screen's list. The title
     * is rewritten only when trackTitleView is null, as after playTrack or onStop cleared it;
     * otherwise the broadcasts keep it current. While playing, the progress loop is scheduled one
     * second out.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) this.setTrackTitle(this.audioService
                        .getNowPlayingText());
                int position = this.audioService.getPosition();
                if (position != -1) this.setTimeText(TimeFormatter.format(position));
                else this.setTimeText("0:00");
                if ((this.audioService.isPlaying()) && this.currentTimeView != null)
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000);
            } else this.setTimeText("0:00");
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Shows one of play and pause. Pause appears only when playing and this list is the active
     * one, so with the service playing another playlist the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingActive = isPlaying && this.isPlaylistActive();
        if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (isPlayingActive) this.playButton.setVisibility(View.GONE);
            else this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (isPlayingActive) this.pauseButton.setVisibility(View.VISIBLE);
            else this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for the bundle even when
     * the layout has no title view.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) this.trackTitleView = (TextView) this.findViewById(R.id
                .track_title);
        if (this.trackTitleView != null) this.trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        if (this.currentTimeView == null) this.currentTimeView = (TextView) this.findViewById(R.id
                .time_current);
        if (this.currentTimeView != null) this.currentTimeView.setText(text);
    }

    /**
     * True only when the service is connected, this screen has a list, and the service holds the
     * same playlist as judged by isSamePlaylist.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist
                .isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to write the list to Radio192413_playlist.json. The intent carries
     * only the file name; the list itself is handed over through the static setCurrentPlaylist,
     * which is called before startService.
     */
    private void savePlaylistState() {
        final String PLAYLIST_NAME = "Radio192413_playlist.json";
        Intent msgIntent =
                new Intent("com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.action.SAVE", null, this,
                        Radio192413_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Radio192413_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(msgIntent);
    }

    /**
     * Empty or null messages are dropped. A single Toast is created on first use and reused after
     * that.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) return;
        if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (this.toast == null) return;
        this.toast.setText(msg);
        this.toast.show();
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Sets the mode on this screen's list and on the service's list, which may be the same object,
     * then stores its name with commit, which writes synchronously. A null mode would throw on
     * name(); the callers pass constants.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.currentPlaylist != null) this.currentPlaylist.shuffleMode = mode;
        Playlist playlist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (playlist != null) playlist.shuffleMode = mode;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_SHUFFLE_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Same pattern as setShuffleMode, except the service gets the mode through setRepeatMode
     * rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) this.audioService.setRepeatMode(mode);
        if (this.currentPlaylist != null) this.currentPlaylist.repeatMode = mode;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Installs a freshly loaded or expanded playlist in the service while keeping its position. If
     * the service's list no longer matches this screen's list but is the same playlist as the new
     * one, the track index is carried over: the service's index if it still points at the
     * service's current item, else that item's position in the new list, by item and then by URI.
     * Then the new list takes the service's player state and is set on the service.
     */
    private void applyPlaylist(Playlist playlist) {
        if (this.audioService == null || playlist == null) return;
        Playlist serviceList = this.audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            if (!serviceList.matches(this.currentPlaylist)) {
                // A different playlist in the service stays untouched: nothing below runs, not
                // even setPlaylist.
                if (!serviceList.isSamePlaylist(playlist)) return;
                // Example: the service's list is at index 2 but its current item X now sits at
                // index 5 in the new list; the check fails, indexOf finds 5, and the new list's
                // index becomes 5. If X isn't in the new list, -1 fails isValidIndex and the index
                // is left as loaded.
                int index = serviceList.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService
                        .getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) index = playlist.indexOfUri(currentItem.uri);
                    } else index = -1;
                }
                if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
            }
            // Copied whenever the service had a list, matched or not.
            playlist.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.playerType = PLAYER_TYPE_STREAM;
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedOnDisk(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Recolours the play, pause and stop icons and the title and time text. A color of -1 means no
     * swatch: the primary color then comes from the toolbar_theme attribute's theme, and stays as
     * it was if that attribute is missing. highlightColor starts as the primary color and is
     * replaced by the theme's secondary color when the theme exists.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else this.primaryColor = color;
        this.highlightColor = this.primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.highlightColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.primaryColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(this.primaryColor);
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(this.primaryColor);
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /* handles clicks on the track list */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        this.playTrack(position);
        Radio192413.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Starts a track from this screen's list. The list's index is set first, even when nothing
     * ends up playing. The item comes from the adapter, so an index it doesn't have, or no
     * connected service, stops here. The service gets our list without autoplay and a play intent
     * naming the index; startService keeps it running beyond the binding.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) this.currentPlaylist.setCurrentIndex(index);
        AudioListAdapter adapter = ((AudioListAdapter) this.recyclerView.getAdapter());
        AudioItem clickItem = adapter != null ? adapter.getItem(index) : null;
        if (clickItem == null || this.audioService == null) return;
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.playerType = PLAYER_TYPE_STREAM;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService
                .getClass());
        intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Nulling the title view makes the next updateNowPlayingUi rewrite the title from the
        // service.
        this.trackTitleView = null;
        // Without a binding the play intent is also used to bind, and the connection callback
        // refreshes the UI.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        } else this.updateNowPlayingUi();
    }

    /* sets up the context menu of a track */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Only valid indices get a menu. Every entry uses the track index as its item id and its
        // action as group id, which onContextItemSelected reads back. Track info is offered only
        // when the row has an item, the sound and share entries only when their flags are set, and
        // the ringtone entry also needs hasWifi.
        if (this.currentPlaylist == null || !this.currentPlaylist.isValidIndex(index)) return;
        AudioItem item = this.currentPlaylist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_MENU_GROUP_TRACK_INFO, index, 0, R.string
                    .audio_context_menu_track_info);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.ringtoneEnabled && this.hasWifi())
            menu.add(TRACK_MENU_GROUP_RINGTONE, index, 0, R.string
                    .audio_context_menu_ringtone);
        if (this.notificationEnabled) menu.add(TRACK_MENU_GROUP_NOTIFICATION, index,
                0, R.string.audio_context_menu_notification_sound);
        if (this.alarmEnabled) menu.add(TRACK_MENU_GROUP_ALARM, index, 0, R.string
                .audio_context_menu_alarm_sound);
        if (this.shareEnabled)
            menu.add(TRACK_MENU_GROUP_SHARE, index, 0, R.string
                    .audio_context_menu_share);
    }

    /**
     * True when no telephony service is returned or the device reports a phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasWifi() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Resource name of a sound type for messages; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return this.getString(resId);
    }

    /**
     * Below M no runtime grant is needed, so this is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite
                (this);
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * First step for a sound action when system settings can't be written: stores the pending
     * action and track and shows a rationale. OK opens the system screen for this package, whose
     * return lands in onActivityResult, which continues with requestAudioPermission. The other
     * button or a dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;

        String rationale = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        Radio192413.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        Radio192413.this.pendingRequestCode = -1;
                        Radio192413.this.pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        this.showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * Second step, needing WRITE_EXTERNAL_STORAGE. Without it the request is made, after a
     * rationale dialog when the system asks for one, with the menu group as request code, and
     * onRequestPermissionsResult finishes the action. With it the sound is set at once and the
     * pending pair cleared. A code other than the three sound groups does nothing but clear.
     */
    private void requestAudioPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String rationale = this.getString(R.string
                        .file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when OK is pressed; it holds the
                                // requestCode stored at the top of this method.
                                ActivityCompat.requestPermissions(Radio192413.this, new String
                                        []{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                this.showPermissionDialog(rationale, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case TRACK_MENU_GROUP_RINGTONE:
                this.setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case TRACK_MENU_GROUP_NOTIFICATION:
                this.setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case TRACK_MENU_GROUP_ALARM:
                this.setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
     * for OK.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and for ringtones hasWifi; each failure shows a long toast naming the problem. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type, and reports
     * back by broadcast to SetRingtoneReceiver.
     */
    private void setSystemSound(int index, int soundType) {
        if (!Radio192413.isExternalStorageMounted()) {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this
                    .getTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.currentPlaylist != null) {
            AudioItem item =
                    this.currentPlaylist.isValidIndex(index) ? this.currentPlaylist.getItem(index) : null;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    if (!this.hasWifi() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        String message = this.getString(R.string
                                .unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER",
                            this.currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    String message = this.getString(R.string
                            .unable_to_set_live_stream, this.getTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = this.getString(R.string
                        .error_could_not_get_selected_item);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string
                    .error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False for a null URI and for the URI saved in lastBadHtml; onPrepareDialog then shows empty
     * info instead of starting a lookup.
     */
    private boolean isNotLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is
     * left to cancel and no item waits for its info.
     */
    void stopTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    void updateTrackInfoDialog() {
    }

    /**
     * A new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a lookup with results. Task and item are dropped at once, so a state save from here on
     * records no pending lookup. The dialog work is posted through handler, so a callback on
     * another thread can call this. showingTrackInfo is set before showDialog because
     * onPrepareDialog fills nothing while it is false.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) this.handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                updateTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Fills the dialog fields from the item and optional stream info. With no info only the item's
     * title shows and the stream section is empty. With info, a non-empty song title is added
     * after a blank line, and the stream section lists status, listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are cleared every time, so onPrepareDialog
     * hides those sections.
     */
    private void updateTrackInfo(AudioItem item, StreamInfo info) {
        if (info == null || info == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            // Example: item "Station A" and song "Tune B" give "Station A", an empty line, then
            // "Tune B".
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine +
                        info.getSongTitle();
            else trackInfoTitle = item.title;
            StringBuilder sb = new StringBuilder();
            int messageId;
            // Any non-zero status counts as online.
            if (info.status != 0)
                messageId = R.string.metadata_status_online;
            else messageId = R.string.metadata_status_offline;

            String message = getString(messageId);
            sb.append(message).append(newLine);
            message = getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners);
            sb.append(message).append(newLine);
            message = getString(R.string.metadata_peak_listeners, info.peakListeners);
            sb.append(message).append(newLine);
            message = getString(R.string.metadata_max_listeners, info.maxListeners);
            sb.append(message).append(newLine);
            message = getString(R.string.metadata_bitrate, info.bitrate);
            sb.append(message);

            trackInfoShoutcast = sb.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Asks the playlist manager to load the saved list file, passing maxAge in milliseconds
     * unchanged. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter makes PlaylistManagerReceiver expand the list instead.
     */
    private void startLoadPlaylist(long maxAge) {
        final String PLAYLIST_NAME = "Radio192413_playlist.json";
        Intent msgIntent =
                new Intent("com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.action.LOAD", null, this,
                        Radio192413_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        msgIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(msgIntent);
    }

    /**
     * Rebuilds the list through the playlist manager: a seed playlist with this screen's folder,
     * modes and id goes through the static setter, and the intent names the resource arrays to
     * expand from, the file to write and that saving follows. The refresh animation runs until
     * PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent msgIntent =
                new Intent("com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.action.EXPAND",
                        null, this.getApplicationContext(), Radio192413_PlaylistManager.class);
        final String PLAYLIST_KEY = "Radio192413/radio_playlist_54";
        final int FILES_RES_ID = R.array.Radio192413_track_files;
        final int TITLES_RES_ID = R.array.Radio192413_track_titles;
        final int DESCRIPTIONS_RES_ID = R.array.Radio192413_track_descriptions;
        final int TRACK_TYPES_RES_ID = R.array.Radio192413_track_types;
        final String PLAYLIST_NAME = "Radio192413_playlist.json";

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio192413_PlaylistManager.setCurrentPlaylist(expander.build());

        msgIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
        msgIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
        msgIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                DESCRIPTIONS_RES_ID);
        msgIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                TRACK_TYPES_RES_ID);
        msgIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        msgIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(msgIntent);
        this.startRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* handles the button clicks */
    @Override
    public void onClick(View view) {
        // Dispatches the control bar buttons by view id. Play, pause and stop need a connected
        // service and otherwise do nothing.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            // Play resumes at this list's current index, or 0 without a list, after giving the
            // service this screen's list.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.currentPlaylist);
                this.audioService.playerType = PLAYER_TYPE_STREAM;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this
                        .audioService.getClass());
                int trackIndex =
                        (this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                this.startService(playIntent);
                Radio192413.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this
                        .audioService.getClass());
                this.startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this
                        .audioService.getClass());
                this.startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves; otherwise only this list's
            // cursor moves and the rows are redrawn, so the next play starts there.
            if (this.isPlaylistActive()) {
                Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this
                        .audioService.getClass());
                this.startService(prevIntent);
            } else if (this.currentPlaylist != null) {
                this.currentPlaylist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast
                    .LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this
                        .audioService.getClass());
                this.startService(nextIntent);
            } else if (this.currentPlaylist != null) {
                this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R
                        .string.audio_shuffle_is_on));
            } else
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this
                        .getString(R.string.audio_shuffle_is_off));
        } else if ((id == R.id.indicator_repeat)) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or a null
            // mode counts as OFF.
            Playlist.RepeatMode currentMode = (this.currentPlaylist != null && this.currentPlaylist.repeatMode != null
                    ? this.currentPlaylist.repeatMode : Playlist.RepeatMode.OFF);
            switch (currentMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R
                            .string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R
                            .string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R
                            .string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the screen, restores the track info and refresh state, reads the launch extras and
     * starts getting the playlist. super.onCreate runs before any view lookup here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final int RADIO_FILES_RES_ID = R.array.Radio192413_track_files;
        final int RADIO_DESCRIPTIONS_RES_ID = R.array.Radio192413_track_descriptions;
        final int RADIO_TITLES_RES_ID = R.array.Radio192413_track_titles;
        final int RADIO_TRACK_TYPES_RES_ID = R.array.Radio192413_track_types;
        final String RADIO_PLAYLIST_KEY = "Radio192413/radio_playlist_54";
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        final long NORMAL_MAX_PLAYLIST_AGE = (24 * 60 * 60 * 1000);
        final long NORMAL_MIN_PLAYLIST_AGE = 0;

        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio192413_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

        if (this.stopButton == null)
            this.stopButton = ((ImageButton) this.findViewById(R.id.stop));
        if (this.stopButton != null) this.stopButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.appId == -1) this.appId = AppUtils.getStationId(this);

        boolean showTrackInfo = false;
        // Restores what onSaveInstanceState wrote. The local showTrackInfo becomes true when the
        // dialog was open or a lookup was pending; it only chooses the playlist load age below.
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    savedInstanceState.getBoolean(Radio192413.STATE_SHOWING_TRACK_INFO);
            showTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(Radio192413.STATE_LAST_BAD7_HTML);
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable
                    (Radio192413.STATE_GETTING_TRACK_INFO_ITEM);
            if (this.trackInfoItem != null) showTrackInfo = true;
            this.trackInfoTitle =
                    savedInstanceState.getString(Radio192413
                            .STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum =
                    savedInstanceState.getString(Radio192413
                            .STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist =
                    savedInstanceState.getString(Radio192413
                            .STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear =
                    savedInstanceState.getString(Radio192413
                            .STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast =
                    savedInstanceState.getString(Radio192413
                            .STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription =
                    savedInstanceState.getString(Radio192413
                            .STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY =
                    savedInstanceState.getInt(Radio192413
                            .STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText =
                    savedInstanceState.getString(Radio192413
                            .STATE_STATUS_TEXT);
            // Restored title text is pushed to the view right away.
            if (this.statusText != null) this.setTrackTitle(this.statusText);
            this.refreshPending = savedInstanceState.getBoolean(Radio192413
                    .STATE_START_PROGRESS);
            this.needRefreshAction =
                    savedInstanceState.getBoolean(Radio192413.STATE_NEED_REFRESH_ACTION);
            this.playlistIsExpandable =
                    savedInstanceState.getBoolean(Radio192413.STATE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent i = this.getIntent();
        if (i != null) {
            this.autoPlayTrack =
                    i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 happens only on a fresh launch; a recreation or an entry from the
        // notification leaves playback as it is.
        this.startPlayback = (savedInstanceState == null && !fromNotification);

        // With the playlist manager idle, an expandable list is loaded from its file, with an age
        // limit of 0 if track info is being shown or fetched and one day otherwise, while a plain
        // list is built from the resource arrays and shown at once. With the manager busy nothing
        // new is started and its broadcast delivers the list; a running expansion only restarts
        // the refresh animation.
        if (!Radio192413_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable =
                    Playlist.isExpandable(this, RADIO_TRACK_TYPES_RES_ID, RADIO_FILES_RES_ID);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long loadAge =
                        (this.showingTrackInfo || showTrackInfo ? NORMAL_MIN_PLAYLIST_AGE : NORMAL_MAX_PLAYLIST_AGE);
                this.startLoadPlaylist(loadAge);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = RADIO_PLAYLIST_KEY;
                expander = expander.fromResources(this, RADIO_FILES_RES_ID, RADIO_TITLES_RES_ID,
                        RADIO_DESCRIPTIONS_RES_ID, RADIO_TRACK_TYPES_RES_ID);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.currentPlaylist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation these flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                this.playlistIsExpandable =
                        Playlist.isExpandable(this, RADIO_TRACK_TYPES_RES_ID, RADIO_FILES_RES_ID);
                this.needRefreshAction = this.playlistIsExpandable;
            }

            if (Radio192413_PlaylistManager.isExpanding(this)) this.startRefreshAnimation();
        }

        /* Set the music volume controls to set the media volume */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();

        // -1 asks for the theme colors until onToolbarSwatchReady supplies a swatch.
        this.applyToolbarColor(-1);
    }

    // clean up any background tasks
    @Override
    public void onDestroy() {
        // stop any background tasks
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        // Only the reference is dropped here; the binding itself was released in onStop.
        this.audioService = null;
        blinkHandler.stop();

        super.onDestroy();
    }

    // creates the track info and progress dialogs
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        // Builds each managed dialog once; onPrepareDialog fills it on every show, and
        // removeDialog discards it so the next showDialog builds it again.
        Dialog dialog;
        if (dialogID == DIALOG_TRACK_INFO) {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        } else if (dialogID == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(this.getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling while a lookup runs cancels the task and removes the dialog, so the next
            // request builds a fresh one.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        } else
            dialog = super.onCreateDialog(dialogID);
        return dialog;
    }

    /**
     * Inflates the options menu, drops share unless showShareAction is set, and keeps refresh only
     * when needRefreshAction is set. A refresh animation requested before the menu existed starts
     * here, now that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable
                            .ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) this.startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean success = super.onCreateOptionsMenu(inflater, menu, false);
        return success;
    }


    // handles selection of items in the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; the rest, and the shuffle items, which report false
        // after applying, go on to the base class. The repeat items need a playlist.
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) this.setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
                else success = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) this.setRepeatMode(Playlist.RepeatMode
                        .ONE_TRACK, null);
                else success = false;
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) this.setRepeatMode(Playlist.RepeatMode
                        .ALL_TRACKS, null);
                else success = false;
                break;
            case R.id.goto_current_track:
                String msg = this.getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.share:
                // Share text: the service's now-playing title unless it is the no_track text,
                // followed by a space and the URI for remote items; without a service track, this
                // list's current item formatted by getNowPlayingText; if still empty, the app
                // name.
                String playText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R
                            .string.no_track)))
                        playText = this.getString(R.string.listening_to, title);
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (playText.length() > 0) playText += " ";
                        String uri = item2.uri;
                        playText += uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() !=
                        -1) {
                    AudioItem item2 = this.currentPlaylist.getCurrentItem();
                    playText = this.getNowPlayingText(item2);
                }
                if (playText.length() == 0)
                    playText = this.getString(R.string.listening_to, AppUtils
                            .getAppName(this, this.appId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playText);
                this.startActivity(shareIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list can return to it when the
                // expanded playlist is shown.
                this.saveScrollPosition();
                this.expandPlaylist();
                Radio192413.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            default:
                success = false;
                break;
        }
        if (!success) success = super.onOptionsItemSelected(item);
        return success;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and the player state each time the screen leaves the
        // foreground.
        this.saveScrollPosition();
        this.retaining = false;
    }

    /**
     * Fills a managed dialog before each show. For track info each section is hidden when its text
     * is empty and shown with the text otherwise, and the saved scroll offset is applied. For the
     * progress dialog this is where the lookup starts.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        if (dialogID == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if ((!this.showingTrackInfo || this.trackInfoView == null)) return;
            TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String title = this.trackInfoTitle;
                if (title == null || title.length() <= 0) title = this.getString(R.string
                        .track_has_no_title);
                tv.setText(title);
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0)) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(this.trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0)) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(this.trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear == null || this.trackInfoYear.length() <= 0)) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(this.trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0)) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(this.trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0)) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(this.trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    // Posting runs the scroll after the pending layout pass of the dialog.
                    if (scrollView != null) scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Radio192413.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (dialogID == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.trackInfoItem;
            // No item means no lookup to run; the dialog is removed in a post rather than while it
            // is being prepared.
            if (item == null) {
                if (this.handler != null) this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio192413.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return;
            }

            // Live streams are resolved from their URI by RemoteInfoTask, unless the URI equals
            // lastBadHtml, in which case empty info is shown at once. Other tracks are read by
            // AssetInfoTask from the app assets or by StreamInfoTask from their URI. Each task's
            // listener gets this activity and the item.
            if (item.type.isLiveStream()) {
                if (this.isNotLastBad(item.uri)) {
                    this.trackInfoItem = item;
                    RemoteInfoTask.DownloadListener2 listener = new Radio192413TrackResolveListener(this, item);
                    RemoteInfoTask resolverTask = new RemoteInfoTask(listener);
                    this.trackInfoTask = resolverTask;
                    resolverTask.execute(new String[]{item.uri});
                } else showTrackInfo(item, StreamInfo.empty());
            } else {
                this.trackInfoItem = item;
                TrackInfoCallback listener = new Radio192413TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        AssetFileDescriptor afd;
                        String folder = (this.currentPlaylist != null ? this.currentPlaylist.folder
                                : "Radio192413/radio_playlist_54");
                        // The asset path is the playlist folder plus the track URI, for example
                        // "Radio192413/radio_playlist_54/track.mp3" for a track named track.mp3;
                        // an empty folder leaves the URI as it is.
                        if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
                        afd = this.getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio192413.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                String message = Radio192413.this.getString(R.string
                                        .error_getting_track_info_for, item.title);
                                Toast.makeText(Radio192413.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    StreamInfoTask htmlTask = new StreamInfoTask(listener);
                    this.trackInfoTask = htmlTask;
                    htmlTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean success = super.onPrepareOptionsMenu(menu);
        return success;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Finishes requestAudioPermission's request: the request code is the menu group, so it
        // names the sound type, and the track comes from pendingItemIndex. An empty result array,
        // as when the request is interrupted, or a denial sets nothing. The pending pair is
        // cleared for every code.
        switch (requestCode) {
            case TRACK_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setSystemSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case TRACK_MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setSystemSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case TRACK_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setSystemSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // switch (requestCode)
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen; the result code isn't used and canWriteSettings is
        // asked again. Granted with a pending action, the storage permission step follows;
        // otherwise the pending pair is cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) this
                        .requestAudioPermission(this.pendingRequestCode, this.pendingItemIndex);
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        final long LOAD_RETRY_DELAY = 24 * 60 * 60 * 1000;
        // On returning to the foreground an expandable list is refreshed from the manager's
        // status: EXPANDED starts a new expansion, SAVED a load with a one-day limit, any other
        // status nothing.
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192413_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                this.startLoadPlaylist(LOAD_RETRY_DELAY);
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info dialog state and refresh flags that onCreate reads back. The
        // pending item is saved only while a lookup runs. The scroll offset is read from the
        // dialog only while it is shown; otherwise none is saved and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) outState.putParcelable(Radio192413
                .STATE_GETTING_TRACK_INFO_ITEM, this.trackInfoItem);
        outState.putString(Radio192413.STATE_LAST_BAD7_HTML,
                this.lastBadHtml);
        outState.putBoolean(Radio192413.STATE_SHOWING_TRACK_INFO,
                this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(Radio192413.STATE_TRACK_INFO_SCROLL_Y,
                        this.trackInfoScrollY);
            }
        }
        outState.putString(Radio192413.STATE_TRACK_INFO_TITLE,
                this.trackInfoTitle);
        outState.putString(Radio192413.STATE_TRACK_INFO_ALBUM,
                this.trackInfoAlbum);
        outState.putString(Radio192413.STATE_TRACK_INFO_ARTIST,
                this.trackInfoArtist);
        outState.putString(Radio192413.STATE_TRACK_INFO_YEAR,
                this.trackInfoYear);
        outState.putString(Radio192413.STATE_TRACK_INFO_SHOUTCAST,
                this.trackInfoShoutcast);
        outState.putString(Radio192413.STATE_TRACK_INFO_DESCRIPTION,
                this.trackInfoDescription);
        outState.putBoolean(Radio192413.STATE_START_PROGRESS,
                this.refreshPending);
        outState.putBoolean(Radio192413.STATE_NEED_REFRESH_ACTION,
                this.needRefreshAction);
        outState.putBoolean(Radio192413.STATE_PLAYLIST_IS_EXPANDABLE,
                this.playlistIsExpandable);
        outState.putString(Radio192413.STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player service with the START action and stream player type, then registers
        // the three local receivers and refreshes the playback UI.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            this.bindService(bindIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The audio receiver takes state, now-playing text, position, track and error broadcasts
        // from AudioService.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }
        // Load, not-loaded, saved, expanded and error results from the playlist manager.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding, then
        // releases what onStart set up. Views nulled below are looked up again on next use, and
        // stopping the animation also clears refreshPending.
        if (this.playlistIsExpandable)
            if (!Radio192413_PlaylistManager.isSavingOrExpanding(this))
                this.savePlaylistState();

        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }
        // Unbinding happens after a bind, connected or not, and it resets both flags so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        final String RADIO_ANALYTICS_TYPE = "Radio";
        return RADIO_ANALYTICS_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final int RADIO_TITLE_ID = R.string.Radio192413_activity_title;
        return this.getString(RADIO_TITLE_ID);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the bar color as it is; the text color goes to applyToolbarColor,
        // where -1 means the theme's primary color.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout barLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (barLayout != null) barLayout.setBackgroundColor(this.toolbarSwatchColor);
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad layout once the base class signals a delayed load.
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    // handles selection of items in the track context menu
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group id picks the action and the item id is the track index, as set in
        // onCreateItemContextMenu. An id of -1 goes to the base class.
        int index = menuItem.getItemId();
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Sound actions run through permissions: with system write access straight to the
                // storage permission step, without it the write-settings request first.
                case TRACK_MENU_GROUP_RINGTONE:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings())
                            this.requestAudioPermission(TRACK_MENU_GROUP_RINGTONE, index);
                        else this.requestWriteSettingsPermission(TRACK_MENU_GROUP_RINGTONE, index);
                    }
                    break;
                case TRACK_MENU_GROUP_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings())
                            this.requestAudioPermission(TRACK_MENU_GROUP_NOTIFICATION, index);
                        else this.requestWriteSettingsPermission(TRACK_MENU_GROUP_NOTIFICATION, index);
                    }
                    break;
                case TRACK_MENU_GROUP_ALARM:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings())
                            this.requestAudioPermission(TRACK_MENU_GROUP_ALARM, index);
                        else this.requestWriteSettingsPermission(TRACK_MENU_GROUP_ALARM, index);
                    }
                    break;
                // Shares the chosen row's track rather than the playing one, falling back to the
                // app name when the text is empty.
                case TRACK_MENU_GROUP_SHARE:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.currentPlaylist != null) {
                            AudioItem item = this.currentPlaylist.getItem(index);
                            if (item != null) {
                                String playText = this.getNowPlayingText(item);
                                if (playText.length() == 0)
                                    playText = this.getString(R.string.listening_to,
                                            AppUtils.getAppName(this, this.appId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playText);
                            } else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null) this.startActivity(shareIntent);
                    }
                    break;
                // Marks the item and shows the progress dialog; onPrepareDialog starts the lookup
                // for it.
                case TRACK_MENU_GROUP_TRACK_INFO:
                    if (this.currentPlaylist != null) {
                        AudioItem item = this.currentPlaylist.getItem(index);
                        if (item != null) {
                            this.trackInfoItem = item;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case TRACK_MENU_GROUP_PLAY:
                case TRACK_MENU_GROUP_SET_URI:
                    this.playTrack(index);
                    Radio192413.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when this list is the service's and the chosen row is
                // its current track.
                case TRACK_MENU_GROUP_PAUSE:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean isActiveTrack = false;
                        if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isActiveTrack = this.currentPlaylist.isCurrentIndex(index);
                        }
                        if (isActiveTrack) {
                            this.audioService.playerType = PLAYER_TYPE_STREAM;
                            this.audioService.setAutoPlay(false);
                            Intent pausePlayback = new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass());
                            this.startService(pausePlayback);
                        }
                    }
                    break;
                case TRACK_MENU_GROUP_STOP:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean isActiveTrack = false;
                        if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isActiveTrack = this.currentPlaylist.isCurrentIndex(index);
                        }
                        if (isActiveTrack) {
                            this.audioService.playerType = PLAYER_TYPE_STREAM;
                            this.audioService.setAutoPlay(false);
                            Intent stopPlayback = new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            this.startService(stopPlayback);
                        }
                    }
                    break;
                case TRACK_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling a download needs the bound cache service.
                    if (this.currentPlaylist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(index);
                        if (audioItem != null) this.audioCacheService.cancelDownload(audioItem
                                .uri);
                    }
                    break;
                // Only downloadable, non-live items. Without a bound cache service the service is
                // started with a DOWNLOAD intent carrying the URI and no autoplay.
                case TRACK_MENU_GROUP_DOWNLOAD:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent svcIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                this.startService(svcIntent);
                            } else this.audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                    break;
                // Builds a PendingIntent that starts playback of this track once its download
                // ends, carrying the index, playlist id, manager prefix, title and a nested
                // pending load intent for the playlist file. Each PendingIntent gets its own
                // request code from RequestCodes.next(), since PendingIntents that differ only in
                // extras would match one another and share extras.
                case TRACK_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.currentPlaylist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                            if (playlist != null)
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID",
                                        playlist.id);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio192413_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            final String PLAYLIST_NAME = "Radio192413_playlist.json";
                            Intent loadPlaylistIntent = Radio192413_PlaylistManager.buildLoadIntent(this, PLAYLIST_NAME);
                            PendingIntent pendingLoadPlaylist = PendingIntent.getService(this, RequestCodes.next(),
                                    loadPlaylistIntent, 0);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadPlaylist);
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, intent, 0);
                            // A null PendingIntent means playback can't be scheduled, and an error
                            // toast is shown.
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null)
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                else {
                                    Intent svcIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                    svcIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    this.startService(svcIntent);
                                }
                                Radio192413.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or by starting
                // AudioCacheService with a DELETE intent.
                case TRACK_MENU_GROUP_DELETE:
                    if (this.audioCacheService != null && this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(index);
                        if (audioItem != null) this.audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        if (this.currentPlaylist != null) {
                            AudioItem audioItem = this.currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                Intent deleteService = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteService.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteService);
                            }
                        }
                    }
                    break;
                // Resets stored progress. For the current track of the active list the service's
                // position is reset too; other tracks only get progress 0 in the cache, which
                // needs the cache service. Rows are redrawn only when something changed.
                case TRACK_MENU_GROUP_RESET_POSITION:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean changed = false;
                        boolean isActiveTrack = false;
                        if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) {
                            isActiveTrack = this.currentPlaylist.isCurrentIndex(index);
                        }
                        if (isActiveTrack) {
                            changed = true;
                            this.audioService.playerType = PLAYER_TYPE_STREAM;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) this.audioCacheService
                                    .setItemProgress(this.currentPlaylist.getUri(index), 0);
                        } else if (this.audioCacheService != null) {
                            changed = true;
                            this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(index), 0);
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            } // switch (groupId)
        } else return super.onContextItemSelected(menuItem);
        // A handled group consumes the selection.
        return true;
    }

    /**
     * Shows currentPlaylist: the first call creates the adapter with this activity as its
     * listener, later calls swap the list. Then restores the scroll position and, with the service
     * connected, consumes any pending autoplay under the same idle rule as the connection
     * callback; with the service not yet connected both flags stay for that callback.
     */
    void refreshPlaylistView() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_radio192413));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(this.currentPlaylist);
        }

        this.restoreScrollPosition();
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on a different
                // playlist. A running or paused session of this playlist is not interrupted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same))
                    this.playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            } else if (this.startPlayback) {
                boolean same = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same))
                    this.playTrack(0);
            } else return;
            this.startPlayback = false;
        }
    }

    /**
     * Scrolls to the saved first row, 0 if none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(Radio192413.PREFS_LIST_INDEX, 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition() {
        int scrollPosition = 0;
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            scrollPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) scrollPosition = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Radio192413.PREFS_LIST_INDEX, scrollPosition);
                    if (this.currentPlaylist != null) {
                        editor.putString(Radio192413.PREFS_PLAYER_STATE,
                                this.currentPlaylist.playerState.name());
                        editor.putInt(Radio192413.PREFS_CURRENT_TRACK,
                                this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache record of every playlist item with the disk and
     * with playback. success is set whenever a record changes, and onPostExecute then redraws the
     * list. The loops stop early when the task is cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio192413 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean success = false;
            if (this.radio.currentPlaylist != null && this.radio.audioCacheService != null) {
                boolean isWifi = NetworkState.isWifi();
                boolean isConnected = NetworkState.isDownloadAllowed();
                if (this.radio.audioService != null) {
                    boolean activePlaylistSameAs = this.radio.currentPlaylist.isSamePlaylist(this.radio
                            .audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() is compared in place of
                    // the service's current item.
                    AudioItem currentItem = (activePlaylistSameAs ? this.radio.audioService
                            .getCurrentItem() : AudioItem.empty());
                    int numItems = this.radio.currentPlaylist.size();
                    for (int i = 0; i < numItems && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.radio.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean activeItemSameAs = audioItem.isSameAs(currentItem);
                            if (this.radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                // A cached record keeps its flag only when NetworkState.isWifi()
                                // is true and its file exists; otherwise the flag is dropped. A
                                // downloaded but uncached record is marked cached under the same
                                // test, or reset to NONE.
                                if (cacheItem.cached) {
                                    boolean cached = (isWifi && this.radio.isCachedOnDisk(cacheItem
                                            .fileName));
                                    if (!cached) {
                                        success = true;
                                        this.radio.audioCacheService.setItemCached(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    success = true;
                                    boolean cached = (isWifi && this.radio.isCachedOnDisk(cacheItem
                                            .fileName));
                                    if (cached) this.radio.audioCacheService.setItemCached(uri, true);
                                    else this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items go to the download queue again when downloads are
                                // allowed; a PLAYING or STREAMING mark on anything other than the
                                // service's current item of this list becomes STOPPED.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) this
                                            .radio.audioCacheService.enqueueDownload(audioItem.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState
                                        .STREAMING)) {
                                    if (!activePlaylistSameAs || !activeItemSameAs) {
                                        success = true;
                                        this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState
                                                .STOPPED);
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (activePlaylistSameAs && activeItemSameAs) {
                                CacheItem.CacheState newState;
                                if (this.radio.audioService.isPlaying()) {
                                    success = true;
                                    if (this.radio.audioService.isStreaming()) newState =
                                            CacheItem.CacheState.STREAMING;
                                    else newState = CacheItem.CacheState.PLAYING;
                                    this.radio.audioCacheService.setItemState(uri, newState);
                                } else if (this.radio.audioService.isPaused()) {
                                    success = true;
                                    newState = CacheItem.CacheState.PAUSED;
                                    this.radio.audioCacheService.setItemState(uri, newState);
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run.
                    int numItems = this.radio.currentPlaylist.size();
                    for (int i = 0; i < numItems && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.radio.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cached = (isWifi && this.radio.isCachedOnDisk(cacheItem
                                            .fileName));
                                    if (!cached) {
                                        this.radio.audioCacheService.setItemCached(uri, false);
                                        success = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    success = true;
                                    boolean cached = (isWifi && this.radio.isCachedOnDisk(cacheItem
                                            .fileName));
                                    if (cached) this.radio.audioCacheService.setItemCached(uri, true);
                                    else this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            } else if (this.radio.currentPlaylist != null) {
                if (this.radio.audioCacheService != null) {
                }
            }
            return success;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass changed something and wasn't cancelled.
            boolean success = (Boolean) result;
            if (!this.isCancelled() && success && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // neither result is reported to the user
            if (!"com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Keeps the control bar in step with AudioService broadcasts. Everything is ignored while the
     * service plays another list, so that playback doesn't touch this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio192413.this.isPlaylistActive()) return;
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                // valueOf throws if the STATE extra is absent or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped clears progress, shows play, stops blinking, and blanks a title that
                    // isn't already the no_track text.
                    case Stopped:
                        Radio192413.this.resetProgress();
                        Radio192413.this.updatePlayPauseButtons(false);
                        Radio192413.this.showTimeAndStopBlink();
                        String noTrackMessage = Radio192413.this.getString(R.string
                                .no_track);
                        if (Radio192413.this.statusText != null && !Radio192413.this.statusText.equals
                                (noTrackMessage)) Radio192413.this.setTrackTitle("");
                        break;
                    // Preparing shows the new title, shows pause ahead of actual playback and
                    // zeroes progress.
                    case Preparing:
                        if (Radio192413.this.audioService != null) {
                            String title = Radio192413.this.audioService.getNowPlayingText();
                            Radio192413.this.setTrackTitle(title);
                        }
                        Radio192413.this.updatePlayPauseButtons(true);
                        Radio192413.this.showTimeAndStopBlink();
                        if (Radio192413.this.seekBar != null) {
                            Radio192413.this.seekBar.setProgress(0);
                        }
                        Radio192413.this.setTimeText("0:00");
                        break;
                    // Playing reschedules the progress loop through updateNowPlayingUi.
                    case Playing:
                        Radio192413.this.updateNowPlayingUi();
                        Radio192413.this.updatePlayPauseButtons(true);
                        Radio192413.this.showTimeAndStopBlink();
                        break;
                    case Paused:
                        Radio192413.this.updatePlayPauseButtons(false);
                        Radio192413.this.startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play state follows.
                RecyclerView.Adapter adapter = Radio192413.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio192413.this.seekBar != null) {
                    // A SEEK_POSITION extra that isn't there reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    Radio192413.this.seekBar.setProgress(seekPosition);
                    Radio192413.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    Radio192413.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                final String NO_TRACK_MESSAGE = Radio192413.this.getString(R.string.no_track);
                // Empty text becomes the no_track message; other text arriving while stopped is
                // blanked unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = NO_TRACK_MESSAGE;
                } else if (Radio192413.this.audioService != null &&
                        Radio192413.this.audioService.getState() == AudioService.PlaybackState
                        .Stopped) {
                    if (statusText != null && !Radio192413.this.statusText.equals
                            (NO_TRACK_MESSAGE)) text = "";
                }
                Radio192413.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED passes the filter but isn't acted on; an ERROR message with
                // details replaces the title.
                String details = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (details != null) {
                    Radio192413.this.setTrackTitle(details);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playlist manager results; this is how an expandable list reaches the screen.
     * PLAYLIST_NOT_LOADED leads to a new expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service is connected
                // and holds no list or the same playlist as the old one.
                boolean samePlaylist = (Radio192413.this.audioService != null && (Radio192413.this.audioService
                        .getPlaylist() == null || Radio192413.this.audioService.getPlaylist()
                        .isSamePlaylist(Radio192413.this.currentPlaylist)));
                Playlist.RepeatMode repeatMode = Radio192413.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Radio192413.this.getShuffleMode();
                Playlist loadedPlaylist = Radio192413_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list gets repeat OFF and the current shuffle mode, is installed
                    // in the service and shown, and is saved back to its file.
                    Radio192413.this.currentPlaylist = loadedPlaylist;
                    Radio192413.this.currentPlaylist.repeatMode = repeatMode;
                    Radio192413.this.currentPlaylist.shuffleMode = shuffleMode;
                    Radio192413.this.applyPlaylist(Radio192413.this.currentPlaylist);
                    Radio192413.this.refreshPlaylistView();
                    Radio192413.this.savePlaylistState();
                    // A service that held no list or the same playlist is also given the new
                    // object directly.
                    if (samePlaylist) {
                        Radio192413.this.audioService.setPlaylist(Radio192413.this.currentPlaylist);
                        Radio192413.this.audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    Radio192413.this.updateNowPlayingUi();
                    // Restarts the paused-time blinking if the service is paused on this list.
                    if (Radio192413.this.audioService != null && Radio192413.this.isPlaylistActive() &&
                            Radio192413.this.audioService
                            .getState() == AudioService.PlaybackState.Paused)
                        Radio192413.this.startBlink();
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
                Radio192413.this.expandPlaylist();
            else if ("com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a loaded list but without saving, since the expansion request
                // asked the manager to save; the refresh animation stops even when no list came
                // back.
                boolean samePlaylist = (Radio192413.this.audioService != null && (Radio192413.this.audioService
                        .getPlaylist() == null || Radio192413.this.audioService.getPlaylist()
                        .isSamePlaylist(Radio192413.this.currentPlaylist)));
                Playlist.RepeatMode repeatMode = Radio192413.getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = Radio192413.this.getShuffleMode();
                Playlist expandedPlaylist = Radio192413_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio192413.this.currentPlaylist = expandedPlaylist;
                    Radio192413.this.currentPlaylist.repeatMode = repeatMode;
                    Radio192413.this.currentPlaylist.shuffleMode = shuffleMode;
                    Radio192413.this.applyPlaylist(Radio192413.this.currentPlaylist);
                    Radio192413.this.refreshPlaylistView();
                    if (samePlaylist) {
                        Radio192413.this.audioService.setPlaylist(Radio192413.this.currentPlaylist);
                        Radio192413.this.audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                Radio192413.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev531981.app502656.Radio192413.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED needs nothing; an ERROR broadcast stops the refresh animation only for
                // status ERROR_EXPANDING. valueOf throws on an unknown status name.
                String statusName =
                        intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio192413.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists the request is kept in
     * refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        } else this.refreshPending = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Builds share text for an item. Without a title the URI is used. With a title, whichever of
     * album, artist and year are present follow in parentheses, in that order and comma separated,
     * and a remote item's URI follows after a space. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". The result is wrapped in the listening_to
     * string, even when empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) text = item.uri;
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) text += year;

                    text += ")";
                } else text = title;

                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    String uri = item.uri;
                    text += uri;
                }
            }
        }
        text = this.getString(R.string.listening_to, text);
        return text;
    }
}
