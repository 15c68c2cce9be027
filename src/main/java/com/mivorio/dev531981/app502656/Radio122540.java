/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop buttons, a title label and a
 * time label, and controls playback by binding to AudioService and sending it play, pause, stop,
 * previous and next intents. The playlist is either built straight from resource arrays or, when
 * it is expandable, loaded, expanded and saved by Radio122540_PlaylistManager, whose broadcasts
 * reach PlaylistManagerReceiver and swap in the new playlist. onStart binds the service and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so those calls must stay paired. AudioServiceReceiver ignores playback
 * broadcasts unless this activity's playlist is the one the service holds. Context menu actions
 * set ringtones after write-settings and storage permission steps, share tracks, manage cached
 * downloads and open a track info dialog that background tasks fill in.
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
import android.content.res.Resources;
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

public class Radio122540 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    /**
     * Context menu group ids. onCreateItemContextMenu adds items under these groups with the track
     * position as the item id, and onContextItemSelected switches on the group id to pick the
     * action and reads the position back from the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACKINFO = 6;
    /**
     * Download, playback and cache group ids, also dispatched by onContextItemSelected; each one
     * acts on the track whose position is carried as the menu item id.
     */
    protected static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    protected static final int MENU_GROUP_DOWNLOAD = 12;
    protected static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    protected static final int MENU_GROUP_PLAY_TRACK = 14;
    protected static final int MENU_GROUP_PLAY_FROMHERE = 15;
    protected static final int MENU_GROUP_PAUSE_TRACK = 16;
    protected static final int MENU_GROUP_STOP_TRACK = 17;
    protected static final int MENU_GROUP_RESET_PROGRESS_TRACK = 18;
    protected static final int MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, the pending fetch, the refresh spinner flag and the status text survive activity
     * recreation.
     */
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_DIALOG_ENABLEX = "ShowingTrackInfo";
    private static final String STATE_PENDING_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_SHOW_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_MAY_EXPAND = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the finished track info
     * dialog and the indeterminate progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Station index from AppUtils.getStationId, read once in onCreate while still -1; used to name
     * the app in share text when no track description is available.
     */
    int labelIndex = -1;
    /**
     * Pending sound type (1 ringtone, 2 notification, 3 alarm, -1 none) and the track position it
     * applies to. The type doubles as the runtime permission request code, so
     * onRequestPermissionsResult can map the result back. Both fields are set together and reset
     * to -1 together after every outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences in each onStart; the service itself is given the value 3
     * wherever this class sets its playerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean inBackground;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayout;
    private Toast toast = null;
    /**
     * Tint for the transport buttons and the title and time labels; the starting value is replaced
     * once applyToolbarColors runs from onCreate or the swatch callback.
     */
    private int activeColor = -536870913;
    private int accentColor = -536870913;
    // ringtones, notifications, alarms
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu instead of
     * showing it in the action bar.
     */
    private boolean shareInActionBar = false;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null because the connection is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar progressBar;
    private MenuItem refreshMenuItem;
    /**
     * True when startRefreshSpinner ran before the refresh menu item existed; onCreateOptionsMenu
     * then starts the spinner. Saved in the instance state so a spinner survives rotation.
     */
    private boolean startProgressWhenReady;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable,
     * because refresh runs expandPlaylist.
     */
    private boolean needRefreshAction;
    /**
     * Chooses the manager path (load, expand, save on stop, reload on restart) over the fixed
     * playlist built from resources.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of service
     * connection or playlist arrival happens last with both present plays track 0 once and clears
     * it.
     */
    private boolean autoPlayOnStart;
    private Playlist playlist;
    private TextView timeText;
    private TextView titleText;
    /**
     * Phase of the time label blink while paused; the blinker shows the label when true and hides
     * it when false, then flips it.
     */
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate from the default display, or -1 when no display was
     * returned.
     */
    private int displayRotation = -1;
    private AdLoader cacheStatus;
    private AudioServiceReceiver audioReceiver;
    // service communication
    private boolean cacheBound;
    /**
     * Set only after the connection callback arrives, while bindRequested is set as soon as
     * bindService is called; onStart checks both so a second bind is not issued while the first is
     * in flight, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean bindRequested = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs when the audio service binding completes: stores the service, refreshes labels,
        // adopts or installs the playlist, then performs any pending auto-play.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The reference is read through the binder's serviceRef, so the null checks below
            // allow for an empty result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateProgress();
            // Resume the paused blink if the service is paused on this activity's playlist, since
            // no Paused broadcast will arrive for a state that already exists.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Create the service playlist if it doesn't exist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the service's object
                    // replaces the local one so both share one current index and player state, and
                    // the adapter is pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play is allowed only if the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false so a paused track is
                // not restarted; playing anything gives false as well.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the launch intent wins over plain auto-start; both are
                // cleared so the play happens at most once per launch.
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
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private int autoPlayTrack = -1;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service, then points it at its working file before merging this
        // activity's saved cache file into it.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Radio122540_cache.dat");
        }
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache status loader is dropped with the connection.
            cacheStatus = null;
        }
    };
    private LocalBroadcastManager localBroadcast;
    private String statusText;
    /**
     * Blinks the time label while playback is paused: each tick toggles visibility. It is started
     * on Paused states and stopped, with the label forced visible, on Preparing, Playing and
     * Stopped, and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeText != null) {
                int vis;
                if (timeBlinkVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }
                timeText.setVisibility(vis);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Progress loop: reads the service position, shows it on the seek bar and time label, and
     * reposts itself after 1000 ms only while the service reports playing, so it ends on its own
     * after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means no position is known; the label shows 0:00 in that
                    // case. Example: 75000 is passed to TimeFormatter for the label and to the
                    // seek bar unchanged.
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        String durStr = TimeFormatter.format(progress);
                        setTimeText(durStr);
                    } else {
                        progressBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000);
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String durStr = TimeFormatter.format(progress);
                        setTimeText(durStr);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) timeText.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    // Track info overlay
    private View trackInfoView;
    /**
     * Vertical scroll of the description, captured only while the dialog is showing and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null after a restart means the fetch must run again,
     * and onCreate treats that like a showing dialog.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * Uri compared by isNewBadHtml; when a live stream's uri equals it, the stream fetch is
     * skipped and empty info is shown. Volatile so a write on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    private int activeSwatch;

    /**
     * Builds the share text for one item: title, then any of album, artist and year in parentheses
     * joined by commas, then the uri for remote items. Example: title Song, no artist, album A,
     * year 1999 gives "Song (A, 1999)". Without a title the uri alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String shortDesc = item.title;
            if (shortDesc != null && shortDesc.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three fields is non-empty,
                // so a bare title stays unadorned.
                if (hasAlbum || hasArtist || hasYear) {
                    shortDesc += " (";
                    if (hasAlbum) {
                        shortDesc += album;
                        if (hasArtist) {
                            shortDesc += ", " + artist;
                        }
                        if (hasYear) {
                            shortDesc += ", " + year;
                        }
                    } else if (hasArtist) {
                        shortDesc += artist;
                        if (hasYear) {
                            shortDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        shortDesc += year;
                    }
                    shortDesc += ")";
                }
                // Remote items get their uri appended after a space so the shared text carries a
                // link to the stream.
                if (item.isRemote()) {
                    if (shortDesc.length() > 0) shortDesc += " ";
                    shortDesc += item.uri;
                }
                trackDesc = shortDesc;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122540_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        if (swatch != -1) {
            activeSwatch = swatch;
            LinearLayout border = ((LinearLayout)findViewById(R.id.music_controls));
            if (border != null) {
                border.setBackgroundColor(this.activeSwatch);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * First step of setting a sound: records type and position so the asynchronous permission flow
     * can finish the job, then acts at once if storage write permission is held, otherwise asks
     * for it, with a rationale dialog first when the platform says one should be shown. Type 1
     * maps to ringtone, 2 to notification and 3 to alarm.
     */
    private void requestStoragePermissionAndSet(int type, final int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The stored type is passed as request code, which
                                // onRequestPermissionsResult maps back to the sound type.
                                ActivityCompat.requestPermissions(Radio122540.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            // Cancel, or any button other than OK, drops the pending request so a
                            // later permission result cannot act on a stale position.
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete here, so the pending pair is cleared.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M write-settings access is granted at install time, so only M and later need
     * the runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports
     * false, which hides the ringtone menu item and refuses ringtones in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxage is in
     * milliseconds, for example 24*60*60*1000 = 86,400,000 for one day. The outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxage) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.action.LOAD", null, this, Radio122540_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122540_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * Records the pending request, then after confirmation opens the system write-settings screen
     * for this package; the answer returns through onActivityResult, which continues to the
     * storage permission step.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri scopes the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    } break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings screen: if access is now granted, the recorded request
        // continues to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Resolves the tint and applies it to the play, pause and stop icons and the title and time
     * labels. A titleColor of -1 means take the primary colour of the toolbar theme; if that theme
     * attribute is missing, activeColor keeps its previous value.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            int titlebarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (titlebarTheme != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, titlebarTheme));
                activeColor = titleColor;
            }
        } else {
            activeColor = titleColor;
        }
        accentColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The accent is derived from the toolbar theme with activeColor as fallback and stays
            // equal to activeColor when the theme is absent.
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView image;
        image = ((ImageView)findViewById(R.id.play));
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = ((ImageView)findViewById(R.id.pause));
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = ((TextView)findViewById(R.id.track_title));
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = ((TextView)findViewById(R.id.time_current));
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = ((ImageView)findViewById(R.id.stop));
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starts a fresh expansion: builds an empty playlist shell with folder, modes and id, hands it
     * to the manager through its static setter, and sends the resource array ids from which the
     * service fills it. The service is asked to save after expanding, and the spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122540_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio122540/radio_playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the playlist id that isSamePlaylist and the download-and-play intent
        // rely on, so both construction paths must use the same value.
        builder.id = getClass().getName();
        Radio122540_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122540_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122540_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122540_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122540_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122540_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, afterwards only swaps its playlist, then restores the
     * saved scroll position. If the service is already connected, it also runs the pending
     * auto-play with the same rule as onServiceConnected; with no service, nothing is consumed and
     * the connection callback does it later.
     */
    private void updateTrackAdapter() {
        if (trackList == null) return;
        if (trackList.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio122540);
            trackList.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            // A track index from the launch intent wins over auto-start; only a stopped service,
            // or one paused on another playlist, is told to play.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) playTrack(0);
            } else {
                // With no auto-play pending, returning here leaves autoPlayOnStart as it is.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Shared file for shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE, separate from
     * the per-activity preferences used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode lookup order: saved preference, local playlist, service, then SEQUENTIAL. The
     * saved name goes through Enum.valueOf, which throws IllegalArgumentException for a name that
     * is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, persists it with a synchronous commit, and shows the message when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist cur;
        if (audioService != null) {
            cur = audioService.getPlaylist();
        } else {
            cur = null;
        }
        if (cur != null) {
            cur.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Scrolls to the item index saved by saveScrollPosition, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (listLayout != null) {
                listLayout.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible and NO_POSITION
     * comes back, plus the playlist's player state name and current index.
     */
    private void saveScrollPosition() {
        if (listLayout != null) {
            int pos = listLayout.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Applies the repeat mode to the service and the local playlist, persists it under
     * REPEAT_MODE, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACKINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 marks an item not built by this class, which
        // the superclass handles.
        final int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        AudioItem audioItem;
        Intent intent = null;
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                // Sound items go through write-settings access first and storage permission
                // second; canWriteSettings picks which step starts.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            String text = describeTrack(audioItem);
                            // Falls back to naming the app when the description is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, labelIndex));
                            }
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
            // Only records the item and shows the progress dialog; the actual fetch starts in
            // onPrepareDialog for DIALOG_GETTING_TRACKINFO.
            case MENU_GROUP_TRACKINFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;
            // Downloads a non-live track and plays it when done: the completion PendingIntent
            // tells AudioService which track, playlist id and manager prefix to use, and carries a
            // second PendingIntent that reloads the playlist JSON. Each PendingIntent gets its own
            // RequestCodes.next() code so it is not merged with an earlier one that has an equal
            // intent.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // The local copy shadows the field, so the null check below is on the same
                        // object used for the id.
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent onCompleteIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        onCompleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                        onCompleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            onCompleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
                        onCompleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio122540_PlaylistManager.getPrefsKeyPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            onCompleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", trackTitle);
                        Intent loadIntent = Radio122540_PlaylistManager.createLoadIntent(this, "Radio122540_playlist.json");
                        onCompleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent onCompletePendingIntent = PendingIntent.getService(this, requestCode, onCompleteIntent, 0);
                        if (onCompletePendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // request goes to AudioCacheService as a started-service intent with
                            // the autoplay PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, onCompletePendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", onCompletePendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                // Queued download without playback, through the bound cache service when present
                // or a DOWNLOAD intent otherwise.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_FROMHERE:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE_TRACK:
                // Pause and stop act only when this playlist is the service's and the chosen row
                // is its current track, so a long-press on another row cannot affect what is
                // playing.
                if (audioService != null && playlist != null) {
                    final boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_RESET_PROGRESS_TRACK:
                // For the current track the service position is reset as well as the cached
                // progress; other tracks only get cached progress 0, which needs the cache
                // service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean updateList = false;
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) cacheService.setItemProgress(playlist.getUri(position), 0);
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_GROUP_CACHE_DELETE:
                // Deletes the cached file for the item through the bound cache service, or with a
                // DELETE intent when not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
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
     * Finds the time label on first use and keeps it in timeText; the lookup repeats while the
     * view is missing.
     */
    private void setTimeText(String label) {
        TextView currentTime = timeText;
        if (currentTime == null) {
            currentTime = ((TextView)findViewById(R.id.time_current));
            timeText = currentTime;
        }
        if (currentTime != null) {
            currentTime.setText(label);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable(STATE_PENDING_ITEM, pendingItem);
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_DIALOG_ENABLEX, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_SHOW_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_MAY_EXPAND, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        inBackground = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio122540_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(24*60*60*1000);
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks its service to
     * write it to the JSON file; completion is announced by PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.action.SAVE", null, this, Radio122540_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122540_playlist.json");
        Radio122540_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio122540_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout rather than
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            // If nothing was inflated the stub is hidden rather than left as an empty placeholder.
            if (controls == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);
        trackList = ((RecyclerView)findViewById(R.id.recycler));
        // Fixed size lets the RecyclerView skip relayout of itself when items change.
        trackList.setHasFixedSize(true);
        listLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayout);
        if (labelIndex == -1) labelIndex = AppUtils.getStationId(this);
        // true when track info was showing or still being fetched before a restart
        boolean trackInfoPending;
        // Restoring the status text re-shows the last title immediately instead of waiting for a
        // service broadcast.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_DIALOG_ENABLEX);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_PENDING_ITEM);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_SHOW_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_MAY_EXPAND);
        } else {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A restored activity, or one opened from the playback notification, must not restart
        // playback.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is idle: an expandable playlist is loaded with a one-day max age, or 0
        // when track info was showing or pending; otherwise a fixed playlist is built from the
        // four resource arrays and shown at once.
        if (!Radio122540_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122540_track_types, R.array.Radio122540_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxage;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxage = 24*60*60*1000;
                } else {
                    maxage = 0;
                }
                loadPlaylist(maxage);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio122540/radio_playlist_5";
                builder = builder.fromResources(this, R.array.Radio122540_track_files, R.array.Radio122540_track_titles,
                        R.array.Radio122540_track_descriptions, R.array.Radio122540_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                updateTrackAdapter();
            }
        } else {
            // The manager is already busy; the flags are only recomputed on a fresh start, since
            // restored state already holds them, and the spinner resumes if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122540_track_types, R.array.Radio122540_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio122540_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys then control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 makes applyToolbarColors take the title colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the which value; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, filter);
        }
        updateProgress();
    }

    @Override
    public void onStop() {
        super.onStop();
        boolean savePlaylist = playlistExpandable;
        if (savePlaylist && !Radio122540_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views makes the next update look them up again; a null titleText
        // also lets updateProgress refill the title.
        titleText = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    /**
     * Expands the refresh action to show progress; before the menu exists the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean nextStart = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            nextStart = true;
        }
        startProgressWhenReady = nextStart;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Refreshes title, time and buttons, only when the service holds this playlist. The title is
     * read from the service only when titleText is null, as after playTrack or onStop. While
     * playing, it starts the one-second progress loop.
     */
    private void updateProgress() {
        if (audioService != null) {
            if (isCurrentPlaylistActive()) {
                if (audioService.hasTrack()) {
                    if (titleText == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String durStr = TimeFormatter.format(progress);
                        setTimeText(durStr);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        TextView textView = timeText;
                        if (textView != null) {
                            textView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, as for rows not yet bound to an index.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks the row current, then, if the adapter has an item there and the service is connected,
     * gives the service this playlist and sends a play intent with the index. If the binding was
     * lost, the same intent is used to bind again and onServiceConnected refreshes; otherwise
     * progress is refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        if (adapter != null) item = adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
            startService(intent);
            titleText = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int v = view.getId();
            if (v == R.id.play) {
                if (audioService != null) {
                    // Create the service playlist if it doesn't exist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNo = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackNo);
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v == R.id.indicator_shuffle) {
                Playlist.ShuffleMode cur = getPlaylistMode();
                if (cur == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v == R.id.indicator_repeat) {
                Playlist.RepeatMode cur = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced by a toast.
                switch (cur) {
                    case OFF:
                        cur = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(cur, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        cur = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(cur, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        cur = Playlist.RepeatMode.OFF;
                        setRepeatMode(cur, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Play is hidden and pause shown only while playing this activity's playlist; any other case
     * shows play. The local named stopBtn holds the pause button.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && isCurrentPlaylistActive();
        ImageButton playBtn;
        ImageButton stopBtn;
        playBtn = this.playButton;
        if (playBtn == null) {
            playBtn = ((ImageButton)findViewById(R.id.play));
            playButton = playBtn;
        }
        if (playBtn != null) {
            if (isCurrent) {
                playBtn.setVisibility(View.GONE);
            } else {
                playBtn.setVisibility(View.VISIBLE);
            }
        }
        stopBtn = this.pauseButton;
        if (stopBtn == null) {
            stopBtn = ((ImageButton)findViewById(R.id.pause));
            pauseButton = stopBtn;
        }
        if (stopBtn != null) {
            if (isCurrent) {
                stopBtn.setVisibility(View.VISIBLE);
            } else {
                stopBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored, and finds the title label lazily.
     */
    private void setTitleText(final String label) {
        statusText = label;
        TextView trackName = titleText;
        if (trackName == null) {
            trackName = ((TextView)findViewById(R.id.track_title));
            titleText = trackName;
        }
        if (trackName != null) {
            trackName.setText(label);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO: {
                final LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case DIALOG_GETTING_TRACKINFO:
                final ProgressDialog progress2;
                dialog = progress2 = new ProgressDialog(this);
                progress2.setMessage(getString(R.string.getting_track_info));
                progress2.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog; it does
                // so only while a task is running.
                progress2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Final step of a fetch, posted to the handler so the dialog work runs on the main thread. It
     * closes the progress dialog, builds the title (item title, a blank line, then the stream's
     * song title if any) and, for stream info, a block of status, listeners, peak, maximum and
     * bitrate lines, clears the tag fields, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo shoutcast) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    Radio122540.this.removeDialog(DIALOG_GETTING_TRACKINFO);
                    String friendlyName = "";
                    // StreamInfo.empty() is compared by reference, so only that returned object
                    // counts as no info.
                    if (shoutcast != null && shoutcast != StreamInfo.empty()) {
                        final String br = System.getProperty("line.separator");
                        String text;
                        if (shoutcast.getSongTitle().length() > 0) {
                            text = item.title + br + br + shoutcast.getSongTitle();
                        } else {
                            text = item.title;
                        }
                        trackInfoTitle = text;
                        text = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                                + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + br
                                + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                        trackInfoShoutcast = text;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = friendlyName;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    Radio122540.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at its cache
     * path exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Points the service at the loaded playlist, keeping the playing track and state when it is the same playlist
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist does not match the current local one, it must at least
                // be the same playlist as newList, or the service is left untouched. Then the
                // current index is kept when it still points at the service's current item;
                // otherwise the item is searched in newList by identity and then by uri.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem assetItem = audioService.getCurrentItem();
                        if (assetItem != null) {
                            index = newList.indexOf(assetItem);
                            if (index == -1) {
                                index = newList.indexOfUri(assetItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state so the row markers and buttons match
                // what is playing.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO:
                if (showingTrackInfo && trackInfoView != null) {
                    final View view = trackInfoView;
                    TextView label = ((TextView)view.findViewById(R.id.title_text));
                    if (label != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        label.setText(text);
                    }
                    View dash = view.findViewById(R.id.artist_heading);
                    View line = view.findViewById(R.id.artist_line);
                    TextView value = ((TextView)view.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (dash != null) dash.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dash != null) dash.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    }
                    dash = view.findViewById(R.id.album_heading);
                    line = view.findViewById(R.id.album_line);
                    value = ((TextView)view.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (dash != null) dash.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dash != null) dash.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    }
                    dash = view.findViewById(R.id.year_heading);
                    line = view.findViewById(R.id.year_line);
                    value = ((TextView)view.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (dash != null) dash.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dash != null) dash.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    }
                    dash = view.findViewById(R.id.shoutcast_heading);
                    line = view.findViewById(R.id.shoutcast_line);
                    value = ((TextView)view.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (dash != null) dash.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (dash != null) dash.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (value != null) value.setVisibility(View.GONE);
                    }
                    dash = view.findViewById(R.id.description_heading);
                    line = view.findViewById(R.id.description_line);
                    final TextView description = ((TextView)view.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (dash != null) dash.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = ((ScrollView)view.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                // Posting the scroll waits for layout, so the saved offset applies
                                // to the measured text.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (dash != null) dash.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACKINFO:
                // The fetch depends on the item type: live streams use RemoteInfoTask, assets use
                // AssetInfoTask and other items use StreamInfoTask. A stream result goes to
                // showTrackInfo, tags to Radio122540TrackInfoLoadedCallback.
                final AudioItem item = pendingItem;
                if (item != null) {
                    final RemoteInfoTask.DownloadListener2 receiver;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            receiver = new Radio122540TrackResolveListener(this, item);
                            RemoteInfoTask streamTask = new RemoteInfoTask(receiver);
                            infoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback callback = new Radio122540TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                // Asset paths are the playlist folder plus the item uri. Example:
                                // folder Radio122540/radio_playlist_5 and uri a.mp3 give
                                // Radio122540/radio_playlist_5/a.mp3.
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : "Radio122540/radio_playlist_5";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask remoteTask = new StreamInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed, posted so it runs after
                    // the current show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInActionBar) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean wasHandled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll is saved first so the reloaded list can return to the same row.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.share:
                // Share text: the service's now playing text unless empty or the no_track string,
                // plus the uri for a remote current item; failing that the local current track
                // description; failing that the app name.
                String currentText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem asset = audioService.getCurrentItem();
                    if (asset != null && asset.isRemote()) {
                        if (currentText.length() > 0) {
                            currentText += " ";
                        }
                        currentText += asset.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentText = describeTrack(playlist.getCurrentItem());
                }
                if (currentText.length() == 0) {
                    currentText = getString(R.string.listening_to, AppUtils.getAppName(this, labelIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                wasHandled = false;
                break;
        }
        if (!wasHandled) {
            return super.onOptionsItemSelected(item);
        }
        return wasHandled;
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED adopt the manager's playlist with repeat OFF
     * and the saved shuffle mode, sync it into the service and redraw; LOADED also saves and
     * restarts the paused blink. NOT_LOADED falls back to expansion. ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the service has no playlist or holds the old one, so
                // it must be handed the new object too.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio122540_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackAdapter();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    if (audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio122540_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio122540.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    private static String getAnalyticsEventName() {
        // Lower-cases the type name, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones; each failure shows a toast. On success it sends the item, folder
     * and type to SetRingtoneService, which answers with broadcasts to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * Reuses one Toast, changing its text before each show; empty or null messages are ignored.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Background reconciliation of cache records with files and playback: downloaded items lose or
     * regain their cached flag depending on whether the file can be used, queued items are
     * re-queued when automatic download is allowed, and the current track's state mirrors the
     * service. radio must be set before execute, since doInBackground reads it without a check.
     * The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Radio122540 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void ... params) {
            boolean numChanges = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // Cached files count as usable only while NetworkState.isWifi() is true, so off
                // Wi-Fi every cached flag is cleared.
                boolean cacheUsable = NetworkState.isWifi();
                boolean autoDL = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service holds another playlist, the current-track checks compare
                    // against AudioItem.empty().
                    AudioItem activeAudioItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = radio.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(activeAudioItem);
                            if (radio.cacheService.isDownloaded(uri)) {
                                // the item is downloaded; is it still available locally
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                // A cached flag with no usable file is cleared; a DOWNLOADED item
                                // without the flag gets it back when the file is usable, otherwise
                                // its state returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheUsable && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.cacheService.setItemCached(uri, false);
                                        numChanges = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheUsable && radio.cachedFileExists(cacheItem.fileName)) {
                                            radio.cacheService.setItemCached(uri, true);
                                        } else {
                                            radio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        numChanges = true;
                                    }
                                }
                                CacheItem.CacheState te = cacheItem.state;
                                if (autoDL && te == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) radio.cacheService.enqueueDownload(item.uri);
                                } else if (te == CacheItem.CacheState.PLAYING || te == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentTrack) {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        numChanges = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; a stopped track is left unchanged.
                            if (samePlaylist && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        numChanges = true;
                                    } else {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        numChanges = true;
                                    }
                                } else {
                                    if (radio.audioService.isPaused()) {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                        numChanges = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file and cached flag checks run.
                    int numTracks = radio.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.isDownloaded(uri)) {
                                // the item is downloaded; is it still available locally
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheUsable && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setItemCached(uri, true);
                                    } else {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                numChanges = true;
                            }
                        }
                    }
                }
            } else {
                if (radio.playlist != null && radio.cacheService == null) {
                }
            }
            return numChanges;
        }

        @Override
        protected final void onPostExecute(Boolean numChanges) {
            if (isCancelled()) return;
            if (numChanges && radio.trackList != null) {
                RecyclerView.Adapter adapter = radio.trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Applies playback broadcasts to the controls, only for this activity's playlist: state
     * changes update buttons, title, time and blink and redraw the list, position changes update
     * the time, text changes update the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // don't listen to broadcasts from other audio services if we're playing a different playlist
            if (!isCurrentPlaylistActive()) return;
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state string.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateProgress();
                        updatePlayButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily, as onStop clears it.
                        if (progressBar == null) progressBar = ((SeekBar)findViewById(R.id.seekbar));
                        if (progressBar != null) progressBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            final String text = "";
                            setTitleText(text);
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String durStr = TimeFormatter.format(position);
                    setTimeText(durStr);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    String durStr = TimeFormatter.format(position);
                    setTimeText(durStr);
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String label = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped, a title other than
                // no_track is blanked. Example: stopped with title "Song" and incoming text "Next"
                // shows an empty title.
                if (label == null || label.length() == 0) {
                    label = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        label = "";
                    }
                }
                setTitleText(label);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (error != null) setTitleText(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
