/*
 * Shows a list of radio stations and controls their playback through a bound AudioService, which
 * it drives by sending it action intents. On create it builds the playlist from resource arrays,
 * or, when those arrays mark it expandable, asks Radio122572_PlaylistManager to load or expand it
 * and waits for that service's broadcasts. Between onStart and onStop three LocalBroadcastManager
 * receivers are registered: audio state keeps the buttons, title and time in step, and playlist
 * broadcasts swap in a new list and hand it to the service. Any auto-play request is settled by
 * whichever of onServiceConnected or refreshPlaylistAdapter first finds both the playlist and the
 * service present.
 */
package com.mivorio.dev531981.app502656;

import android.Manifest;
import android.app.Activity;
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

public class Radio122572 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * A single checker held in a static field and shared by every instance; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    /**
     * True when the track-type and track-file arrays make Playlist.isExpandable succeed. In that
     * case onCreate loads the list through the playlist manager instead of building it directly,
     * onStop saves it and onRestart reloads or re-expands it. The flag is kept in the saved
     * instance state.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager lbm;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * autoPlayPending is set only for a fresh launch that did not come from a notification, so a
     * rotation or a notification tap never restarts playback. autoPlayTrackIndex comes from the
     * "AutoPlayTrack" extra, with -1 meaning none, and takes priority over autoPlayPending.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * The last text given to setTrackTitle. It is saved and restored across recreation, and the
     * audio receiver compares it with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    private AudioService audioService;
    private Playlist playlist;
    private boolean startProgressWhenReady; // handle case where action layout item is not ready yet
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * is expandable, because refresh re-expands the list through the playlist manager.
     */
    private boolean needRefreshAction;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getStationId. It is later passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    private TextView currentTimeView;
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track-info dialog is open. When it is set, onCreate asks for a fresh playlist
     * (age 0), and onSaveInstanceState records the dialog's scroll offset. The dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The texts shown in the track-info dialog. showTrackInfo fills them for live streams and
     * callback2 fills them for tagged files; onPrepareDialog reads them, and they survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * and cleared when the lookup ends or is cancelled. It is saved as a parcelable so the lookup
     * can be restarted after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. onDestroy and the cancel handler of the progress dialog cancel it;
     * each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewBadHtml. A live stream whose uri equals this value skips the remote lookup and
     * shows its info with StreamInfo.empty() instead. The value is carried across recreation in
     * the saved state.
     */
    volatile String lastBadHtml;
    /**
     * The view inflated for the track-info dialog in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view to keep the reading position.
     */
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is rebuilt for a
     * configuration change; onPause clears it.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in cacheServiceConnection, and read by cachedFileExists, CacheSyncTask and the download,
     * cancel and delete menu actions. When it is null those actions fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Mirrors the cache connection: it is set on connect and cleared on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key must match on
     * both sides or the value silently comes back as its default (null, false or 0).
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * Any other id is passed on to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Cache files handed to AudioCacheService when it connects. CURRENT_CACHE_FILENAME becomes its
     * current file, and CACHE_FILENAME is loaded and merged into it.
     */
    private static final String CACHE_FILENAME = "Radio122572_cache.dat";
    private static final String PLAYLIST_FILENAME = "Radio122572_playlist.json";
    private static final String CURRENT_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Keys written by saveListState into this activity's own preferences. restoreListScroll reads
     * back only the list index.
     */
    private static final String PREF_LAST_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // Player type this activity hands to the audio service
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * The swatch color from onToolbarSwatchReady, applied as the background of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Switches for optional menu entries, all false as initialized. With these values
     * onCreateItemContextMenu adds only the track-info entry, and onCreateOptionsMenu removes the
     * share item. onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareInOptionsEnabled = false;

    /**
     * When the audio service connects, the playlist is reconciled with the service's queue. An
     * empty queue receives this activity's playlist. A queue with the same identity is adopted as
     * this activity's playlist, so the index and state shown match what is playing, and the
     * adapter is pointed at it. After that the pending auto-play request is settled.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder svc) {
            ServiceBinder binder = (ServiceBinder) svc;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            updateNowPlayingUi();

            if (audioService != null) {
                // When the service is paused on this playlist the time display starts blinking,
                // the same way the Paused broadcast does.
                boolean playingCurrent = isPlayingCurrentPlaylist();

                if (playingCurrent && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing queued, so this list becomes its queue with the radio
                // player type. setAutoPlay gets isAudioCacheEnabled(), which is false here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's copy of the playlist for this activity
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                    isAudioCacheEnabled();

                    AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(servicePlaylist);
                    }
                }

                isAudioCacheEnabled();

                // Auto-play may start only if the service is stopped, or is paused on a different
                // playlist. A track that is playing, or a paused track from this same list, is
                // never interrupted. Example: if the service is paused on this list, canAutoPlay
                // is false and nothing restarts.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index wins over the generic request. Both flags are cleared
                // whether or not playback started, so a later refreshPlaylistAdapter cannot start
                // it again. The return skips the first-track branch.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                // A fresh launch with no index plays the first track, under the same
                // stopped-or-other-list rule.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy sets it
        // to null.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects it is told which cache file is current and merges the saved
     * cache file into it. The flag lets other code tell that the binding is live.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder svc) {
            ServiceBinder binder = (ServiceBinder)svc;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceBound = true;
            audioCacheService.setCurrentFilename(CURRENT_CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            isAudioCacheEnabled();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The pending ad load is dropped together with the cache binding.
            pendingLoad = null;
            isAudioCacheEnabled();
        }
    };

    /**
     * pendingRequestType and pendingTrackIndex remember a set-as-sound request while the user
     * visits the write-settings screen or answers the permission prompt. -1 means nothing is
     * pending, and every exit path resets both together.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private AdLoader pendingLoad;

    /**
     * Builds the analytics event name, "radio_event", by lowercasing the type word and adding the
     * suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches for this screen: no seek bar, the time display and the now-playing
     * text on, and the audio cache off.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Checks for a cached file only when the cache service is bound and the path is non-empty. The
     * path is resolved through getCachePath before the file system is checked.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Builds the share label. item.title leads, and album, year and item.artist follow in
     * parentheses, joined by ", " and skipping empty parts. Example: title "Jazz FM", album
     * "Live", empty year and artist "Blues" give "Jazz FM (Live, Blues)". With no extra parts the
     * title stands alone, and a remote item adds " " followed by its uri. If the title is empty,
     * the uri alone is used.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String artist = item.title;
            if (artist != null && artist.length() > 0) {
                String album = item.album;
                String year = item.year;
                String genre = item.artist;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;

                if (haveAlbum || haveYear || haveGenre) {
                    text = artist + " (";

                    if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", ";
                            text += year;
                            if (haveGenre) {
                                text += ", ";
                                text += genre;
                            }
                        } else if (haveGenre) {
                            text += ", ";
                            text += genre;
                        }
                    } else if (haveYear) {
                        text += year;
                        if (haveGenre) {
                            text += ", ";
                            text += genre;
                        }
                    } else {
                        text += genre;
                    }
                    text += ")";
                } else {
                    text = artist;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String title = item.uri;

                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Every result, including an empty one, is wrapped in the listening_to format string with
        // the label as its argument.
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122572_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Passes this activity and the "material" key to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The candidate parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs on every start. It reads the player type from PodcastPreferences, binds to the audio
     * service once, and registers the three local receivers. onStop undoes each of these, so one
     * start and stop pair leaves nothing behind.
     */
    @Override
    public void onStart(){
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice. onStop unbinds when either flag is set.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // A receiver is created only when its field is null, and onStop sets the field back to
        // null after unregistering. Each receiver is therefore registered at most once at a time.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null){
                lbm.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null){
                lbm.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null){
                lbm.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If audioService still holds a reference from an earlier binding, the controls are
        // refreshed at once. Otherwise the method returns without changes and onServiceConnected
        // does the refresh.
        updateNowPlayingUi();
    }

    @Override
    public void onStop(){
        super.onStop();

        // An expandable playlist is saved on stop, but not while the manager is still saving or
        // expanding, which would overlap that work.
        if (playlistExpandable && !Radio122572_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound even while it is still binding, so no connection outlives the
        // visible activity.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            lbm.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            lbm.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            lbm.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // updateNowPlayingUi writes the title only when trackTitleView is null. Clearing it makes
        // the next refresh read the now-playing text again and look the view up afresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callbacks find no item. The blink timer is stopped
        // so it stops touching the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkController.stop();

        super.onDestroy();
    }

    /**
     * Refreshes the controls only when the service is playing this activity's playlist. A position
     * of -1 is shown as "0:00". While playback continues, progressUpdater is posted after 1000 ms
     * and then reposts itself every second until the service stops playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                String currentTimeText = "";

                if (currentTime != -1) {
                    currentTimeText = TimeFormatter.format(currentTime);
                } else {
                    currentTimeText = "0:00";
                }
                setCurrentTime(currentTimeText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and current track are written to preferences on every pause, so
        // restoreListScroll can bring them back.
        saveListState();
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The maximum age is given in milliseconds. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second of these makes PlaylistManagerReceiver expand the list
     * instead.
     */
    private void loadPlaylist(long maxDataAge) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.action.LOAD", null,
                this, Radio122572_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDataAge);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a lookup is in progress. In onCreate its presence sets
        // saveState, which forces a fresh playlist load.
        if (trackInfoItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while that dialog is showing.
        // Otherwise the stored trackInfoScrollY is left as it was.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR,  trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first because onStart, which always follows onCreate, registers the receivers
        // through it.
        lbm = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio122572_activity_title);

        // The radio controls are inflated into the stub. setInflatedId(View.NO_ID) lets the
        // inflated root keep the id given in its own layout. The stub is hidden only if inflation
        // returns nothing.
        ViewStub music = (ViewStub) findViewById(R.id.music_controls);
        if (music != null) {
            music.setLayoutResource(R.layout.radio_controls);
            music.setInflatedId(View.NO_ID);
            View inflated = music.inflate();
            if (inflated == null) {
                music.setVisibility(View.GONE);
            }
        }

        // The control buttons are looked up once and route their clicks to onClick.
        // updatePlayPauseButtons repeats the same lazy lookup.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so RecyclerView can skip a full relayout when items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean saveState = false;

        if (accentColor == -1) {
            accentColor = AppUtils.getStationId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);

            AudioItem settingInfoAudioItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // A lookup was in progress at save time, so trackInfoItem comes back. Together with
            // showingTrackInfo, this asks for a fresh playlist below.
            if (settingInfoAudioItem != null) {
               trackInfoItem = settingInfoAudioItem;
               saveState = true;
            }

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // The saved status text comes back into the title view before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a rotation gives a non-null savedInstanceState, and a notification tap sets
        // fromNotification. In both cases autoPlayPending is false and playback is left alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded through it, and any other list is
        // built here directly from the four resource arrays. When the manager is busy, its own
        // broadcast will deliver the list.
        if (!Radio122572_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio122572_track_types, R.array.Radio122572_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day-old playlist is accepted unless track info is being restored
                long maxDataAge = 24*60*60*1000;
                // The normal limit is 24*60*60*1000 = 86,400,000 ms. When the track-info dialog
                // was showing, or a lookup was in progress, 0 is passed instead.
                if (showingTrackInfo || saveState) {
                    maxDataAge = 0;
                }
                loadPlaylist(maxDataAge);
            } else {
                // The built list uses the same folder, the AUTOMATIC expand mode, the saved
                // shuffle order, repeat OFF and the class name as id. expandPlaylist builds with
                // the same settings, so both paths produce lists with one id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio122572/radio_playlist_28";
                Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Radio122572_track_files,
                        R.array.Radio122572_track_titles, R.array.Radio122572_track_descriptions,
                        R.array.Radio122572_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getPlaybackOrder();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The expandable flags are recomputed only for a fresh create. After recreation the
            // restored values stand. The spinner is shown while the manager is still expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio122572_track_types, R.array.Radio122572_track_files);
            }

            if (Radio122572_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this activity has focus the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * With -1 the color comes from the toolbar theme's primary color. When no such theme exists,
     * primaryColor keeps its earlier value, which starts as 0xdfffffff. The play, pause and stop
     * icons are tinted with SRC_IN, which keeps each icon's shape but replaces its color. The
     * title and time texts take the same primary color.
     */
    private void applyThemeColors(int accentColor2) {
        if (accentColor2 == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor2 = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = accentColor2;
            }
        } else {
            primaryColor = accentColor2;
        }

        secondaryColor = primaryColor;

        // secondaryColor starts as the primary color and is replaced by the theme's secondary
        // color whenever a toolbar theme exists.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private int lastRotation = -1;

    /**
     * The adapter is created once and after that only receives the new playlist, so the
     * RecyclerView keeps its layout manager and state. The scroll position is then restored from
     * preferences. Auto-play follows the same rules as onServiceConnected. If the service is not
     * bound yet, both flags are left for onServiceConnected to settle.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int playListResourceId = R.layout.audio_list_row_radio122572;
            AudioListAdapter adapter =
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            playListResourceId);

            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending){
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            } else {
                // Neither an index nor a pending request is set, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only when both sides exist and the service's queue has this playlist's identity. It
     * gates the control refreshes and the audio broadcasts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Created with the activity on the main thread. Lookup callbacks post to it so that dialog and
     * view changes run on that thread.
     */
    private final Handler handler = new Handler();

    private boolean blinkVisible = false;

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the time view. blinkVisible starts false, so the first tick
                // hides the view and the next one shows it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A single tick reads the position, writes it to the seek bar when one is attached, and always
     * writes it to the time text. It reposts itself after 1000 ms only while the service is
     * playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                int currentTimeMillis;
                String currentTimeText;
                if (seekBar != null) {
                    currentTimeMillis = audioService.getPosition();
                    if (currentTimeMillis != -1) {
                        currentTimeText = TimeFormatter.format(currentTimeMillis);
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTime(currentTimeText);
                    } else {
                        currentTimeText = "0:00";
                        seekBar.setProgress(currentTimeMillis);
                        setCurrentTime(currentTimeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    isTimeDisplayEnabled();
                    currentTimeMillis = audioService.getPosition();
                    if (currentTimeMillis != -1) {
                        currentTimeText = TimeFormatter.format(currentTimeMillis);
                        setCurrentTime(currentTimeText);
                    } else {
                        currentTimeText = "0:00";
                        setCurrentTime(currentTimeText);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    @Override
    public void onItemClick(int position) {
        // A negative position such as RecyclerView's -1 (NO_POSITION) means the row is no longer
        // bound, so the click is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's index, then plays the adapter's item at the same position; this relies
     * on adapter positions matching playlist indexes. The service gets this list, the radio player
     * type and autoPlay false before the play intent. trackTitleView is cleared so the title is
     * refreshed, and the service is bound with the same intent if it is not bound yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (audioAdapter != null) {
            item = audioAdapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);

                startService(playIntent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist itself is handed to the manager through
     * its static setter, which must happen before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.action.SAVE", null,
                this, Radio122572_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio122572_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play sends the current index, or 0 without a playlist. Prev and next go to the service only
     * when it is playing this list; otherwise they move the local index and redraw the rows. The
     * shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The repeat indicator cycles OFF,
     * then ONE_TRACK, then ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra(
                        "com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause){
            if (audioService != null){
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop){
            if (audioService != null){
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev){
            // If the service is busy with another list, only the local index moves, so the
            // highlighted row changes without affecting playback. A missing playlist is reported
            // with a toast.
            if (isPlayingCurrentPlaylist()) {
                Intent backwardIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(backwardIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id ==R.id.next){
            if (isPlayingCurrentPlaylist()) {
                Intent forwardIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(forwardIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaybackOrder();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF. Example: with no playlist a tap
            // sets ONE_TRACK and shows the repeating_current_song toast.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Share is kept only when shareInOptionsEnabled is set. Refresh is kept only for expandable
     * playlists, and if a spinner start was requested before the menu existed it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInOptionsEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * If the menu item does not exist yet, the request is recorded in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner once the item is created. The flag is saved across
     * recreation, so the spinner also survives a rotation.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
       } else {
            startProgressWhenReady = true;
       }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later onCreateOptionsMenu does
     * not start a spinner that is no longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;

        // The shuffle cases leave handled false, so the superclass also receives those items. The
        // repeat cases count as handled only when a playlist exists.
        switch (item.getItemId()){
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                setPlaybackOrder(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaybackOrder(mode, null);
                break;
            }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();

                handled = true;
                break;
            // The scroll position is saved before the list is expanded, so the new adapter
            // contents open where the user was.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Prefers the service's now-playing text when it has a track, skipping the no_track
            // placeholder and adding the uri for a remote item. Without a track it uses the label
            // of the playlist's current item. If all of these are empty it falls back to
            // listening_to with the app name.
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += item1.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareMessage = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null){
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Gives the manager an empty playlist built with the same settings as onCreate, plus the
     * resource array ids it should expand from. SAVE_AFTER_EXPANDING makes it save the result. The
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio122572_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio122572/radio_playlist_28";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio122572_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio122572_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio122572_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio122572_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio122572_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Only expandable lists are checked. If the manager last expanded, the list is expanded again;
     * if it last saved, it is loaded with the one-day limit. Any other status leaves the list
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio122572_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint(){
    }

    /**
     * The track-info dialog gets a fresh view, kept in trackInfoView for onPrepareDialog. Its OK
     * and cancel handlers clear showingTrackInfo so the dialog is not reopened from saved state.
     * Cancelling the progress dialog stops the lookup and removes that dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder doneBuilder = new AlertDialog.Builder(this)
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
                        });

                dialog = doneBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task in flight leaves trackInfoItem and the dialog
                        // alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO){
            // Each section (artist, album, year, shoutcast, description) has a heading, a rule
            // line and a text. All three are shown when the text is non-empty and removed with
            // GONE when it is not, so empty sections leave no gap.
            if (showingTrackInfo && trackInfoView != null){
                TextView tv;
                View div;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title;

                    // A null or empty title is replaced by the track_has_no_title string, so the
                    // title line always shows something.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }

                    tv.setText(title);
                }

                div = trackInfoView.findViewById(R.id.artist_heading);
                View div2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (div2 != null) {
                        div2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (div2 != null) {
                        div2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.album_heading);
                div2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (div2 != null) {
                        div2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (div2 != null) {
                        div2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.year_heading);
                div2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (div2 != null) {
                        div2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (div2 != null) {
                        div2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.shoutcast_heading);
                div2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (div2 != null) {
                        div2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (div2 != null) {
                        div2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                div = trackInfoView.findViewById(R.id.description_heading);
                div2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (div != null) {
                        div.setVisibility(View.VISIBLE);
                    }
                    if (div2 != null) {
                        div2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog's layout has measured
                        // the description. A direct scrollTo at this point could land before the
                        // content exists.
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
                } else {
                    if (div != null) {
                        div.setVisibility(View.GONE);
                    }
                    if (div2 != null) {
                        div2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starting the progress dialog starts the lookup. onCreate restores trackInfoItem
            // after recreation, so when this dialog is shown again the lookup restarts from that
            // item.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // A live stream whose uri differs from lastBadHtml goes to RemoteInfoTask through
                // the track resolve listener. A stream whose uri equals lastBadHtml shows at once
                // with StreamInfo.empty().
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio122572TrackResolveListener callback = new Radio122572TrackResolveListener(this, item);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Files and non-live urls read their tags through AssetInfoTask or
                    // StreamInfoTask, and both end in callback2.
                    trackInfoItem = item;

                    TrackInfoCallback callback2 = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo assetInfo) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        if (assetInfo == null) {
                                            Toast.makeText(
                                                    Radio122572.this,
                                                    R.string.track_info_not_available,
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }

                                        // A tag title wins only when it is non-empty; otherwise
                                        // the playlist title is used. Files carry no stream
                                        // statistics, so the shoutcast section is emptied and
                                        // hidden, and the description comes from the playlist
                                        // item.
                                        trackInfoTitle = assetInfo.title != null && assetInfo.title.length() > 0
                                                ? assetInfo.title : item.title;
                                        trackInfoArtist = assetInfo.artist;
                                        trackInfoAlbum = assetInfo.album;
                                        trackInfoYear = assetInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder. Example: folder
                    // "Radio122572/radio_playlist_28" and uri "track.mp3" give
                    // "Radio122572/radio_playlist_28/track.mp3". Without a playlist the same
                    // default folder is assumed.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback2);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetPath = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : "Radio122572/radio_playlist_28";
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(
                                                Radio122572.this,
                                                R.string.track_info_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask urlInfoTask = new StreamInfoTask(callback2);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is dismissed and a short toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(
                                    Radio122572.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * The group id encodes the action and the item id carries the playlist position, which
     * onContextItemSelected reads back. Menu.FIRST is 1, so the groups are 6 for track info and 1,
     * 2, 3 and 4 for ringtone, notification, alarm and share. The ringtone entry also needs a
     * phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position, and -1 goes to the superclass. Groups 11 to 19 handle
     * cache and playback actions that onCreateItemContextMenu does not add here. The three sound
     * groups take the write-settings route first when the system setting cannot yet be written.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        int requestType;
        Intent intent;

        switch (groupId) {
            // Group 6 stores the item and shows the progress dialog. onPrepareDialog then starts
            // the actual lookup.
            case ((Menu.FIRST + 5)):
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        trackInfoItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case Menu.FIRST:
                if (ringtoneMenuEnabled) {
                    requestType = REQUEST_PERMISSION_SET_RINGTONE;

                    if (canWriteSettings()) {
                        setAsSoundWithPermission(requestType, position);
                    } else {
                        setAsSoundWithWriteSettings(requestType, position);
                    }
                }
                break;
            case Menu.FIRST + 1:
                if (notificationMenuEnabled) {
                    requestType = REQUEST_PERMISSION_SET_NOTIFICATION;

                    if (canWriteSettings()) {
                        setAsSoundWithPermission(requestType, position);
                    } else {
                        setAsSoundWithWriteSettings(requestType, position);
                    }
                }
                break;
            case Menu.FIRST + 2:
                if (alarmMenuEnabled) {
                    requestType = REQUEST_PERMISSION_SET_ALARM;

                    if (canWriteSettings()) {
                        setAsSoundWithPermission(requestType, position);
                    } else {
                        setAsSoundWithWriteSettings(requestType, position);
                    }
                }
                break;
            case Menu.FIRST + 3:
                if (shareMenuEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String shareMessage = buildTrackLabel(item1);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and then play. The play intent is wrapped in a PendingIntent for the cache
            // service to fire once the download finishes. Each PendingIntent gets its own code
            // from RequestCodes.next(), because PendingIntents that differ only in extras would
            // otherwise be treated as one. A bound cache service is called directly; otherwise it
            // is started with the DOWNLOAD action and the AUTOPLAY extras.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        // Only downloadable items that are not live streams qualify; any other
                        // item is ignored without a message.
                        if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;

                            Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio122572_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio122572_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item1.uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio122572.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download only. A bound service queues it directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY false is sent.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                            Intent downloadIntent;
                            if (audioCacheService == null) {
                                downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            } else {
                                audioCacheService.enqueueDownload(item1.uri);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and reset act on the service only when the selected row is the current
            // track of the list the service is playing. Example: if the service plays this list at
            // index 2, pausing row 5 does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack = isSameList && playlist.isCurrentIndex(position);

                    if (isSameTrack) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null){
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack = isSameList && playlist.isCurrentIndex(position);

                    if (isSameTrack) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // On the current track, reset rewinds the service and zeroes the cached progress. On
            // any other row only the cached progress is zeroed, which needs the cache service. The
            // rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack = isSameList && playlist.isCurrentIndex(position);

                    if (isSameTrack) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        update = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            update = true;
                        }
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service directly, or otherwise through a DELETE
            // intent carrying the item's uri.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        Intent deleteIntent;

                        if (audioCacheService == null) {
                            deleteIntent = new Intent(
                                    "com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(item1.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml; true for any other value.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The three sound codes double as request types and as permission request codes, so
     * onRequestPermissionsResult can tell the sound type from the code alone. 50 marks the return
     * from the write-settings screen and differs from all three.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request before asking. OK opens the system write-settings screen for this
     * package, and onActivityResult then continues the request. Cancel, back and any other button
     * clear the stored request.
     */
    private void setAsSoundWithWriteSettings(int requestType, int trackIndex){
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    default:
                    case AlertDialog.BUTTON_NEUTRAL:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case AlertDialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                callback,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the request, then checks storage permission. If it is missing, the user is either
     * shown a rationale or asked directly, with requestType as the request code so the answer maps
     * back to a sound type. If the permission is already granted the sound is set immediately and
     * the stored request is cleared.
     */
    private void setAsSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                // Explain to the user why the file has to be written to external storage
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            default:
                            case AlertDialog.BUTTON_NEUTRAL:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case AlertDialog.BUTTON_POSITIVE:
                                // pendingRequestType still holds requestType at this point,
                                // because only the negative, neutral and cancel paths reset it.
                                ActivityCompat.requestPermissions(Radio122572.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        callback,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType){
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On return from the write-settings screen the permission is checked again. If it was granted
     * and a request is stored, the storage-permission step continues with it; otherwise the stored
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The track comes from pendingTrackIndex, because the permission result carries only the code.
     * Both stored values are reset afterwards whatever the result, including for codes handed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_SET_RINGTONE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        } else if (requestCode == REQUEST_PERMISSION_SET_NOTIFICATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        } else if (requestCode == REQUEST_PERMISSION_SET_ALARM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns true when no TelephonyManager is available and false only for PHONE_TYPE_NONE, such
     * as on a device without a phone radio.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * a phone radio for ringtones. Each failure ends in its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(position)){
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);

                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names, and any other value throws
     * IllegalArgumentException. Every caller in this class passes one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }

        return name;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Activity ownerActivity = this;
        DialogInterface.OnClickListener localListener = buttonListener;

        AlertDialog alert = new AlertDialog.Builder(ownerActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, localListener)
                .setNegativeButton(android.R.string.cancel, localListener)
                .setOnCancelListener(cancelListener)
                .create();

        alert.show();
    }

    /**
     * A single Toast is reused, so a quick series of mode changes replaces the shown text instead
     * of queuing toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The time view is looked up on first use and cached. onStop does not clear it, unlike
     * trackTitleView.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Ends a live-stream lookup. The lookup state is cleared at once, and the dialog texts are
     * built on the main thread. A song title is appended to the station title after two line
     * separators. Example: "Station" and "Song" give "Station", a blank line, then "Song".
     * Listener, peak, maximum and bitrate lines fill the shoutcast section, and the artist, album
     * and year sections are emptied.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String extraInfo = "";

                    // The reference comparison treats the object returned by StreamInfo.empty() as
                    // no data. A null info also falls back to the plain item title.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and anything else as online.
                        extraInfo =
                                getString(
                                        info.status != 0 ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = extraInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is
     * left to cancel and no item waits for its info.
     */
    static void clearTrackInfoState(Radio122572 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio122572 radio) {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio122572 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest text.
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
     * Broadcasts are ignored unless the service is playing this activity's playlist. STATE_CHANGED
     * updates the buttons, the blinking and the title for the new state, then redraws every row so
     * row indicators follow. Position updates refresh the time, NOW_PLAYING_TEXT_CHANGED sets the
     * title, and an error message replaces it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()){
                return;
            }

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop clears the title unless it already shows the no_track
                        // placeholder, so that placeholder stays visible.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");

                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                       }
                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the service is stopped,
                // any other text is replaced by an empty title unless the placeholder is already
                // shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped){
                    if (statusText != null){
                        if (!statusText.equals(getString(R.string.no_track))){
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background. The theme value
     * is passed to applyThemeColors as its color argument.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(theme);
    }

    /**
     * Reconciles the cache records with the files on disk and with the service's playback, off the
     * main thread. A file only counts as present when downloads are allowed. Cached records whose
     * file is missing are unmarked. DOWNLOADED records are marked cached or reset to NONE. QUEUED
     * items are queued again on wifi. PLAYING or STREAMING records of other items become STOPPED.
     * The current item takes the service's playing, streaming or paused state. The loop stops
     * early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio122572 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean hasChanges = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean mobileAllowed = NetworkState.isDownloadAllowed();
                boolean wifiAllowed = NetworkState.isWifi();

                AudioItem currentAudioItem;

                if (activity.audioService != null) {
                    String uri;

                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // so no row of this list is treated as the current track.
                    currentAudioItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()){
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean exists = mobileAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = mobileAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (wifiAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()){
                                    CacheItem.CacheState state =
                                        activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;

                                    activity.audioCacheService.setItemState(
                                        uri,
                                        state);
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left
                    // unchanged.
                    String uri;
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()){
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    boolean exists = mobileAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = mobileAllowed && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return hasChanges;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object obj) {
            Boolean hasChanges = (Boolean) obj;

            if (!isCancelled()) {
                if (hasChanges) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    // Hands the new playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service's queue belongs to a different playlist, unless that queue
        // matches the current playlist. The queue's index is kept if it still points at the
        // service's current item. Otherwise the item is searched in the new list, first by item
        // and then by uri. Example: found at 5 gives index 5; not found gives -1, and the new
        // list's index is left alone. A null queue simply receives the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist queue = audioService.getPlaylist();

            if (queue != null) {
                Playlist.prepare();

                if (!queue.matches(playlist)) {
                    if (!queue.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = queue.getCurrentIndex();

                    if (trackIndex == -1
                            || !AudioItem.areSame(queue.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        // Find the current item in the new list, first by item, then by uri
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs against the old playlist before it is replaced. It is true if the
                // service had no playlist or was on this one, and in that case the loaded list is
                // handed over again below.
                boolean isSamePlaylist = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isSamePlaylist = true;
                     }
                }

                // Every loaded or expanded list starts with repeat OFF and the shuffle order saved
                // in preferences, whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Radio122572_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // A loaded list is saved again right away. The expanded branch below skips
                    // this because the expand request already asked the manager to save.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlayingUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }

                    isAudioCacheEnabled();
                }
            } else if ("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isSamePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Radio122572_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    isAudioCacheEnabled();
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio122572.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a handler, which stops the spinner. valueOf throws for
                // a status name it does not know.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusString != null){
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status){
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the order to this playlist and to the service's queue, then stores its name under
     * PLAYLIST_MODE. commit writes synchronously, so getPlaybackOrder sees the value at once. The
     * toast text is shown only when non-empty, so menu callers that pass null stay silent.
     */
    private void setPlaybackOrder(
            Playlist.ShuffleMode shuffleMode,
            String toast) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist queue = audioService != null ?
                audioService.getPlaylist() :
                null;

        if (queue != null) {
            queue.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the service and on this playlist and stores its name under REPEAT_MODE.
     * Lists loaded or built in this class still start with RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A named preferences file, separate from getPreferences, so shuffle and repeat are kept apart
     * from this activity's list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved name wins. After it come this playlist's order, then the service's order, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;

        SharedPreferences prefs = getAudioPreferences();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            playbackOrder = Playlist.ShuffleMode.valueOf(saved);
        }

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * With nothing saved the list scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LAST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, which is saved as 0. The playlist's player state and current index
     * are stored with it. Nothing is written without a layout manager.
     */
    private void saveListState() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_LAST_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        ed.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Pause is shown only while the service is playing this activity's playlist; in every other
     * case play is shown. Example: while the service plays a list from another screen, this screen
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCorrectPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCorrectPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCorrectPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks that the activity is being rebuilt for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
}
