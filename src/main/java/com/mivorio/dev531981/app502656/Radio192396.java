/*
 * Runs one radio station's screen. It lists the station's audio items, binds to an audio playback
 * service, and turns list taps, context-menu picks, control buttons and menu items into intents
 * for that service or for an audio cache service. The playlist is either built at once from the
 * station's resource arrays or loaded or expanded by a playlist-manager service. That service's
 * result comes back as a local broadcast and is then given to both the audio service and the list
 * adapter. Playback state also returns by local broadcast and through the bound service, and it
 * drives the play and pause buttons, the elapsed time, the title and a blinking timer. Track-info
 * lookups run as background tasks behind a progress dialog and end in a managed info dialog, whose
 * text fields are saved and restored with the instance state.
 */
package com.mivorio.dev531981.app502656;

import android.Manifest;
import android.app.AlarmManager;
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
 * The activity is its own item-click and context-menu listener, so the adapter built in
 * refreshList reports row taps and long-presses straight back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio192396 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * These are the ids of the two managed dialogs, passed to showDialog and removeDialog and
     * built in onCreateDialog. Dialog 2 is the filled-in info dialog and dialog 3 is the spinner
     * shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * This is the request code for the system write-settings screen. onActivityResult matches it
     * to resume a ringtone request that was waiting on that permission.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The value -1 means the station is not yet known. onCreate fills it from AppUtils, and the
     * share fallback text uses it to look up the app name.
     */
    int stationId = -1;
    private static boolean enabled = true;
    /**
     * One instance is shared by every copy of the activity. isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate. onStart registers the three receivers with it and onStop unregisters them,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so almost every playback path first checks it for null.
     */
    private AudioService audioService;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers one
     * only when the field is null, and onStop unregisters it and nulls the field, so a repeated
     * onStart never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These fields are set by cacheServiceConnection. While audioCacheService is null, cache
     * actions start the cache service with an intent instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The cache sync task is cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once, when dialog 2 is first created. onPrepareDialog and onSaveInstanceState look
     * up its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text. It is reset to 0 for each new track, read
     * from the scroll view in onSaveInstanceState, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * These strings are the info dialog's content. The lookup callbacks fill them before
     * showDialog, and they are saved across recreation. A null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set from the context menu and cleared when a
     * result is shown or the lookup is cancelled. It is saved so that a recreated activity knows a
     * lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Holds the running lookup so that the spinner's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isTrackChanged compares against this uri, and a live stream whose uri equals it gets empty
     * info without a new fetch. Because it is volatile, a write from any thread is visible to the
     * UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the station's tracks need the playlist manager. It decides whether onStop saves
     * the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification. The first autoplay attempt
     * clears it, so playback starts at most once per launch.
     */
    private boolean autoPlayOnStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * progressWhenReady records a refresh spinner that was asked for before the menu existed, so
     * onCreateOptionsMenu can start it. refreshActionNeeded decides whether the refresh item stays
     * in the menu at all. Both are saved with the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshActionNeeded;
    /**
     * The last text given to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the Stopped and now-playing handlers compare it with the no-track text.
     */
    private String statusText;


    /**
     * True while the info dialog should be up. Its OK and cancel clear it, and onPrepareDialog
     * fills the dialog's views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It is replaced by the service's copy when both name the same
     * playlist, or by the playlist manager's result when one arrives.
     */
    private Playlist playlist;

    private AdLoader serviceHolder;
    /**
     * Looked up lazily and nulled in onStop. When it is null, progressUpdater and the position
     * broadcast update only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds a ringtone request that is waiting on a permission step. The type is 1 for ringtone, 2
     * for notification and 3 for alarm, and it doubles as the permission request code. Both fields
     * return to -1 whenever the request completes or is declined.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so every message goes through the same Toast object.
     */
    private Toast toast = null;
    /**
     * These are ARGB colours, where 0xDF is the alpha over white. applyToolbarTheme overwrites
     * toolbarColor and toolbarAccentColor.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound is set only when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;


    /**
     * These flags gate the ringtone, notification, alarm and share entries, both when the context
     * menu is built and again when an entry is handled. shareInMenu keeps the share item in the
     * options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    private boolean titleBlinkState = false;
    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time blinks.
     * titleBlinkState records which way the next tick will go.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });
    /**
     * Built during construction on the UI thread, so runnables posted from lookup callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, where -1 means none. The
     * first play attempt made once both the service and the playlist exist consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect this takes the service instance, refreshes the now-playing views, reconciles the
     * service's playlist with the local one, and then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The service must hand back a ServiceBinder. What serviceRef yields may be null,
            // which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            // Extract instance of our service from binder and keep local copy.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // The time, title and buttons are refreshed from the service's current state before
            // the playlists are reconciled.
            updateNowPlayingUi();
            // A paused playback of this playlist stops the blinking timer.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets the local playlist; a matching service playlist replaces the local one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The local list is replaced only when the service holds the same playlist, so
                    // the service's current index and state carry over. A different playlist in
                    // the service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every handover in this class sets player type 3 and turns the service's
                        // autoplay off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Autoplay must not cut into playback. It is allowed only when the service is
                // stopped, or is paused on some other playlist. For example, if the service is
                // paused on this same playlist, the result is false and the paused track stays.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // An explicit track from the intent wins over starting at row 0. Both flags are
                // cleared whether or not playback started, so a later reconnect does not play
                // again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };
    /**
     * On connect this sets the cache service's current file, then has it load and merge this
     * station's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Extract instance of our service from binder and keep local copy.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio192396_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Updates the seek bar and elapsed-time text from the service once, then reposts itself one
     * second later while the service reports playing. The loop therefore ends on its own after a
     * pause or stop. It posts through the time view when there is no seek bar, and through the
     * seek bar otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int curPos = audioService.getPosition();
                    // A position of -1 means the service has none, and it is shown as 0:00.
                    if (curPos != -1) {
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int curPos = audioService.getPosition();
                    seekBar.setProgress(curPos);

                    if (curPos != -1) {
                        setTimeText(TimeFormatter.format(curPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the uri for remote
     * items, and wraps the result in the listening_to string. For example, title "Song", no album,
     * artist "Band" and year "1999" give "Song (Band, 1999)". An item without a title uses its uri
     * instead, and a null item leaves the description empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of the three parts exists, so the
                // text never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    description = name + " (";

                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            description += year;
                        }
                    }

                    description += ")";
                } else {
                    description = name;
                }
                // Remote items also carry their address, separated from the text by one space.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // With no title, the uri stands in if it is present.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // The result always goes through the listening_to format, even when the description is
        // empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request in the pending fields. If write-storage permission is already held, the
     * sound is set at once. Otherwise the permission is requested with ringtoneType as the request
     * code, so onRequestPermissionsResult can tell the three kinds apart. When a rationale is due,
     * a dialog is shown first: OK leads to the system request, while cancel or back clears the
     * pending fields.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(Radio192396.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio192396.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is
                // requested once the user accepts it.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192396.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio192396.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                // ringtoneType is an app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this station's saved JSON playlist. maxAge is
     * passed in the max-age extra, in milliseconds. onCreate passes one day normally and 0 while
     * the info dialog is being restored. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistLoadIntent = new Intent("com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.action.LOAD", null, this, Radio192396_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192396_playlist.json");
        playlistLoadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistLoadIntent);
    }

    /**
     * Ends a live-stream lookup. It clears the task and the pending item at once, then on the UI
     * thread replaces the spinner with the info dialog. With no stream info, or the shared empty
     * instance, only the item title is shown. Otherwise the stream's song title follows the item
     * title after a blank line, and the stream section lists status, listeners and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // On Android the line separator is "\n", so two of them put an empty line
                        // between the item title and the song title.
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + info.getSongTitle()
                                : item.title;
                        trackInfoShoutcast =
                                getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newLine
                                + getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }

                    // A stream lookup supplies no artist, album or year, so those sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isTrackChanged(item.uri);
                }
            });
        }

    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    void hideProgress() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the trackInfo
     * fields each time it is shown.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * A new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * a touch outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this screen's playlist, so playback of another playlist still shows play here. Both
     * buttons are looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean radioPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (radioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (radioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml. A null uri counts as
     * unchanged.
     */
    private boolean isTrackChanged(String currentTrack) {
        return currentTrack != null && !currentTrack.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. OK opens the system screen for this
     * package with WRITE_SETTINGS_REQUEST_CODE, and onActivityResult resumes from the pending
     * fields stored here. Cancel or back clears them.
     */
    private void showWriteSettingsDialog(final int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored. The Toast is created once with empty text, and later messages
     * only replace its text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Opaque white, 0xFFFFFFFF, means no colour was given. In that case the toolbar theme's
     * primary colour is used when a theme exists; any other value is used as it is. The accent
     * starts as that colour and becomes the theme's secondary colour when a theme is set. The
     * chosen colour tints the play, pause and stop icons and colours the title and time text.
     */
    private void applyToolbarTheme(int lastToolbarColor) {
        if (lastToolbarColor == 0xFFFFFFFF) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarColor = lastToolbarColor;
        }
        toolbarAccentColor = toolbarColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and fills its pixels with the given colour.
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index gives
     * an item, the item is not a live stream, and, for the ringtone kind only, that the device has
     * a phone radio. Each failure shows a long toast and stops. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the type. ringtoneType here is a RingtoneManager constant.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
					if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Without a phone radio only the ringtone kind is refused; notification and
                    // alarm sounds still go through.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first. Then, when the adapter has an item at that row and
     * the service exists, it hands the playlist to the service and starts a play intent that
     * carries the index. When serviceBound is false it also binds, and the connection callback
     * refreshes the UI; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
            // Starting the service before binding means it keeps running after onStop unbinds it.
            startService(playIntent);
            // Nulling the view makes updateNowPlayingUi reload the title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can still be saved with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Takes RingtoneManager's constants, not the 1-3 codes used by the menu. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id carries the action and its item id carries the row: 6 is track info, 1
     * ringtone, 2 notification, 3 alarm and 4 share. onContextItemSelected reads the same pair
     * back. Track info needs a non-null item, and the ringtone entry appears only on devices with
     * a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192396_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String eventName = null;
        String prefix = "Radio";
        eventName = prefix.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Builds a playlist with this station's folder, id and modes and publishes it to the playlist
     * manager. It then asks the manager to fill that playlist from the four station resource
     * arrays and save it to the JSON file. The result arrives as a PLAYLIST_EXPANDED broadcast,
     * and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent playlistExpandIntent = new Intent(
                "com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio192396_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Radio192396/radio_playlist_39";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id, as in onCreate, so a list built either way gets the same id.
        builder.id = this.getClass().getName();
        Playlist playlist = builder.build();
        Radio192396_PlaylistManager.setCurrentPlaylist(playlist);

        playlistExpandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192396_track_files);
        playlistExpandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192396_track_titles);
        playlistExpandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192396_track_descriptions);
        playlistExpandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192396_track_types);
        playlistExpandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192396_playlist.json");
        playlistExpandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the playlist. Autoplay fires
     * only when the service is stopped, or is paused on a different playlist. A track already
     * playing is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    this,
                    Radio192396.this,
                    Radio192396.this,
                    playlist,
                    R.layout.audio_list_row_radio192396);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row that savePlaybackState stored.
        restoreScrollPosition();

        // Applies the same autoplay rule as onServiceConnected. This path covers a playlist that
        // arrives after the service has already connected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A preferences file named explicitly, unlike getPreferences, which gives one file per
     * activity. It holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins. Without one, the order is the local playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the saved name
     * matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPreferences3();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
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
     * Reads the per-activity listIndex, which is 0 when nothing was ever saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row into the per-activity preferences, using 0 when the
     * layout manager reports none (-1). When a playlist exists it also writes the player state and
     * current index. commit writes synchronously, so the values are stored before the caller
     * continues.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Sets the mode on the local playlist and on the service's playlist, which may be two separate
     * objects. It then stores the mode as PLAYLIST_MODE so getPlaylistMode returns it later. A
     * null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Sends the mode through the service's own setter, updates the local playlist, and stores it
     * as REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list already matches the local one, its index is left as it is.
                // Otherwise the new list must be the same playlist as the service's, or nothing is
                // handed over at all.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is actually playing. Otherwise that item is searched for in the new list,
                    // first as an item and then by uri. For example, if the service's index is -1
                    // and it plays X, which sits at row 2 of the new list, the index becomes 2.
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
                    // When the item is not found, index stays -1 and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied to the new list whenever the service has
                // any playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when both exist and the service holds the same playlist as the local one. It does
     * not look at whether anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 the write-settings permission comes with installation, so this returns
     * true. From 6.0 on, the user must grant it on a system screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a phone type of NONE, as on
     * Wi-Fi-only tablets, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                // If the permission is now granted and a request is still pending, the
                // storage-permission step follows. Otherwise the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and plays its current
     * index. Previous and next go to the service only when it holds this playlist; otherwise they
     * just move the local index and redraw the list. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, row 0 is requested. With one, the current index is sent
                    // as it is, which may be -1 when no track is current.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // No service playback of this list, so only the highlighted row moves and the
                    // adapter redraws.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The mode is read with getPlaylistMode, so a saved preference decides the toggle
                // even when the playlist holds a different mode.
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();
                if (oldShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap turns on
                // ONE_TRACK.
                Playlist.RepeatMode oldRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row and the group id is the action. An id of -1 carries no row and goes
     * to the superclass, as does any unknown group. Cases that must reach an unbound cache service
     * or the audio service build an intent, which is started once at the end. Every handled group
     * returns true, even when its checks let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The lookup itself starts in onPrepareDialog for the spinner, which reads
                        // this field.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1: // ringtone
                if (ringtoneAllowed) {
                    // The chain runs through write-settings, then storage permission, then
                    // setRingtone, and it is resumed from the pending fields after each system
                    // screen.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        showWriteSettingsDialog(1, index);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        showWriteSettingsDialog(2, index);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        showWriteSettingsDialog(3, index);
                    }
                }
                break;

            case 4: // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String shareText = describeTrack(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 14: // play
            // Groups 14 and 15 both play the row.
            case 15: {
                playTrack(index);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
            break;

            case 12: { // add to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items can be cached. With the cache service
                    // bound, the download is queued directly; otherwise a DOWNLOAD intent without
                    // autoplay is started at the end.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Builds a pending PLAY intent for the audio service that carries the row, player
            // type, playlist id, manager prefix and title. It also nests a pending intent that
            // reloads this station's playlist. The play intent is given to the cache service as
            // the download's autoplay intent.
            case 11: { // cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code from RequestCodes, so
                        // neither one matches and replaces an earlier pending intent.
                        int requestCode = RequestCodes.next();

                        final Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192396_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio192396_PlaylistManager.loadIntent(this, "Radio192396_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadIntent,
                                0);
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                autoPlayIntent,
                                0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
            break;

            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case 19: { // remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
            }
            break;

            case 16: { // pause
                // Pause, stop and reset act on the service only for the row that is the current
                // index of the playlist the service holds.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
            }
            break;

            case 17: { // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
            }
            break;

            // For the playing row, reset rewinds the service and sets the cached progress to 0.
            // For any other row only the cached progress is set to 0, which needs the cache
            // service. The list redraws only when one of these happened.
            case 18: { // reset
                if (audioService != null && playlist != null) {
                    boolean valid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (valid) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        handled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);

        }

        // This is the deferred service intent from the cases above, if one was built.
        if (intent != null) {
            startService(intent);
        }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores track-info and menu state,
     * reads the launch extras, and then gets a playlist. If the manager is already busy, it waits
     * for the manager's broadcast. If the tracks need the manager, it loads the saved JSON.
     * Otherwise it builds the list from resources at once. Binding to the audio service waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192396_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the id declared in the inflated layout in place.
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
			stationId = AppUtils.getStationId(this);
        }

        // True when the info dialog was up or a lookup was pending. It makes the playlist load
        // below use a max age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh start: not after recreation and not when opened from
        // the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // The manager is already working, so its coming broadcast is awaited instead of starting
        // another load. On the very first creation, expandability is computed and the refresh item
        // is enabled to match. A running expansion shows the spinner.
        if (Radio192396_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // First time here, record whether we expanded or not.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192396_track_types, R.array.Radio192396_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            if (Radio192396_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192396_track_types, R.array.Radio192396_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                // Load the playlist with our local resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192396/radio_playlist_39";
                builder = builder.fromResources(this, R.array.Radio192396_track_files, R.array.Radio192396_track_titles, R.array.Radio192396_track_descriptions, R.array.Radio192396_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                // Built synchronously, so refreshList can fill the adapter at once. Autoplay still
                // waits until the service connects.
                playlist = builder.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Opaque white asks applyToolbarTheme for the theme's primary colour.
        applyToolbarTheme(0xFFFFFFFF);
    }

    /**
     * Runs once per id until removeDialog; later showDialog calls reuse the dialog, and only
     * onPrepareDialog runs again. Dialog 3 is an indeterminate spinner whose cancel stops the
     * running lookup. Dialog 2 wraps the inflated info layout, and both its OK and its cancel
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The teardown runs only when a task exists. The spinner is removed rather
                        // than dismissed, so the next lookup builds it afresh.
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
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share stays in the menu only when shareInMenu is set, pinned to the action bar with its
     * icon. Refresh stays only when refreshActionNeeded is set; its item is kept for the spinner,
     * and a spinner asked for earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        // Any running lookup is cancelled, the service reference is dropped, and the blinker is
        // stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        titleBlinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text, unless it is the no-track placeholder,
                // plus the uri of a remote current item. Without a service track it describes the
                // playlist's current item. If both give empty text, it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareText = describeTrack(item1);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position and playback state are saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode oldShuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(oldShuffle, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode oldShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(oldShuffle, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(oldRepeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(oldRepeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(oldRepeat, null);
                    handled = true;
                }
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll and playback position are saved each time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs before every showing. For the info dialog it fills each section from the fields. For
     * the spinner it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each of the next five blocks, for artist, album, year, stream data and
                // description, shows its heading, divider and text when the field is non-empty and
                // hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the no-title text instead of an empty line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View topHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View topLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView topText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (topHeading != null) {
                            topHeading.setVisibility(View.VISIBLE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.VISIBLE);
                        }
                        if (topText != null) {
                            topText.setText(trackInfoDescription);
                            topText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the saved offset is applied after the new text
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (topHeading != null) {
                            topHeading.setVisibility(View.GONE);
                        }
                        if (topLine != null) {
                            topLine.setVisibility(View.GONE);
                        }
                        if (topText != null) {
                            topText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // There are three kinds of lookup. Live streams go to RemoteInfoTask with a
            // TrackStreamListener. Assets go to AssetInfoTask with an opened file descriptor.
            // Anything else goes to StreamInfoTask with the uri. The last two report to the
            // callback built below. With no pending item, the spinner is removed on the next loop.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (!isTrackChanged(item.uri)) {
                            // This url already failed once; don't fetch it again.
                            showTrackInfo(item, StreamInfo.empty());
                            return;
                        }

                        pendingTrackInfoItem = item;

                        TrackStreamListener listener = new TrackStreamListener(this, item);

                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : null;
                            final String album = info != null ? info.album : null;
                            final String year = info != null ? info.year : null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    // An empty or missing tag title falls back to the playlist's
                                    // title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio192396/radio_playlist_39";
                            // An empty folder leaves the uri as it is, so it is opened from the
                            // asset root.
                            if (folder != null && !"".equals(folder)) {
                                // Assets are opened relative to the playlist folder when one is
                                // set: folder "audio" and url "a.mp3" open "audio/a.mp3". Before
                                // the playlist is loaded, the folder it is built with is used.
                                url = folder + "/" + url;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1-3 are the ringtone kinds set in requestRingtonePermission, and a grant sets the
     * sound for the pending row. The pending fields are cleared in every case, including codes
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A list that was expanded is expanded again, and a saved one is reloaded with a one-day
        // max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio192396_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live scroll view, and written to the bundle, only while
     * the info dialog is showing. Otherwise onCreate restores the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // These key names must match the ones onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View container = trackInfoView.findViewById(R.id.scrollview);
                if (container != null) {
                    trackInfoScrollY = container.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with a START intent unless a bind is already up or under way,
     * registers the three local receivers, and refreshes the now-playing views. Each of these
     * steps is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. The connection arrives later, on the
            // main thread, through serviceConnection.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter pendingIntentFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            pendingIntentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            pendingIntentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            pendingIntentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            pendingIntentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            pendingIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, pendingIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, unregisters the receivers, and drops cached views so the next start looks
     * them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192396_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		// bindRequested also covers a bind whose connection never arrived, so the unbind is not
		// skipped for it.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With the view nulled, the next updateNowPlayingUi reloads the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
        // Opaque white means there is no swatch. Any other swatch becomes the controls'
        // background. The text colour is passed on, where opaque white again selects the theme
        // colour.
        boolean enabled = toolbarSwatch != 0xFFFFFFFF;
        if (enabled) {
            toolbarSwatchColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * If the refresh item exists, its spinner expands now. Otherwise progressWhenReady asks
     * onCreateOptionsMenu to start it later.
     */
    private void showRefreshAction() {
        boolean start = true;
        if (refreshMenuItem != null) {
            start = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = start;
    }

    private void hideRefreshAction() {
        // Collapses the spinner and drops any deferred start.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is loaded only when
     * trackTitleView is null, so callers null it to force a reload. While the service is playing,
     * the one-second progress loop starts.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String currentTime = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(currentTime);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist to the manager before starting the save, so the service
     * writes this list to the station's JSON file.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.action.SAVE", null, this, Radio192396_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192396_playlist.json");
        Radio192396_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only media returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Ignores every broadcast while the service holds a different playlist. STATE_CHANGED updates
     * the buttons, blinker, seek bar and title for the new state and then redraws the list.
     * POSITION_CHANGED moves the time. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows
     * its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);

                // A state name that matches no constant throws, and a missing extra, which gives
                // null, is rejected by valueOf as well.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing: {
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. While the service is stopped, any other
                // text is replaced by an empty title, unless the title currently shows the
                // no-track text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.mivorio.dev531981.app502656.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the saved shuffle
     * mode, hand it to the service, and refill the list; LOADED also saves it back. NOT_LOADED
     * falls back to expanding from resources. An ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the local playlist is replaced, so it compares against the old
                // list. A service with no playlist counts as playing this one.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Apply the default repeat and shuffle modes to the loaded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192396_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Apply the default repeat and shuffle modes to the expanded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192396_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.mivorio.dev531981.app502656.Radio192396.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status name matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Walks the playlist in the background, lining up each item's cache entry with the files on
     * disk and with the player. It returns whether anything changed, so onPostExecute can redraw
     * the list. It reaches the activity's state through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192396 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean refresh = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isWifi();
                boolean mobile = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared in
                    // place of the service's current item.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        // Checked for each item, so a cancel from onStop ends the walk between
                        // items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            boolean isDownloaded = activity.audioCacheService.isDownloaded(filePath);
                            if (isDownloaded) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                // A cached entry loses its flag unless online is true and the file
                                // exists. A downloaded but unflagged entry gains the flag under
                                // the same test and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(online && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(filePath, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(filePath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued item is enqueued again when isDownloadAllowed is true.
                                // An item marked playing or streaming that is not the service's
                                // current item of this playlist is set to STOPPED.
                                if (mobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    // It seems to be playing, but nothing is happening, stop it.
                                    activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // Mirror the player's state on the item being played.
                            if (playingThisPlaylist && isPlayingItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped player leaves the item's state as it is.
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState(filePath, state);
                                refresh = true;
                            }
                        }
                    }

                } else {
                    // Audio service not bound: only check the cached files.
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isDownloaded = activity.audioCacheService.isDownloaded(filePath);
                            if (!isDownloaded) {
                                continue;
                            }

                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                            // Applies the same cached-flag rules as the branch above, without any
                            // player checks.
                            if (cacheItem.cached) {
                                if (online && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(filePath, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (online && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(filePath, true);
                                } else {
                                    activity.audioCacheService.setItemState(filePath, CacheItem.CacheState.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null && activity.audioCacheService == null) {

            }

            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. It redraws only when the walk changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
