/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through
 * AudioService. Buttons and menu actions start the service with action intents, and the service's
 * local broadcasts come back through AudioServiceReceiver to update the title, time, seek bar and
 * play/pause buttons. The playlist is built straight from resource arrays, or, when expandable,
 * requested from Radio255282_PlaylistManager with LOAD and EXPAND intents whose broadcasts
 * PlaylistManagerReceiver turns into the shared playlist field. onStart binds the service and
 * registers three receivers, onStop saves, unbinds and unregisters them, and playlist and
 * audioService are read by callbacks, receivers, click handlers and CacheSyncTask alike.
 * Track-info dialogs and a permission-gated ringtone flow hang off the context menu.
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

import com.mivorio.dev531981.app502656.Playlist.AdvanceReason;
import com.mivorio.dev531981.app502656.Playlist.ExpandMode;
import com.mivorio.dev531981.app502656.Playlist.PlaylistBuilder;
import com.mivorio.dev531981.app502656.Playlist.RepeatMode;
import com.mivorio.dev531981.app502656.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio255282 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Keys into the instance-state Bundle: onSaveInstanceState writes each of them and onCreate
     * reads them back, so a key changed in one place must change in the other or the value comes
     * back as null, false or zero after rotation.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Unlike the keys above, this one names an entry in the activity's own SharedPreferences,
     * written by saveScrollPosition and read by restoreScrollPosition, so the first visible row is
     * kept beyond one instance of the screen.
     */
    private static final String STATE_LIST_INDEX = "listIndex";

    /**
     * Read from the launching intent in onCreate; the default -1 means no track was asked for, and
     * any value of 0 or more is played once, by whichever of onServiceConnected or
     * refreshTrackList first has both a playlist and a service.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids for showDialog: onCreateDialog builds the dialog once per id and onPrepareDialog refills
     * it on every show, which is where the track-info lookup actually starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three codes are both the storage-permission request codes and the sound type that
     * setSoundWithPermission and onRequestPermissionsResult dispatch on; the write-settings code
     * is matched in onActivityResult and must differ from them.
     */
    private static final int REQ_CODE_NEW_RINGTONE = 1;
    private static final int REQ_CODE_NEW_NOTIFICATION = 2;
    private static final int REQ_CODE_NEW_ALARM = 3;
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_MENU_ID = 2;
    private static final int ALARM_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int TITLE_INFO_MENU_ID = 6;
    /**
     * Every context-menu item carries the track position as its item id, so onContextItemSelected
     * picks the action from the group id alone; all these group values must stay distinct from
     * each other.
     */
    private static final int FILE_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int FILE_CACHE_DOWNLOAD = 12;
    private static final int FILE_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int FILE_CACHE_PLAY = 14;
    private static final int FILE_CACHE_PLAY_TRACK = 15;
    private static final int FILE_CACHE_PAUSE = 16;
    private static final int FILE_CACHE_STOP = 17;
    private static final int FILE_CACHE_RESET = 18;
    private static final int FILE_CACHE_DELETE = 19;

    /**
     * Filled once in onCreate from AppUtils.getStationId while still -1, then handed to
     * AppUtils.getAppName to build the share text when nothing better is known.
     */
    int fallbackIndex = -1;
    /**
     * Remember which sound type and which track are waiting on a permission dialog or the system
     * settings screen; -1 in either means nothing is pending, and onActivityResult resumes only
     * when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Kept as given until applyToolbarColors finds either a tint passed in or a toolbar theme to
     * take a color from.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * bindRequested turns true as soon as bindService is called, serviceBound only once
     * onServiceConnected runs; onStop unbinds when either is set, so a bind still in flight is
     * undone too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The first four gate context-menu entries in onCreateItemContextMenu and the matching actions
     * in onContextItemSelected; shareActionEnabled decides in onCreateOptionsMenu whether the
     * toolbar share item is kept or removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;

    private View trackInfoView;    // View shown in the track info dialog
    /**
     * Filled by showTrackInfo, read by onPrepareDialog to fill the info dialog, and written to and
     * restored from the instance state so the dialog survives rotation with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Taken from the dialog's scroll view in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo and prepareTrackInfoDialog reset it to 0 for a
     * new track.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK or cancel listener clears it; onPrepareDialog
     * fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on every blinkTimer tick, so the time label alternates between visible and
     * invisible.
     */
    private boolean trackInfoBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from lookup callbacks
     * run on the main thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    AudioItem pendingTrackInfoItem;    // Item whose track info is being fetched
    /**
     * The lookup now running for pendingTrackInfoItem; the progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a write on one thread is seen by a read on another; isNewBadHtml compares a
     * stream URI with it, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows. It is replaced by PlaylistManager broadcasts, and by the
     * service's own instance when onServiceConnected finds the service already holds the same
     * playlist, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Chooses between loading through the playlist manager and building from resources in
     * onCreate, and also gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it starts track 0 at most
     * once and is cleared whether or not anything played.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    /**
     * Views are looked up lazily through findViewById and cached; onStop drops trackTitleView and
     * seekBar, and playTrack drops trackTitleView so the next updatePlaybackUi rewrites the title
     * from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when refreshActionNeeded holds; null otherwise, in which
     * case refresh progress is remembered in startProgressWhenReady instead of shown.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh-progress request made before the options menu exists;
     * onCreateOptionsMenu replays it through showRefreshAction once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private boolean refreshActionNeeded;

    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a sync does not outlive the visible screen.
     */
    private Radio255282.CacheSyncTask syncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private String statusText;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader cacheStatusHandler;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is unwrapped to the service instance; audioService can still be null
            // after this, which every later use in this callback checks for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-off below; it does nothing unless the service already
            // plays this screen's playlist.
            updatePlaybackUi();
            // A service found paused on this playlist resumes the blinking time label that
            // AudioServiceReceiver would have started on the Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Three cases: the service has no list or an empty one, so it gets this screen's list;
            // it holds the same playlist, so the screen adopts the service's instance and its
            // current index and state; or it plays another list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The value 3 is set on every hand-off in this class and also sent as the
                    // PLAYER_TYPE extra, so it must stay the same everywhere.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must point at the adopted instance or rows would show
                            // the old list's current track.
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                // Auto-play only starts when the service is stopped or paused on some other list;
                // for example AutoPlayTrack 4 with a stopped service plays track 4, while a
                // service paused on this list starts nothing. Both flags clear either way, so the
                // attempt happens once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy nulls it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Marks the cache service bound and sets its current file before merging this screen's
            // cache file into it; the two calls run in this order on every connect.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService audioCacheService2 =
                    audioCacheService;
            audioCacheService2.setCurrentFilename("audio_cache.dat");
            AudioCacheService audioCacheService3 =
                    audioCacheService;
            audioCacheService3.loadAndMerge("Radio255282_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheStatusHandler is dropped along with the binding.
            cacheBound = false;
            cacheStatusHandler = null;
        }
    };
    private boolean cacheBound;
    private int displayRotation = -1;
    /**
     * Each tick flips the time label: starting from false, the first tick hides it and sets the
     * flag true, the next shows it again. The receiver starts the timer on pause and stops it on
     * preparing, playing and stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        trackInfoBlinkOn ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop. A position of -1 means none is known and is shown as 0:00; it posts
     * on the seek bar when one exists, else on the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio255282.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio255282.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio255282.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio255282.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static boolean initialized = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker mivorioChecker = new MivorioActivity.ParentChecker();

    /**
     * Handles the control buttons; play, pause and stop only act once a service is bound, and prev
     * and next fall back to moving the local cursor when the service is playing another list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the TRACK_INDEX
                    // extra, the current index or 0 with no playlist, refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list the service moves; otherwise only the local
                // cursor moves and the list redraws so the highlighted row follows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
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
                // Any mode other than SEQUENTIAL is switched to SEQUENTIAL, and SEQUENTIAL to
                // SHUFFLE; the chosen mode is written to preferences, so it persists.
                ShuffleMode newMode = getPlaylistMode();
                if (newMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // mode reads as OFF, so the first tap still selects ONE_TRACK.
                RepeatMode newMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (newMode) {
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
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio255282_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion: an empty playlist with this screen's folder, shuffle mode and id
     * is published through setCurrentPlaylist, then the EXPAND intent names the resource arrays
     * and file to fill and save it. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast
     * in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent baseIntent = new Intent("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio255282_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = "Radio255282/radio_playlist_1";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        // The same id is used by the resource-built list in onCreate, so both paths give the
        // playlist the same id.
        builder.id = getClass().getName();
        PlaylistBuilder playlistBuilder = builder;
        Playlist plist = playlistBuilder.build();
        Radio255282_PlaylistManager.setCurrentPlaylist(plist);

        baseIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio255282_track_files);
        baseIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio255282_track_titles);
        baseIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio255282_track_descriptions);
        baseIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio255282_track_types);

        baseIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio255282_playlist.json");
        baseIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(baseIntent);
        // Progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop calls
        // hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so rows keep
     * their adapter across reloads; it does nothing before recyclerView is set in onCreate.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio255282);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveScrollPosition, so a refresh or reload returns to where
        // the user was.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play only starts when the service is stopped, or is paused on some other
                // playlist. It never restarts a track the service is already paused on for this
                // list. The flags are cleared either way, so auto-play is tried at most once.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Builds share text from an item. A title with extras gets them in parentheses, artist first:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item
     * appends a space and its URI; with no title, the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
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
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Always wrapped in the listening_to string, even with a null item, where the argument is
        // just the empty text.
        String message = getString(R.string.listening_to, text);
        return message;
    }

    /**
     * A fixed preferences file, separate from the per-activity file used for the scroll position,
     * holding the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Sets the mode on the screen's list and on the service's list, which may be the same object,
     * then stores its name so getPlaylistMode returns it later; a null or empty message, as the
     * menu path passes, shows no toast.
     */
    private void setPlaylistMode(ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service takes the mode through its setter and the local list through the field; the
     * stored name survives restarts, though playlist loads in PlaylistManagerReceiver reset the
     * list's own mode to OFF.
     */
    private void setRepeatMode(RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins; with none, the mode comes from the playlist, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        ShuffleMode shuffleMode = (modeName != null) ? ShuffleMode.valueOf(modeName) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // With nothing saved the index is 0, so the list starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example while the list is empty, and
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when there is both a service and a playlist and the service holds the same
     * playlist; almost every UI update from the service checks this first.
     */
    private boolean isPlayingThisPlaylist() {
        boolean inScreen = false;
        if (audioService != null) {
            if ((playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                inScreen = true;
            }
        }
        return inScreen;
    }

    /**
     * Before Android 6.0 no runtime write-settings grant exists, so writing is always allowed
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE (0) counts as no telephony; a missing manager is
     * treated as having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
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
     * With the refresh item present its action view is expanded at once; without it the request is
     * remembered for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        final MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates only when the service plays this list: the time from the service position, with -1
     * shown as 0:00; the progress loop is started while playing; the buttons follow. The title is
     * set only when trackTitleView is null, as playTrack leaves it.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause only when playing and the service plays this
     * list, so a service playing another list leaves play visible.
     */
    private void updatePlayButtons(boolean playing) {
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

    /**
     * Asks the playlist manager to load the saved JSON file, passing the allowed age: onCreate
     * passes 0 or one day and onRestart one day. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        final Intent baseIntent = new Intent("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.action.LOAD",
                null, this, Radio255282_PlaylistManager.class);
        baseIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio255282_playlist.json");
        baseIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(baseIntent);
    }

    /**
     * The list is published through setCurrentPlaylist before the SAVE intent, so the manager
     * service has a list to write when the intent arrives.
     */
    private void savePlaylistFile() {
        final Intent baseIntent = new Intent("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.action.SAVE",
                null, this, Radio255282_PlaylistManager.class);
        baseIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio255282_playlist.json");
        Radio255282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(baseIntent);
    }

    /**
     * Looks the label up on first use and writes nothing when the layout has none.
     */
    private void setCurrentTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Moves the cursor first, then plays only if the adapter has an item at that index and a
     * service exists; without a service the cursor moves but nothing plays. An unbound service is
     * bound with the same play intent, otherwise the UI refreshes at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {}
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
     * Reconciles the cache service's item states with files on disk and with what the service is
     * playing, off the main thread, and reports whether anything changed. The activity field must
     * be set before execute, since every step reads through it.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Radio255282 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updateDisplay = false;
            Playlist playlist2 = activity.playlist;
            if (playlist2 != null && activity.audioCacheService != null) {
                // An item stays marked cached only when on Wi-Fi and its cache file exists; off
                // Wi-Fi this test fails for every item, so each cached item checked is unmarked.
                boolean onWifi = NetworkState.isWifi();
                boolean onLine = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean canShowInNotification;
                    AudioItem currentItem;
                    // When the service plays another list a placeholder item stands in for the
                    // current one, and the playback-state updates below are skipped.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

                                if (cacheItem.cached) {
                                    boolean canShowInNotification2 = (onWifi && activity.audioCacheService != null) && (
                                            cacheItem.fileName != null
                                                    && (cacheItem.fileName.length() > 0)
                                                    && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).
                                                    exists());
                                    if (!canShowInNotification2) {
                                        activity.audioCacheService.setItemCached(trackUri, false);
                                        updateDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    canShowInNotification = (onWifi && activity.audioCacheService != null) && (
                                            cacheItem.fileName != null
                                                    && (cacheItem.fileName.length() > 0)
                                                    && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).
                                                    exists());
                                    if (canShowInNotification) {
                                        activity.audioCacheService.setItemCached(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updateDisplay = true;
                                }
                                AudioCacheService stateUpdater = activity.audioCacheService;
                                CacheItem.CacheState oldState = cacheItem.state;
                                // Queued items are handed to the download queue only when
                                // downloads are allowed and the item is downloadable and not a
                                // live stream; PLAYING or STREAMING on any item that is not the
                                // service's current track becomes STOPPED.
                                if (onLine && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        stateUpdater.enqueueDownload(item.uri);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING
                                        || oldState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist
                                        || !isCurrentTrack)) {
                                    stateUpdater.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                    updateDisplay = true;
                                }
                            }
                            // The current track's state is rewritten from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; a stopped service
                            // leaves it as set above.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                                trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateDisplay = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            trackUri, CacheItem.CacheState.PAUSED);
                                    updateDisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    boolean canShowInNotification3 = (onWifi && activity.audioCacheService != null) && (
                                            cacheItem.fileName != null
                                                    && (cacheItem.fileName.length() > 0)
                                                    && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).
                                                    exists());
                                    if (!canShowInNotification3) {
                                        activity.audioCacheService.setItemCached(trackUri, false);
                                        updateDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canShowInNotification = (onWifi && activity.audioCacheService != null) && (
                                            cacheItem.fileName != null
                                                    && (cacheItem.fileName.length() > 0)
                                                    && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).
                                                    exists());
                                    if (canShowInNotification) {
                                        activity.audioCacheService.setItemCached(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updateDisplay = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService stateUpdater = activity.audioCacheService;
            }
            // The boolean is boxed here and unboxed in onPostExecute.
            return updateDisplay;
        }

        @Override
        protected final void onPostExecute(Object objectName) {
            boolean something = ((Boolean)objectName).booleanValue();
            // The list redraws only when the task was not cancelled and some state changed.
            if (!isCancelled() && something && activity.recyclerView
                    != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list becomes the screen's list,
     * a missing file triggers expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service has no list
                // or holds the old one; only then does the new list go to the service.
                boolean changePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Each loaded list starts with repeat OFF and the stored shuffle mode, whatever
                // was saved in the file.
                Playlist.RepeatMode repeatMode = RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio255282_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // restorePlayback runs before refreshTrackList so the current index already
                    // matches the service when rows are drawn and auto-play is tried; the list is
                    // then saved back through the manager.
                    restorePlayback(playlist);
                    refreshTrackList();
                    savePlaylistFile();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except the list is not saved again here and refresh progress
                // ends even when no list came back.
                boolean changePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedList = Radio255282_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlayback(playlist);
                    refreshTrackList();
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names must be PlaylistStatus constants or valueOf throws; only
                // ERROR_EXPANDING ends the refresh progress, other statuses are ignored.
                String statusString =
                        intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        default:

                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's position into a freshly loaded list, then hands that list to the
     * service. With no service list only the hand-off runs; when the service list does not match
     * the playlist field and is not the same playlist as loadedList, it returns without either
     * step.
     */
    private void restorePlayback(Playlist loadedList) {
        AudioService audioService2 = audioService;
        if (audioService2 != null && loadedList != null) {
            Playlist existingList = audioService2.getPlaylist();
            if (existingList != null) {
                Playlist.prepare();
                // Callers set the playlist field to loadedList before calling, so this compares
                // the service list with the new list.
                if (!existingList.matches((Object) playlist)) {
                    if (!existingList.isSamePlaylist(loadedList)) {
                        return;
                    }
                    int trackIndex;
                    // If the service list's current item is the service's current item, its index
                    // is reused; otherwise the current item is looked up in the new list by
                    // equality, then by URI. A service list at index 2 holding that item gives
                    // index 2 in the new list.
                    if (existingList.getCurrentIndex() == -1
                            || !AudioItem.areSame(existingList.getItem(
                            existingList.getCurrentIndex()),
                            audioService.getCurrentItem())) {
                        trackIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loadedList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        }
                    } else {
                        trackIndex = existingList.getCurrentIndex();
                    }
                    // An index of -1 or one out of range leaves the new list's index as it was.
                    if (loadedList.isValidIndex(trackIndex)) {
                        loadedList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so the adapter can show playing
                // or paused rows right away.
                loadedList.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while the service plays this screen's list;
     * anything about another list is dropped at the top.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: title from the service, pause shown, blinking
                    // stopped with the label visible, and position reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio255282.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress loop, which stops on
                        // its own when playback does.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop drops it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio255282.this.setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop a song title is cleared, but a status already equal to no_track
                        // is left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row showing the playing track
                // updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, which shows 0:00.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio255282.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    Radio255282.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a non-empty text is blanked unless
                // the current status already reads no_track, which keeps a finished track's title
                // from coming back.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title until the next title change.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved with the instance state and compared
     * with no_track by the Stopped and now-playing handlers.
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
     * A tint of -1 means none was given, so the primary color comes from the toolbar theme if
     * there is one; the accent is the theme's secondary color for that primary. The play, pause
     * and stop icons and both labels are tinted with the primary color.
     */
    private void applyToolbarColors(int tintColor) {
        if (tintColor != -1) {
            primaryColor = tintColor;
        } else {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                tintColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, id));
                primaryColor = tintColor;
            }
        }

        accentColor = primaryColor;
        {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                Context themeId = ThemeUtils.getThemedContext(this, id);
                accentColor = ThemeUtils.getSecondaryColor(themeId, primaryColor);
            }
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playback of that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the track position as item id and its action as group id; info is offered
     * only when the item exists, and ringtone only when enabled and the device has telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(
                    position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TITLE_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_ID,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position; -1 or an unknown group goes to the superclass, and
        // every handled group returns true.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            int groupId = item.getGroupId();
            switch (groupId) {
                default:
                    return super.onContextItemSelected(item);
                // A download that plays when done: the play intent carries the track, player type,
                // playlist id, manager prefix, title and a pending load intent. Each PendingIntent
                // gets its own request code from RequestCodes.next, because PendingIntents that
                // differ only in extras would otherwise be treated as the same one.
                case FILE_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio255282_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio255282_PlaylistManager.createLoadIntent(this,
                                    "Radio255282_playlist.json");
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise the
                                // cache service is started with a DOWNLOAD intent that carries the
                                // same play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                            playPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case FILE_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(position);
                        if (audioItem != null
                                && audioItem.isDownloadable()) {
                            // Live streams are never queued for download.
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent =
                                            new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                case FILE_CACHE_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist
                                .getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case FILE_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(position);
                        if (audioItem != null) {
                            // Deletion goes to the bound service directly or through a DELETE
                            // intent when it is not bound.
                            if (audioCacheService == null) {
                                intent =
                                        new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                case TITLE_INFO_MENU_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist
                                .getItem(position);
                        if (audioItem != null) {
                            // The item is stored first because onPrepareDialog for the progress
                            // dialog reads it to start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case RINGTONE_MENU_ID:
                    // Write-settings access is needed first; without it the user is sent to the
                    // system settings screen and onActivityResult resumes with the pending values.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQ_CODE_NEW_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQ_CODE_NEW_RINGTONE, position);
                        }
                    }
                    break;
                case FILE_CACHE_PAUSE:
                    // Pause and stop act only on the row the service is currently playing from
                    // this list; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case FILE_CACHE_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case FILE_CACHE_PLAY:
                case FILE_CACHE_PLAY_TRACK:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case FILE_CACHE_RESET:
                    // On the playing row the service position is reset as well as the cached
                    // progress; on any other row only the cached progress, and only when the cache
                    // service is bound.
                    if (audioService != null && playlist != null) {
                        boolean resetDone = false;
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            resetDone = true;
                        } else if (audioCacheService != null) {
                            AudioCacheService audioCache = audioCacheService;
                            audioCache.setItemProgress(playlist.getUri(position), 0);
                            resetDone = true;
                        }
                        if (resetDone) {
                            RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case NOTIFICATION_MENU_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQ_CODE_NEW_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQ_CODE_NEW_NOTIFICATION, position);
                        }
                    }
                    break;
                case ALARM_MENU_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQ_CODE_NEW_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQ_CODE_NEW_ALARM, position);
                        }
                    }
                    break;
                case SHARE_MENU_ID:
                    // Shares the row's text as plain text; the empty-text fallback names the app
                    // through fallbackIndex.
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist
                                    .getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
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
            return true;
        }
        return super.onContextItemSelected(item);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The class names of screens that can be parents come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return mivorioChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the control stub before the play, pause and stop buttons are looked up, restores
     * the saved state, then gets a playlist either from the manager or straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio255282_activity_title);

        ViewStub controlLayoutStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlLayoutStub != null) {
            controlLayoutStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id.
            controlLayoutStub.setInflatedId(View.NO_ID);
            View controlLayout = controlLayoutStub.inflate();
            if (controlLayout == null) {
                controlLayoutStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean fromNotification = false;
        // True while the track info dialog is shown or its data is still being fetched
        boolean trackInfoPending = false;

        // Looked up once per instance and kept for share-text fallbacks.
        if (fallbackIndex == -1) {
            fallbackIndex = AppUtils.getStationId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A saved pending item means a lookup was running when the state was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            refreshActionNeeded =
                    savedInstanceState.getBoolean(STATE_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // No auto-play when restoring from saved state or opening from a notification, so rotating
        // or returning never restarts playback.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading nothing new is requested: expandability is
        // recomputed only on a fresh launch, a restored value is kept, and a running expansion
        // shows progress again.
        if (Radio255282_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio255282_track_types,
                        R.array.Radio255282_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Radio255282_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio255282_track_types,
                    R.array.Radio255282_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Saved track info means a lookup or dialog was in progress, so maxAge 0 is
                // passed; otherwise one day, 86,400,000 ms.
                boolean alreadyLoaded = showingTrackInfo || trackInfoPending;

                long oneDayMillis = (86400 * 1000);
                long maxAgeInMillisecs = alreadyLoaded ? 0 : oneDayMillis;
                loadPlaylist(maxAgeInMillisecs);
            } else {
                // A list that cannot expand is built straight from the resource arrays with the
                // same folder and id as expandPlaylist, so it is shown without a manager round
                // trip.
                Playlist.PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.folder = "Radio255282/radio_playlist_1";
                PlaylistBuilder playlistBuilder =
                        builder.fromResources(this,
                                R.array.Radio255282_track_files,
                                R.array.Radio255282_track_titles,
                                R.array.Radio255282_track_descriptions,
                                R.array.Radio255282_track_types);
                playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();

                Playlist plist = playlistBuilder.build();
                playlist = plist;
                refreshTrackList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // No tint is known yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // passes one.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        // A swatch of -1 leaves the controls background alone, but the contrast color is still
        // applied.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(contrastColor);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section (artist, album, year, stream stats, description) is hidden with its
            // heading and line when its text is null or empty, so showTrackInfo's empty artist,
            // album and year always hide those three; a missing title shows track_has_no_title.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null)
                                        &&
                                        (trackInfoTitle.length()
                                                > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null)
                            || (trackInfoDescription.length() <= 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView2 =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView2 != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; scrolling before layout would be clamped to the old
                                // content height.
                                scrollView2.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                }
                break;
            // The progress dialog starts the lookup each time it is shown. Live streams use
            // RemoteInfoTask when isNewBadHtml accepts the URI, or show at once with empty info
            // otherwise; other tracks use StreamInfoTask, or AssetInfoTask on an opened asset
            // file.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Radio255282TrackResolveListener listener =
                                    new Radio255282TrackResolveListener(this, item);

                            final String uri = item.uri;
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Radio255282TrackInfoLoadedCallback listener =
                                new Radio255282TrackInfoLoadedCallback(this, item);
                        if (!item.isAsset()) {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                final String uri = item.uri;
                                String path = playlist != null ? playlist.folder : "Radio255282/radio_playlist_1";
                                // The asset path joins the folder and URI: folder
                                // "Radio255282/radio_playlist_1" and URI "a.mp3" give
                                // "Radio255282/radio_playlist_1/a.mp3"; an empty folder leaves the
                                // URI alone.
                                String assetPath = path != null &&
                                        !"".equals(path) ?
                                        path + "/" + uri : uri;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // A missing asset ends the lookup and still shows the dialog from
                                // what the item itself holds.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio255282ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }

                    }
                } else if (handler != null) {
                    // With no pending item, as after a cancel, an error runnable is posted
                    // instead.
                    handler.post(new Radio255282TrackInfoErrorRunnable(this));
                }

                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // restoring the dialog after rotation.
                dialog =
                        new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so no later callback
                        // finds a pending item; with no task running the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Clears the pending lookup at once on the calling thread, then posts the dialog work to the
     * main thread. With real stream info the title gets the current song after a blank line, and a
     * block with online status, listeners, peak, maximum and bitrate is built; otherwise the item
     * title and description are used alone.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 String shoutcast;
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 // StreamInfo.empty() is compared by reference, so only that exact
                                 // instance counts as no info.
                                 if ((info != null) && (info != StreamInfo.empty())) {
                                     String newline = System.getProperty("line.separator");
                                     String titleText =
                                             (info.getSongTitle().length() > 0) ?
                                                     item.title + newline + newline + info.getSongTitle() :
                                                     item.title;
                                     trackInfoTitle = titleText;
                                     shoutcast = getString(info.status != 0 ?
                                             R.string.metadata_status_online :
                                             R.string.metadata_status_offline) + newline +
                                             getString(R.string.metadata_current_listeners,
                                                     info.currentListeners, info.uniqueListeners) + newline +
                                             getString(R.string.metadata_peak_listeners,
                                                     info.peakListeners) + newline +
                                             getString(R.string.metadata_max_listeners,
                                                     info.maxListeners) + newline +
                                             getString(R.string.metadata_bitrate,
                                                     info.bitrate);
                                 } else {
                                     trackInfoTitle = item.title;
                                     shoutcast = "";
                                 }
                                 trackInfoShoutcast = shoutcast;
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                                 isNewBadHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * The steps below serve the track-info helpers (Radio255282TrackInfoLoadedCallback, Radio255282ShowTrackInfoRunnable). This one ends a lookup,
     * as showTrackInfo does: no task is left to cancel and no item waits for its info.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    void refreshTrackInfoFields() {
    }

    /**
     * A new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URI or one equal to lastBadHtml, true otherwise; while lastBadHtml is null
     * every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String badHtml) {
        boolean newset;
        if ((badHtml == null) || badHtml.equals(lastBadHtml)) {
            newset = false;
        } else {
            newset = true;
        }
        return newset;
    }

    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener positiveHandler,
                                   final DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons report to the same listener, which tells them apart by the button constant
        // it receives.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, positiveHandler).setNegativeButton(android.R.string.cancel, positiveHandler).setOnCancelListener(cancelHandler).create()
                .show();
    }

    /**
     * Records the pending request, then checks storage permission. Granted: the sound is set now
     * and the pending values cleared. Denied with a rationale due: a dialog asks first, and its OK
     * requests the permission using pendingRequestCode. Otherwise the permission is requested at
     * once, and onRequestPermissionsResult finishes.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean haveStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!haveStoragePermission) {
            boolean ask = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ask) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio255282.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQ_CODE_NEW_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_CODE_NEW_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_CODE_NEW_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings page for this package; the result
     * comes to onActivityResult under REQ_CODE_WRITE_SETTINGS, and declining clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a track that is not a live
     * stream, and telephony for the ringtone type, with a toast for each failure; then
     * SetRingtoneService gets the item, folder and type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (Radio255282.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(
                                trackIndex)
                                : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {

                        Toast.makeText(
                                Radio255282.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                Radio255282.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio255282.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio255282.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio255282.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(
                            ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only ringtone, notification and alarm types have names; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings page: if writing is now allowed, the storage step resumes with
        // the pending values and may ask for storage permission next; otherwise the request is
        // dropped.
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_NEW_RINGTONE:
                // grantResults is empty when the request was interrupted, which counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_CODE_NEW_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_CODE_NEW_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values clear after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable screen: an EXPANDED status triggers a new expansion, and a
        // SAVED one reloads with a one-day age limit, 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio255282_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, null);
                break;
            case R.id.shuffle_mode_on:
                newMode = ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode newRepeatMode = RepeatMode.OFF;
                    handled = true;
                    setRepeatMode(newRepeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode newRepeatMode = RepeatMode.ONE_TRACK;
                    handled = true;
                    setRepeatMode(newRepeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode newRepeatMode = RepeatMode.ALL_TRACKS;
                    handled = true;
                    setRepeatMode(newRepeatMode, null);
                }
                break;
            case R.id.share:
                String text = "";
                // Share text comes from the service's now-playing text plus the URI of a remote
                // item; without a service track it comes from the playlist's current item, and
                // with nothing at all it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is never shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
                }

                Intent intent0 = new Intent(Intent.ACTION_SEND);
                intent0.setType("text/plain");
                intent0.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent0);

                handled = true;
                break;
            case R.id.goto_current_track:
                // This screen has no current-track jump, so the item always shows a toast.
                Toast.makeText(Radio255282.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshTrackList returns to it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean success = super.onPrepareOptionsMenu(menu);
        return success;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as an action only when shareActionEnabled holds, and removed
        // from the menu otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; progress asked for before the menu
        // existed is shown now.
        if (refreshActionNeeded) {
            MenuItem refreshItem =
                    menu.findItem(R.id.refresh);
            refreshMenuItem = refreshItem;
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the row is kept even if the process is killed before onStop.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A lookup left running would call back into a destroyed activity, so it is cancelled; the
        // blink timer is stopped for the same reason.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_REFRESH_ACTION_NEEDED, refreshActionNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, so two
        // writes do not overlap.
        if (playlistExpandable && !Radio255282_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even when only a bind was requested, then clears both flags so onStart binds
        // afresh.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        {
            if (audioReceiver != null) {
                broadcastManager.unregisterReceiver(audioReceiver);
                audioReceiver = null;
            }
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped here and looked up again on their next use.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action only if not already bound or binding; the state sync happens
        // later in onServiceConnected.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only when its field is null, so a repeated start does not
        // register it twice; onStop unregisters and nulls them.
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the service state at once if the service is already connected; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
