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

/**
 * Screen class that is its own click listener for the control bar and its own row-click and
 * row-context-menu listener for AudioListAdapter, so every user action enters through onClick,
 * onItemClick or onCreateItemContextMenu followed by onContextItemSelected.
 */
public class Radio192376 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Resource id passed to AppUtils.getAppName when share text has to fall back to the app name;
     * -1 means not looked up yet, and onCreate fills it once from AppUtils.getStationId.
     */
    int iconResId = -1;

    private static boolean startupPending = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Dominant color from onToolbarSwatchReady, painted as the background of the music_controls
     * layout.
     */
    private int toolbarColor;

    /**
     * Set in onCreate before any receiver is registered; onStart registers the three receivers on
     * it and onStop unregisters them, so registrations never outlive the started state.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Request code of a set-as-sound action waiting on a permission answer: 1 ringtone, 2
     * notification, 3 alarm, -1 none; the dialog listeners, onRequestPermissionsResult and
     * onActivityResult read it after the asynchronous step returns.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting for that permission answer; it is always reset to -1
     * together with pendingRequestCode, so both are either set or cleared as a pair.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused, so a fresh mode message replaces the text of the
     * visible toast instead of queueing a second one.
     */
    private Toast toast = null;
    // -536870913 marks a color that has not been set yet
    private int accentColor = -536870913;
    /**
     * Starts at the same unset marker as accentColor; applyThemeColors first copies the accent
     * into it and then, when a toolbar theme exists, replaces it with the theme's secondary color
     * derived from that accent.
     */
    private int secondaryColor = -536870913;

    // media player service interface
    private AudioService audioService;

    // caching service interface
    private AudioCacheService audioCacheService;

    // flag indicating if audioService is bound
    private boolean serviceBound = false;

    // flag indicating if bind has been requested
    private boolean bindRequested = false;

    // flag indicating if cacheService is bound
    private boolean cacheBound;

    // flag indicating if the ringtone option is offered
    private boolean ringtoneAllowed = false;

    // flag indicating if the notification sound option is offered
    private boolean notificationAllowed = false;

    // flag indicating if the alarm sound option is offered
    private boolean alarmAllowed = false;

    // flag indicating if the share option is offered
    private boolean shareAllowed = false;

    // flag indicating if share menu should be displayed
    private boolean shareMenuAllowed = false;

    /**
     * Flipped on every blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    // Handler for posting work to the UI thread
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 means the display could not be obtained.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; the first of
     * onServiceConnected or refreshPlaylistView that can act on it consumes it and resets it to
     * -1, so it is tried only once.
     */
    private int autoPlayTrack = -1;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once the bind requested in onStart or playTrack completes; it
        // keeps the service reference, redraws the controls, resumes the paused blink, reconciles
        // the two playlists and finally performs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The reference from the binder may come back null, which is why each use below is
            // guarded by a null check on audioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // update the current state of the UI
            updatePlaybackUi();

// do we need to start the blink timer?
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
// blink the time while paused
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // A service with no playlist or an empty one simply takes the activity's playlist; a
            // service already holding a playlist is only touched when it is the same playlist, and
            // then the activity adopts the service's instance so the list rows and the player
            // share one current index and one player state.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
// service doesn't have a playlist -- give it the activity playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
// service has a playlist, and activity playlist also exists.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the adopted instance as well, otherwise
                            // the rows would keep drawing the activity's old copy.
                            final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null)
                                ((AudioListAdapter) recyclerAdapter).setPlaylist(servicePlaylist);
                        }
                    }

                    // Auto-play may only start when the player is stopped, or paused on a
                    // different playlist; for example, a service paused on this same playlist
                    // gives false, so reopening the screen does not restart a track the user
                    // paused.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                    // The explicit track index wins over the generic first-track auto-play; both
                    // flags are cleared whether or not playback actually started, making each a
                    // one-shot attempt.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay)
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the cache service is bound; it stores the service reference and points it at
        // its working file before merging this screen's saved cache file into it, and that order
        // of the two calls is kept as written.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // we've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio192376_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Dropping the connection also drops cacheState, so nothing derived from the old cache
            // connection is kept.
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Control-bar views are looked up lazily on first use and cached in these fields; onStop
     * clears trackTitleView and seekBar so later calls find fresh views.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * Last text shown in the track title; onSaveInstanceState stores it and onCreate puts it back,
     * and the receivers compare it against the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * The trackInfo strings hold the contents of track-info dialog 2 independently of its views,
     * so they survive recreation through the saved-state bundle and onPrepareDialog can rebuild
     * the dialog from them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog; read from the view in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Each tick toggles the current-time view, producing a blinking clock; it is started when
     * playback is paused and stopped on Stopped, Preparing and Playing, where the view is also
     * forced back to visible so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // set to true if track info currently shown
    boolean showingTrackInfo;

    /**
     * Self-rescheduling progress tick: it reads the player position, shows it, and reposts itself
     * every 1000 ms only while the service reports playing, so the chain ends by itself on pause
     * or stop and updatePlaybackUi starts it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // A position of -1 means the player has none, and the clock then shows "0:00"
                // instead of a formatted time.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                // The next tick is posted on the seek bar when it exists, otherwise on the
                // current-time view, so it runs on the main thread either way.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private AdLoader cacheState;
    /**
     * The activity's current playlist; it can be replaced by the service's instance on bind, by a
     * list built from resources in onCreate, or by one delivered from the playlist manager.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager; it
     * decides between the load/expand/save path and the direct build in onCreate, and gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch that did not come from a notification; it asks for track 0 to
     * start once the service and playlist are both available.
     */
    private boolean autoPlayPending;
    /**
     * Set true while the framework collects a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Item whose track info is being fetched for progress dialog 3; it is saved under
     * "GettingTrackInfo" so a recreated activity restarts the lookup, and it is cleared whenever
     * the lookup ends or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Value compared by isNewBadHtml and carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Records that the refresh spinner should be running while no refresh menu item exists yet;
     * onCreateOptionsMenu replays it once the item is created, and it is saved with the instance
     * state.
     */
    private boolean refreshAnimating;
    /**
     * Refresh menu item whose action view acts as the spinner; null whenever the menu lacks a
     * refresh entry.
     */
    private MenuItem refreshItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Running track-info lookup; cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed, and set back to null once info is shown.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Receivers are created and registered in onStart only when null and set back to null after
     * unregistering in onStop, so each is registered at most once at a time.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Builds a one-line share description of an item; for title "Song", album "A", no artist and
     * year "1999" it gives "Song (A, 1999)", a remote item then gets " " plus its uri appended,
     * and an item without a title falls back to its uri alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            final String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // track has title text -- use that
                final String trackAlbum = audioItem.album;
                final String trackArtist = audioItem.artist;
                final String trackYear = audioItem.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Only the present parts go inside the parentheses, joined by ", "; with artist
                // "B" and nothing else the result is "Song (B)", and with no album, artist or year
                // the title stands alone without parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    message = trackTitle + " (";
                    if (hasAlbum) {
                        message += trackAlbum;
                        if (hasArtist) {
                            message += ", ";
                            message += trackArtist;
                        }
                        if (hasYear) {
                            message += ", ";
                            message += trackYear;
                        }
                    } else if (hasArtist) {
                        message += trackArtist;
                        if (hasYear) {
                            message += ", ";
                            message += trackYear;
                        }
                    } else if (hasYear) {
                        message += trackYear;
                    }
                    message += ")";
                } else {
                    message = trackTitle;
                }

// if track is a URL, include it
                if (audioItem.isRemote()) {
                    if (message.length() > 0)
                        message = message + " ";
                    message = message + audioItem.uri;
                }
            } else {
// track does not have a title -- use file
                final String trackFile = audioItem.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }

        // The message is always wrapped in the listening_to format string, even when it is still
        // empty because the item or its uri was missing.
        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * Runs a set-as-sound request once storage permission is known; the request code and track are
     * stored first because every asynchronous branch (rationale dialog, system prompt, result
     * callback) reads them back from the fields rather than from the arguments.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

// check if we have WRITE_EXTERNAL_STORAGE permission
        boolean readGranted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

// see if we need to ask for the user for permission
        if (!readGranted) {
            // When the platform wants a rationale, the explanation dialog is shown first and the
            // system prompt is only requested after OK; Cancel, the negative button or dismissing
            // the dialog drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
/*
Show an explanation to the user *asynchronously* -- don't block
this thread waiting for the user's response! After the user
sees the explanation, request the permission again.
*/
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingRequestCode is used as the permission
                                    // request code, so onRequestPermissionsResult can map codes 1
                                    // to 3 back to the right sound type.
                                    ActivityCompat.requestPermissions(Radio192376.this,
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
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
/*
no explanation needed, so directly request the permission. The callback
method gets the result of the request.
*/
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
// we have permission -- set the audio
            switch (requestCode) {
                // With permission already granted, codes 1, 2 and 3 map directly to the ringtone,
                // notification and alarm types; any other code sets nothing but still clears the
                // pending pair below.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Radio192376_playlist.json"; onCreate
     * passes a max age of 0 when it is restoring a track-info state and 86400000 ms (24 hours)
     * otherwise, and onRestart also passes 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.action.LOAD", null,
            this, Radio192376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192376_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a track-info lookup: it clears the task and pending item at once, then on the main
     * thread closes progress dialog 3, fills the trackInfo fields and opens dialog 2, which
     * onPrepareDialog populates from those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        // The work is posted through the handler created with the activity, so lookups that finish
        // on a background thread still touch dialogs only on the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String deviceNewLine = System.getProperty("line.separator");

                    // The empty StreamInfo is compared by reference, so only real metadata adds
                    // the song title and the listener block.
                    if (info != null && info != StreamInfo.empty()) {
                        // A non-empty song title is placed under the item title after two line
                        // separators, for example "My Station", blank line, "Current Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + deviceNewLine + deviceNewLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream metadata: online when status is non-zero, otherwise
                        // offline, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each formatted through string resources.
                        trackInfoShoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + deviceNewLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + deviceNewLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + deviceNewLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + deviceNewLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so that onPrepareDialog hides their
                    // sections for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialog 2 is shown after every field is assigned, because onPrepareDialog
                    // reads them as the dialog is prepared.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument, while
     * dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).
            setPositiveButton(android.R.string.ok, onClickListener).
            setNegativeButton(android.R.string.cancel, onClickListener).
            setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Keeps exactly one of play and pause visible: play is shown unless the service is playing and
     * on this very playlist, so a service playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPlay = !playing || !isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
    }

    /**
     * True only with a cache service present, a non-empty file name and a file that exists at the
     * path the service reports for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns true only for a non-null value different from lastBadHtml; while lastBadHtml is
     * null, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String badHtml) {
        if (badHtml != null) {
            if (!badHtml.equals(lastBadHtml))
                return true;
        }
        return false;
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    static void resetTrackInfo(Radio192376 owner) {
        owner.trackInfoTask = null;
        owner.pendingItem = null;
    }

    /**
     * onPrepareDialog fills dialog 2's views from the trackInfo fields each time it is shown; a new
     * track's info is shown from the top.
     */
    static void updateTrackInfoViews(Radio192376 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Opens the system write-settings screen for this package after the explanation dialog; the
     * screen's answer comes back in onActivityResult under request code 50, which re-checks the
     * permission and resumes the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open directly on this
                            // app's own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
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

    // keeps the service playlist in step with a newly loaded or expanded activity playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing while no service is bound or no new playlist is given; a service without a
        // playlist simply receives newPlaylist at the end.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match the activity's playlist, the method
                // returns early unless that playlist is the same as newPlaylist, so a service
                // playlist unrelated to the new one is left in place.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Carries the playing position over to the new list; if the service's index is
                    // -1 or no longer points at its current item, the item is searched in the new
                    // list by identity and then by uri, e.g. an active item now at position 2
                    // moves the new list's current index to 2.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
// current item in service playlist is not active item -- search for active item in the new playlist
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            currentTrack = newPlaylist.indexOf(activeItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(activeItem.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index that was not found stays -1 and fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                // Copying the player state lets the rows draw the right playing or paused marker
                // on the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // The new playlist is handed to the service whether or not an index was carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Null or empty messages are dropped, so callers may pass a missing toast text.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names for parent navigation come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Picks and applies the accent: -1 means take the primary color of the toolbar theme, any
     * other value is used as given; with -1 and no toolbar theme, accentColor keeps its previous
     * value, initially the unset marker.
     */
    private void applyThemeColors(int phoneAccentColor) {
// set accentColor to the theme's accentColor
        if (phoneAccentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(Radio192376.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio192376.this, toolbarTheme));
            }
        } else {
            accentColor = phoneAccentColor;
        }

// initialize secondaryColor the accent color
        secondaryColor = accentColor;

// set the secondaryColor to an appropriate secondary color
        final int toolbarTheme = ThemeUtils.getThemeResId(Radio192376.this, R.attr.toolbar_theme);
        // The secondary color only differs from the accent when a toolbar theme exists to derive
        // it from.
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio192376.this, toolbarTheme), accentColor);

        // The control views are looked up afresh into local variables rather than taken from the
        // cached fields, so tinting works even before those fields are filled.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView playingText = (TextView) findViewById(R.id.track_title);
        if (playingText != null)
            playingText.setTextColor(accentColor);

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(accentColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces the activity's
     * list, gets repeat OFF and the saved shuffle mode, is synced into the service and redrawn; a
     * missing saved list starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's playlist is replaced: true when the service has
                // no playlist or holds the same playlist as the old activity list, meaning the
                // service should receive the new list as well.
                boolean sameItems = false;
                if (audioService != null) {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null)
                        sameItems = true;
                    else {
                        if (currentPlaylist.isSamePlaylist(playlist))
                            sameItems = true;
                    }
                }
                // Every delivered playlist starts with repeat OFF, while the shuffle mode comes
                // from preferences through getPlaylistMode.
                final Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                // The manager shares its result through a static holder; a null result leaves the
                // current playlist and view untouched.
                final Playlist loadedPlaylist = Radio192376_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded list is saved straight back through the manager; the
                    // expanded branch below does not save here.
                    savePlaylistToFile();

                    // sameItems can only be true inside the audioService != null branch above, so
                    // the service is bound whenever this runs.
                    if (sameItems) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Mirrors onServiceConnected: the clock starts blinking again when the player
                    // is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
// blink the time while paused
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from resources through
                // the manager's expand action.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameItems = false;
                if (audioService != null) {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null)
                        sameItems = true;
                    else {
                        if (currentPlaylist.isSamePlaylist(playlist))
                            sameItems = true;
                    }
                }
                final Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio192376_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (sameItems) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops after every expansion broadcast, even when no playlist came
                // back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING
                // changes the UI.
                String statusText = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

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

    /**
     * onReceive does nothing with any intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both the success and the error action are recognised, but neither branch changes anything on
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
// ringtone set successfully
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
// unable to set ringtone
            }
        }
    }

    /**
     * Mirrors player broadcasts into the controls; every broadcast is ignored unless the service
     * is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check runs before the action is read, so no broadcast from another playlist can
            // touch this screen's controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf needs a non-null state extra that names a constant,
                // otherwise Java's enum lookup throws.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Stopped resets the seek bar, clock and buttons, ends the blink with the
                    // clock visible, and blanks the title unless it already shows the no_track
                    // text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused shows play and starts the blinking clock.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Preparing shows the service's now-playing text with the pause button and
                    // resets the progress to "0:00" while the new track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playing redraws through updatePlaybackUi, which also restarts the
                    // once-per-second progress tick.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing marker follows the
                // player.
                final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, which shows "0:00".
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; when the player is stopped and the
                // title already holds something other than no_track, the new text is replaced by
                // an empty title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
// stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
// we have some status text
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do when the track changes
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // Error messages replace the title only when the extra is present.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Supplies the audio_main layout, which has the music_controls stub and the recycler view that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles taps on the control bar; transport buttons either command the service or, when the
     * service is on another playlist, only move this list's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                // Play always hands the activity's playlist to the service first, then starts it
                // at the playlist's current index, or at 0 when there is no playlist.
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
                break;

            // Pause and stop only send the action intents, and nothing happens without a bound
            // service.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service is on this playlist the previous command goes to the player;
            // otherwise only the local current index moves and the rows are redrawn, or a
            // no-playlist error is toasted.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Toggles between sequential and shuffle with a toast naming the new mode.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
// repeat is off, turn on repeat one
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
// repeat all is on, turn off repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
// repeat one is on, turn on repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0)
            return;

// start playing the selected item
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons and list, restores saved
     * state, reads auto-play extras, then either asks the playlist manager for the list or builds
     * it from resources, and finally applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio192376_activity_title);

// init music control panel UI
        ViewStub barStub = (ViewStub) Radio192376.this.findViewById(R.id.music_controls);
        if (barStub != null) {
// set inflated player controls layout
            barStub.setLayoutResource(R.layout.radio_controls);
// give the inflated layout no ID
            barStub.setInflatedId(View.NO_ID);
            final View controlBar = barStub.inflate();
            if (controlBar == null)
                barStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler view is used without a null check, so the audio_main layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is looked up once per instance for later share fallbacks.
        if (iconResId == -1)
            iconResId = AppUtils.getStationId(this);

// init values assuming new instance
        boolean isRestoredFromPause = false;

        // Everything written in onSaveInstanceState is read back here under the same keys,
        // including the odd "LastBad7Html" key.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info lookup was cut off; it forces a fresh
            // playlist load with max age 0 below, and onPrepareDialog restarts the lookup.
            if (pendingItem != null)
                isRestoredFromPause = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // The saved spinner flag is replayed by onCreateOptionsMenu once the refresh item
            // exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no explicit track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play of track 0 happens only on a fresh launch: a recreated activity or a launch
        // with the fromNotification extra leaves it false.
        autoPlayPending = savedInstanceState == null && !fromNotification ? true : false;

        // When the manager is idle, the playlist path is chosen now; while it is still loading or
        // expanding, the activity waits for its broadcast instead of starting a second request.
        if (!Radio192376_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio192376_track_types,
                R.array.Radio192376_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age 0 when the track-info dialog is showing or a lookup is being restored,
                // otherwise 86400000 ms, so a list saved less than a day ago can be reused.
                loadPlaylist(showingTrackInfo || isRestoredFromPause ? 0L : 86400000L);
            } else {
                // Lists that need no expansion are built directly from the file, title,
                // description and type resource arrays under the same asset folder that
                // expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192376/radio_playlist_6";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                    R.array.Radio192376_track_files,
                    R.array.Radio192376_track_titles,
                    R.array.Radio192376_track_descriptions,
                    R.array.Radio192376_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, which is what lets isSamePlaylist recognise
                // this activity's list inside the service.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here; a recreated instance keeps the
            // flags it restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192376_track_types,
                    R.array.Radio192376_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress restarts the spinner, which is remembered until the
            // menu item exists.
            if (Radio192376_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) Radio192376.this.findViewById(R.id.contentAdLayout));

// determine current rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 selects the toolbar theme's color until onToolbarSwatchReady supplies a real accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 3 is the indeterminate "getting track info" spinner; cancelling it cancels
            // the running lookup and forgets the pending item, but only when a task exists.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // Dialog 2 displays the track info; its inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not restore the dialog's state.
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept only when sharing is allowed; otherwise it is removed from the
        // inflated menu.
        if (shareMenuAllowed) {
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

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item can be found.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the banner into the same container used in onCreate whenever the base class signals
     * a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) Radio192376.this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info lookup, drops the pending item and service reference, and
     * stops the blink timer before the base teardown.
     */
    @Override
    public void onDestroy() {
// stop the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Toolbar menu actions; mode items leave handled false so the base class also sees them, while
     * every other case here reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's now-playing text wrapped in listening_to, with a
            // remote item's uri appended; otherwise the playlist's current item is described by
            // buildNowPlayingText.
            case R.id.share:
                Intent intent = null;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

// add URL if current track is a URL
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0)
                                shareText = shareText + " ";
                            shareText = shareText + audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // An index of -1 means no current item, leaving the share text empty so the
                    // app-name fallback below is used.
                    if (playlist.getCurrentIndex() != -1) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }

                // With nothing else to share, the text names the app through the station resource
                // id looked up in onCreate.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, iconResId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Unhandled items fall through to the base class.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Runs a row context-menu action: the item id carries the row position and the group id picks
     * the action, matching the ids used by onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        // Track info only records the item and opens progress dialog 3; onPrepareDialog then
        // starts the actual lookup.
        if (groupId == 6) {
// show the track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Only play and download-and-play actions report an analytics event after the switch.
        boolean logEvent = false;
        switch (groupId) {
            // Set-as-sound actions run only when their option is offered; on platforms needing it,
            // write-settings permission is requested first and storage permission is checked after
            // it.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setAudioWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setAudioWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setAudioWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            // Sharing a row describes that row's item, not the playing track, and toasts an error
            // when the row or playlist is missing.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, iconResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Downloads a non-live, downloadable track and plays it when done: a play
            // PendingIntent carrying the row index, playlist id, manager prefix, title and a
            // nested playlist-load PendingIntent is handed to the cache service to fire later.
            case 11:
// download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load intents are not merged with other pending intents
                        // of this app.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio192376_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        // The nested load intent names the same saved playlist file, which lets
                        // the player reload this playlist when the download completes.
                        Intent loadIntent = Radio192376_PlaylistManager.buildLoadIntent(this, "Radio192376_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a cache service reference the download starts directly;
                            // otherwise the same request is sent as a DOWNLOAD intent with
                            // AUTOPLAY true and the play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without auto-play, either queued on the cache service reference or
            // sent as a DOWNLOAD intent with AUTOPLAY false.
            case 12:
// download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs the cache service reference; without it nothing happens.
            case 13:
// cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Both group 14 and group 15 simply start the selected row.
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;

            // Pause and stop from a row act only when that row is the service's current track on
            // this same playlist; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets a track's saved progress to 0; when it is the service's current track, the
            // player's own position is reset too, and the rows are redrawn only if something
            // changed.
            case 18:
// remove the track from the cache
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // When this is not the playing track and no cache service reference exists,
                    // changed stays false and the list is not redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deleting a cached file goes to the cache service reference, or as a DELETE intent
            // when there is none.
            case 19:
// delete the downloaded track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Every action handled by the switch reports true, even when its guard skipped the work.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192376_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Always returns "radio_event": "Radio" is lower-cased and "_event" is appended.
     */
    private static String getEventName() {
        String eventName = "Radio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is stored on every pause so refreshPlaylistView can scroll back to it.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Prepares dialogs before each show; for dialog 3 it starts the lookup matching the pending
     * item's kind, and for dialog 2 it fills the view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                // A pending item must have been set by the context menu or restored from saved
                // state; without one, progress dialog 3 is closed again.
                if (pendingItem != null) {
                    // Live streams query remote metadata only when isNewBadHtml reports their uri
                    // as new; otherwise track info is shown at once with empty stream info.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            // The resolve listener receives the activity and the item so the
                            // lookup result can reach showTrackInfo for that item.
                            final Radio192376TrackResolveListener callback = new Radio192376TrackResolveListener(this, item);
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        // The tag callback fills the artist, album and year that the stream formatter would blank.
                        TrackInfoCallback callback = new Radio192376TrackInfoLoadedCallback(this, item);
                        // Bundled assets are read through an asset file descriptor; every other
                        // item is read by a StreamInfoTask from its uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // The asset path is the playlist folder joined with the item uri,
                                // e.g. "Radio192376/radio_playlist_6/track.mp3"; an empty or null
                                // folder leaves the uri as it is.
                                String assetFolder = playlist != null ? playlist.folder : "Radio192376/radio_playlist_6";
                                if (assetFolder != null && !"".equals(assetFolder))
                                    uri = assetFolder + "/" + uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a posted step closes the spinner and shows whatever info the
                                // item itself has.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
// no pending item, so just close the dialog
                    if (handler != null) {
                        // The close is posted to the handler so it runs after this prepare call
                        // returns rather than while the dialog is being prepared.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string, so the title
                        // row is never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section's heading, divider line and text are shown together when its
                    // string is non-empty and hidden together otherwise; the same pattern repeats
                    // for album, year, stream metadata and description.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a runnable posted to the
                                // ScrollView, so it runs after this prepare pass once the new
                                // description text is set.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the stored set-as-sound request after the system prompt; an empty result array, as
     * for an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including codes passed on to the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-driven playlists are refreshed on restart, and only after the ad manager is
        // refreshed.
        if (playlistExpandable) {
            AdManager.refresh();

// get playlist status
            PlaylistStatus status = Radio192376_PlaylistManager.readStatus(this);
// expand playlist if previously expanded, reload it if saved
            if (status == PlaylistStatus.EXPANDED) {
                // A previously expanded playlist is expanded again, while a saved one is reloaded
                // if it is under 24 hours old.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that a configuration-change retention is under way before the base class builds
        // the object it returns.
        retainingInstance = true;

// return the object to retain for the new instance
        Object obj = super.onRetainCustomNonConfigurationInstance();

        return obj;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a lookup is outstanding, which onCreate uses to
        // restart it.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while track info is showing;
        // otherwise the last stored value is kept.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read every time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

// bind to Audio Service
        if (!serviceBound && !bindRequested) {
            // bindRequested stops a second bind while the first is still connecting; both flags
            // are cleared together in onStop.
            bindRequested = true;

// create the service intent
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            // The binding intent also carries START and the player type extra.
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);

// bind to the audio player service
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

// register broadcast reciever for state changes coming from player service
        if (audioReceiver == null) {
            // The player receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

// register a broadcast reciever for ringtone set messages coming from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

// register a broadcast reciever for the messages from the PlaylistManager
        if (playlistReceiver == null) {
            // The playlist receiver covers the loaded, not loaded, saved, expanded and error
            // broadcasts of this activity's playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Redraws from the service in case it is already bound; before the bind completes this
        // returns early.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Radio192376_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, even one that has not connected yet, so no
        // connection outlives the started state.
        if (serviceBound || bindRequested) {
// release the player service
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // Cached views are forgotten so the next lookups find current views, and so
        // updatePlaybackUi sets the title again on the next start.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and its pending flag cleared while the screen is not visible.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
        // -1 means no dominant color was found, so the control bar background is left unchanged.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        // The accent from the swatch replaces the theme-derived accent chosen in onCreate.
        applyThemeColors(accentColor);
    }

    /**
     * True only when both the service and the activity playlist exist and the service holds the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null)
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                return true;
        return false;
    }

    /**
     * Applies the shuffle mode to the activity playlist and to whatever playlist the service
     * holds, then persists it under PLAYLIST_MODE so getPlaylistMode uses it for later playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets repeat on the service first, then on the activity playlist, and persists it under
     * REPEAT_MODE; playlists built or loaded by this activity still start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored name is turned back into the enum with valueOf, which throws for a name that is
        // no longer a constant; a missing preference falls through to the activity playlist, then
        // the service, then SEQUENTIAL.
        Playlist.ShuffleMode currentMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (currentMode == null) {
            if (playlist != null)
                currentMode = playlist.shuffleMode;
            else if (audioService != null)
                currentMode = audioService.getShuffleMode();
            else
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return currentMode;
    }

    /**
     * All audio preferences of this activity share one private preferences file with a fixed name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls back to the row stored by saveListPosition, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int firstIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and NO_POSITION (no row fully visible) is
            // stored as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored alongside the
                        // list position whenever a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android M no write-settings permission exists, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having a cellular radio, so only a device
        // reporting PHONE_TYPE_NONE counts as radio-less.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
// external storage is mounted for both read and write
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as the spinner; with no item yet, refreshAnimating
     * becomes true so onCreateOptionsMenu starts it later, and with an item it becomes false
     * because the spinner is already shown.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        refreshAnimating = refreshItem == null;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    /**
     * Redraws the control bar from the service; it returns early unless a service is bound and on
     * this playlist, so it never shows another playlist's progress.
     */
    void updatePlaybackUi() {
        if (audioService == null)
            return;
        if (!isPlayingThisPlaylist())
            return;
        if (audioService.hasTrack()) {
            // The title is only taken from the service when the cached title view is null, which
            // is the case after onStop, after playTrack or before the first lookup.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int seekPos = audioService.getPosition();
            setCurrentTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
            // Starts the one-second progress tick while playing; the tick stops itself once
            // playback ends.
            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressUpdater, 1000L);
        } else {
            setCurrentTimeText("0:00");
        }
        // Play and pause visibility always end up matching the service's playing flag.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound; it checks mounted storage,
     * the playlist, the index and the stream kind in that order, toasting a specific error for
     * each failure before starting SetRingtoneService.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            CharSequence text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(Radio192376.this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An invalid index yields a null item and the could-not-get-item toast instead of an
            // exception.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
// streams can't be saved as a sound
                    CharSequence text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(Radio192376.this, text, Toast.LENGTH_LONG).show();
                } else {
                    // Ringtones are refused on devices without a cellular radio; notification and
                    // alarm sounds are still allowed there.
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio192376.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        final Intent intent = new Intent(Radio192376.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(Radio192376.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio192376.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the clock view lazily and caches it, so text set before the view exists is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // granted, it resumes the stored request through the storage check, otherwise the pending
        // pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a row's context menu using the row position as item id and the group id as the action
     * code, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions or a missing playlist produce no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a cellular radio, matching the refusal in
        // setTrackAsSound.
        if (ringtoneAllowed && hasCellularRadio())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Names the sound type for error toasts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when no title view exists yet, so it is saved and
        // restored with the instance.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Makes the given row current and plays it through the service; it needs both an adapter item
     * for that row and a service reference, otherwise only the playlist index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        final AudioItem item = recyclerAdapter != null ? ((AudioListAdapter) recyclerAdapter).getItem(trackIndex) : null;
        if (item != null) {
            // The activity playlist is handed to the service with auto-play disabled before the
            // play intent with the row index is sent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                startService(intent);

// forget the cached title view
                trackTitleView = null;
                // If the service is not currently bound, the play intent itself is used to bind
                // again; otherwise the controls are redrawn at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resource arrays; an empty playlist
     * with the same folder, id and modes as onCreate's direct build is stored in the manager
     * first, and the result is saved after expanding.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio192376_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192376/radio_playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The seed playlist goes through the manager's static holder, which is also where the
        // receiver reads the result from.
        Radio192376_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192376_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192376_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192376_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192376_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192376_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts right away, or is remembered until the refresh item exists.
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, restores the scroll
     * position and then tries any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter == null)
            recyclerView.setAdapter(new AudioListAdapter(Radio192376.this, Radio192376.this, Radio192376.this, playlist,
                R.layout.audio_list_row_radio192376));
        else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerAdapter;
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

// restore scroll position of list
        restoreListPosition();

        // Without a playlist or a bound service the auto-play flags stay set, so
        // onServiceConnected can still act on them.
        if (playlist == null) return;
        if (audioService == null) return;
        if (autoPlayTrack >= 0) {
// start autoPlayTrack if the player is stopped, or paused on a different playlist
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Same rule as onServiceConnected: only a stopped player, or one paused on another
            // playlist, is started on the requested track.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
// start track 0 if the player is stopped, or paused on a different playlist
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);
        } else {
            // Nothing was pending, so autoPlayPending is left as it is.
            return;
        }
        // Either auto-play path ends by clearing autoPlayPending, so the first-track auto-play
        // cannot fire after an explicit track was tried.
        autoPlayPending = false;
    }

    private void savePlaylistToFile() {
// save expanded playlist
        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192376.PlaylistManager.action.SAVE", null,
            this, Radio192376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192376_playlist.json");
        // The playlist is placed in the manager's static holder before the SAVE intent starts,
        // because that intent carries only the file name.
        Radio192376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background task that reconciles each playlist entry's cache record with the file on disk and
     * with the player state; activity must be assigned before execution, and doInBackground reads
     * the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192376 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // compares the audio cache with the playlist and the player state, fixing stale cache states
            boolean changed = false;

            // Nothing is checked without a playlist and a cache service reference, and the task
            // then reports no change.
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // netAllowed feeds every file check below, so an entry only counts as cached when
                // it holds and the file exists.
                final boolean netAllowed = NetworkState.isWifi();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    final boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist the current item is the empty item,
                    // which isSameAs is expected not to match.
                    final AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackFile = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only entries the cache service reports as downloaded are reconciled;
                            // others are skipped apart from the current-item update further down.
                            if (activity.audioCacheService.isDownloaded(trackFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFile);

                                // A cached entry whose file no longer passes the check loses its
                                // cached mark.
                                if (cacheItem.cached) {
// item is cached
                                    boolean cached = netAllowed && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cached) {
// item was deleted/moved from cache
                                        activity.audioCacheService.setItemCached(trackFile, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry not yet marked cached becomes cached when
                                    // its file passes the check, and otherwise drops back to state
                                    // NONE.
                                    boolean cached = netAllowed && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemCached(trackFile, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackFile, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

// get state of item
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads of non-live, downloadable items are started
                                // again when the network state allows downloading.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
// start the queued download
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrent)) {
// the cache claims this item is playing, but the audio service is not playing it
                                    activity.audioCacheService.setItemState(trackFile, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING record whose item is not the
                                    // service's current item on this playlist is reset to STOPPED.
                                    changed = true;
                                }
                            }

                            // The current item's record is set from the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left alone when
                            // stopped.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(trackFile, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(trackFile, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(trackFile, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player reference only the file checks run; playback states in the
                    // records are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackFile = item.uri;

                            if (activity.audioCacheService.isDownloaded(trackFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackFile);

                                if (cacheItem.cached) {
// item is cached
                                    boolean cached = netAllowed && activity.isCachedFileAvailable(cacheItem.fileName);
                                    // Entries whose cache mark still matches the file are skipped
                                    // before changed is set, so only real updates trigger a
                                    // redraw.
                                    if (cached)
                                        continue;
// item was deleted/moved from cache
                                    activity.audioCacheService.setItemCached(trackFile, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean cached = netAllowed && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemCached(trackFile, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackFile, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a cached mark or state was actually updated.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result tells onPostExecute whether rows need redrawing.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The redraw happens on the main thread and is skipped when the task was cancelled,
            // nothing changed, or the list view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
