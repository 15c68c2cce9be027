/*
 * Shows a radio station's track list in a RecyclerView and drives playback by sending intents to a
 * bound AudioService, keeping the list, title, timer and play/pause buttons in step with the
 * service's state broadcasts. The playlist is either built here from resource arrays or obtained
 * from Radio192414_PlaylistManager, which loads, expands and saves it in the background and
 * answers through local broadcasts that PlaylistManagerReceiver handles. Track details are fetched
 * by background tasks while a progress dialog is up, then shown in a second managed dialog filled
 * from the trackInfo fields. Context-menu actions cover downloads through AudioCacheService and
 * setting a track as a ringtone, which first passes write-settings and storage permission checks
 * that carry the request in pendingType and pendingPosition. onStart binds the service and
 * registers the receivers, and onStop undoes both after saving an expandable playlist.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so row taps end in playTrack and context-menu
 * requests in onCreateItemContextMenu, whose entries come back through onContextItemSelected.
 */
public class Radio192414 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    //region Constants
    private final static String PLAYLIST_FILENAME = "Radio192414_playlist.json";
    /**
     * Folder set on every playlist this activity builds; onPrepareDialog also falls back to it
     * when the playlist is null and an asset path must be built.
     */
    private final static String PLAYLIST_PATH = "Radio192414/radio_playlist_55";

    /**
     * These three codes serve twice: as pendingType values that setRingtoneWithPermission maps to
     * a RingtoneManager type, and as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which sound to set from the code alone.
     */
    private final static int RINGTONE_REQUEST = 1;
    private final static int NOTIFICATION_REQUEST = 2;
    private final static int ALARM_REQUEST = 3;
    /**
     * Kept apart from the three sound codes so onActivityResult recognises the return from the
     * system write-settings screen.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;
    //endregion

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    //region Member Variables
    private boolean configChanging;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView list;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Start value only; applyToolbarColors replaces it with the passed text colour or the toolbar
     * theme's primary colour and applies it to the transport icons and texts.
     */
    private int toolbarTint = -536870913;
    private int toolbarTintBlend = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStart checks both so no second bind starts while one is in
     * flight, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and the matching
     * branches in onContextItemSelected; all start false.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = false;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
     * false the share item is removed from the menu.
     */
    private boolean shareInActionBar = false;
    /**
     * Flipped on each tick of blinker, which sets the time view visible or invisible from the
     * current value before flipping it.
     */
    private boolean blinkVisible = false;

    /**
     * Built without a looper argument while the activity is constructed, so it posts to the main
     * thread; showTrackInfo and the asset-failure path use it to change dialogs and fields from
     * task callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Last text given to setTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string before the title is cleared on stop.
     */
    private String statusText;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * URL that differsFromLastBad compares against; a live stream whose URL equals it gets empty
     * info instead of a new lookup. It is saved under "LastBad7Html", and volatile makes a write
     * from any thread visible to the main thread's reads.
     */
    volatile String lastBadHtml;
    /**
     * Non-null while a lookup is pending; it is saved as a Parcelable so it survives recreation,
     * and package-private so the track-info helpers and resetTrackInfo can clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The trackInfo strings feed dialog 2 in onPrepareDialog; a null or empty string hides that
     * section's heading, line and text.
     */
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoShoutcast;
    /**
     * The running lookup, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoDescription;

    /**
     * Scroll offset of dialog 2's description; onSaveInstanceState reads it from the live view,
     * and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled before each track, so the
     * cancel takes effect part way through a walk.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel; onPrepareDialog
     * fills the views only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The refresh action item, null until onCreateOptionsMenu keeps it; showRefreshIndicator and
     * hideRefreshIndicator expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is wanted while refreshItem is still null, so onCreateOptionsMenu can
     * start it once the item exists; cleared when the spinner starts or is hidden.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true whenever the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;

    private AdLoader serviceLink;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeView;
    private boolean autoPlayOnStart;
    /**
     * Whether the resource arrays describe a playlist the manager expands; it selects the
     * load-from-file path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean cacheBound;
    /**
     * -1 until onCreate reads the station id; it names the app in the fallback share text.
     */
    int stationId = -1;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Hold a ringtone request across the permission dialogs and the settings screen; -1 in either
     * means nothing is parked. pendingType holds one of the three sound request codes.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so repeated shuffle or repeat taps replace the shown text.
     */
    private Toast toast = null;
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; onServiceConnected or
     * refreshAdapter plays it at most once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    //endregion

    //region Functions

    //region Public Event Handlers
    @Override
    public void onClick(View view) {
        // Each button id is handled by its own block that returns early; a tap on an id not listed
        // here does nothing.
        if (view == null) return;

        int viewId = view.getId();

        // Play hands this activity's playlist to the service and starts it at the playlist's
        // current index, or index 0 without a playlist; the intent also carries player type 3.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Force the playlist into the audio service so that it starts playing what we see.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

            return;
        }

        // Pause and stop only forward the service's own action strings; without a connected
        // service the tap does nothing.
        if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        // When the service is playing this playlist the service moves; otherwise only the local
        // cursor moves and the rows are redrawn so the highlight follows, and nothing starts
        // playing.
        if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }

        if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }

        // Toggles between two modes: SEQUENTIAL becomes SHUFFLE and any other value becomes
        // SEQUENTIAL; setShuffleMode stores the choice and toasts the message.
        if (viewId == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;
        }

        if (viewId == R.id.indicator_repeat) {
            // A missing playlist or unset mode counts as OFF, so taps cycle OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, with a toast for each step.
            final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // onCreateItemContextMenu adds every entry with the track index as item id and the action
        // as group id, so the index comes from getItemId and the switch runs on getGroupId.
        int index = aItem.getItemId();

        if (index == -1) {
            // The menu item id is the track index, so -1 is not a track.
            return super.onContextItemSelected(aItem);
        }

        switch (aItem.getGroupId()) {
            // Dialog 3 is the loading dialog; its onPrepareDialog starts the lookup for
            // trackInfoItem.
            case 6: // track info
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }

                return true;
            case 1: // ringtone
                // Without write-settings access the request is parked and the user is sent to the
                // system screen, and onActivityResult resumes it; with access the
                // storage-permission step follows at once. The same pattern serves the
                // notification and alarm cases below.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                    }
                }

                return true;
            case 2: // notification sound
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
                    }
                }

                return true;
            case 3: // alarm sound
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST, index);
                    }
                }

                return true;
            case 4: // share
                // The message comes from nowPlayingText, with the app-name line when that text is
                // empty; a missing item or playlist gives an error toast and no share.
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String messageText = nowPlayingText(item);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) startActivity(shareIntent);
                }

                return true;
            case 11: // download, then play
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    // Download then play: live streams and non-downloadable items are skipped
                    // silently.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(); Android
                        // treats PendingIntents with equal intents and equal codes as one, so
                        // fresh codes keep this request apart from earlier ones.
                        final int requestCode = RequestCodes.next();
                        final Playlist newPlaylist = playlist;
                        final String title = item.title;
                        // The play intent is what the service runs once the download finishes: it
                        // names the track index, player type 3, the playlist id, the manager's
                        // action prefix, the title when present, and a PendingIntent that loads
                        // PLAYLIST_FILENAME through the manager.
                        Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (newPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", newPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192414_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        final Intent loadIntent = Radio192414_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // cache service.
                            if (cacheService != null)
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            else {
                                Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            // Plain download: a bound cache service queues the URI; otherwise a DOWNLOAD intent
            // with AUTOPLAY false is sent. Live streams and non-downloadable items are skipped.
            case 12: // download
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(item.uri);
                        }
                    }
                }
                return true;
            case 13: // cancel download
                // Cancelling needs a bound cache service; without one the selection has no effect.
                if (playlist != null && cacheService != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case 19: // delete from cache
                // Deletion goes through the bound service when present, otherwise through a DELETE
                // intent carrying the item's URI.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(item.uri);
                        }
                    }
                }
                return true;
            // Groups 14 and 15 both play the track at the chosen index.
            case 14:
            case 15: // play
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();

                return true;
            case 16: // pause
                // Pause acts only on the track the service is playing from this playlist; autoplay
                // is turned off before the pause action is sent. Stop below follows the same rule.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18: // stop and reset progress
                // When the chosen track is the one playing, the service position is reset as well
                // as the cached progress; for any other track only the cached progress is zeroed,
                // and only with a bound cache service. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(aItem);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored and canWriteSettings is asked again; if
        // granted with a request parked, it continues to the storage step, otherwise the parked
        // request is dropped.
        if (reqCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio192414_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated controls keep the id from
        // their own layout. A failed inflate hides the stub.
        ViewStub controlPanelStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlPanelStub != null) {
            controlPanelStub.setLayoutResource(R.layout.radio_controls);
            controlPanelStub.setInflatedId(View.NO_ID);
            View inflated = controlPanelStub.inflate();
            if (inflated == null) controlPanelStub.setVisibility(View.GONE);
        }

        // Looked up after the stub inflates, so the ids from radio_controls resolve.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        list = (RecyclerView) findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        if (stationId == -1) stationId = AppUtils.getStationId(this);

        // needResults becomes true when dialog 2 was showing or a lookup was pending; in that case
        // the saved playlist's age limit passed below is 0.
        boolean needResults;
        if (savedInstanceState != null) {
            needResults = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needResults;

            // Keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) needResults = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status goes back into the title view when the view is already in the
            // layout.
            if (statusText != null) setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needResults = false;
        }

        Intent activityIntent = getIntent();
        boolean fromNotification = false;
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only on a fresh launch not opened from the notification; after a
        // rotation savedInstanceState is non-null, so nothing restarts.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from its saved file and
        // arrives later through PLAYLIST_LOADED, while a plain one is built here from four
        // resource arrays and shown at once.
        if (!Radio192414_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192414_track_types, R.array.Radio192414_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info is being restored.
                final long maxAge = !showingTrackInfo && !needResults ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // There is no expandable playlist, create a playlist in memory...
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.folder = PLAYLIST_PATH;
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this, R.array.Radio192414_track_files, R.array.Radio192414_track_titles, R.array.Radio192414_track_descriptions, R.array.Radio192414_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same id refreshPlaylist gives, so playlists built
                // either way carry one id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability and a recreated
            // one keeps the restored flags; a running expansion shows the spinner, deferred until
            // the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192414_track_types, R.array.Radio192414_track_files);
            }
            if (Radio192414_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 3's cancel cancels the running task, clears the pending item and removes the dialog
     * so it is rebuilt next time; with no task set the cancel changes nothing here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3: // loading track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2: // track info
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so the next save no longer reports
                // the dialog as open.
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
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
        // A spinner requested before the menu existed starts now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshIndicator();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super overload finishes the menu and its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0) return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // No menu is built without a playlist or for an index outside it.
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;

        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, checked through hasCellRadio.
        if (allowRingtone && hasCellRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotification) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarm) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup and drops the service and pending-item references, and stops the
        // blinker, before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean handled = false;

        switch (aItem.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text unless it equals no_track,
                // adding the stream URI for a remote item; otherwise the local current item; the
                // app-name line is the last fallback.
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (messageText.length() > 0) messageText += " ";
                        messageText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = nowPlayingText(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild, so refreshAdapter can scroll
                // back to it.
                saveListPosition();
                refreshPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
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
            // Only a toast; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Ids this switch did not mark handled go on to the superclass.
        return handled || super.onOptionsItemSelected(aItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause gives refreshAdapter a position to restore when the list is
        // rebuilt.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown, so dialog 2 is refilled and dialog 3 starts a new
     * lookup on every showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info
                // Dialog 2: each of the five sections shows when its field has text and hides its
                // heading, line and text otherwise; only the title has a fallback text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;

                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (titleText != null) {
                            titleText.setText(trackInfoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (titleText != null) titleText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (titleText != null) {
                            titleText.setText(trackInfoAlbum);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (titleText != null) titleText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (titleText != null) {
                            titleText.setText(trackInfoYear);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (titleText != null) titleText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (titleText != null) {
                            titleText.setText(trackInfoShoutcast);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (titleText != null) titleText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (titleText != null) {
                            titleText.setText(trackInfoDescription);
                            titleText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after layout, when the restored
                                // offset can take effect.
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
                        if (titleText != null) titleText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // loading track info
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams go to RemoteInfoTask unless their URL matches the last bad one,
                    // in which case empty StreamInfo is shown at once.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            RemoteInfoTask.DownloadListener2 host = new Radio192414TrackResolveListener(this, item);

                            RemoteInfoTask remoteTask = new RemoteInfoTask(host);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Other items: assets are opened from the playlist's folder and read by
                        // AssetInfoTask, other URIs by StreamInfoTask; both report to the same
                        // callback.
                        trackInfoItem = item;
                        TrackInfoCallback taskHost = new Radio192414TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskHost);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : PLAYLIST_PATH;
                                // Example: folder "Radio192414/radio_playlist_55" and uri "a.mp3"
                                // give "Radio192414/radio_playlist_55/a.mp3"; a null or empty
                                // folder leaves the uri unchanged.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoArtist = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask httpTask = new StreamInfoTask(taskHost);
                            trackInfoTask = httpTask;
                            httpTask.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item: the loading dialog closes and an error toast appears, both
                    // posted to run after this call returns.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio192414.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the parked sound type; a grant sets that sound for pendingPosition.
        // The parked request is cleared afterwards for every code, granted or not.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED status starts a new expansion and SAVED a
        // reload accepting a file up to 86400000 ms old; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192414_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is written only when non-null; onCreate reads a missing key as null.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while dialog 2 is open; otherwise no
        // offset is written and onCreate falls back to 0.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action and player type 3; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so every start registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Acts only once audioService has been set by onServiceConnected.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio192414_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight; both flags reset so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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
        // Dropped so setTitleText and the Stopped handler look the views up afresh.
        titleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        // A background colour of -1 leaves the control panel as it is; the text colour goes to
        // applyToolbarColors, where -1 means the theme colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(txtColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192414_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, whose recycler, control stub and ad container onCreate looks up.
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Non-Overrides

    private void setTitleText(String aTitle) {
        // Stores the text even when no title view is found, so the status is still saved and
        // restored.
        statusText = aTitle;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(aTitle);
    }

    private void setTimeText(String aTime) {
        // The time view is looked up once and cached; onStop does not clear it.
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(aTime);
    }
    //endregion
    //endregion

    //region Inner Classes

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Reads the service from the binder, syncs the screen, reconciles playlists, then runs the
        // one-shot auto-play.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            // A paused service on this playlist stops the time view from toggling.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.stop();
            }
            if (playlist != null && audioService != null) {
                // Reuse the service's playlist when it is the same one.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist accepts replaces the local
                // object and goes to the adapter, so list and service share one instance; a null
                // or empty one receives this playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only when the service is stopped, or paused on another
                // playlist. Example: paused on this playlist gives false, so the paused track is
                // left alone.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // A track from the intent takes precedence over playing track 0 on launch; either
                // way the flags are cleared so nothing auto-plays twice.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Reads the cache service from the binder, then sets it to the shared cache file and
            // merges this station's file into it.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Radio192414_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            serviceLink = null;
        }
    };

    /**
     * Each tick toggles the time view's visibility and flips blinkVisible; nothing happens while
     * timeView is null.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position, with -1 shown as 0:00, and
     * reposts itself after 1000 ms only while the service is playing, so the chain ends by itself
     * once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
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
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the service's state, position, now-playing text and error broadcasts; TRACK_CHANGED
     * is received but changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's events leave this screen unchanged.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);
                switch (state) {
                    // Preparing: title from the service, pause button shown, time blinking and
                    // reset to 0:00.
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped: seek bar and time reset, play button shown, time blinking, and the
                    // title cleared unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTitleText("");
                        break;
                    // Playing: syncPlaybackUi restarts the progress chain and the pause button
                    // shows.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: the play button shows and the blinking stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.stop();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's state follows the
                // service.
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes to the seek bar when present and, formatted, to the time
                    // text either way.
                    int timeSeconds = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeSeconds);
                    setTimeText(TimeFormatter.format(timeSeconds));
                } else {
                    int timeSeconds = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(timeSeconds));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; non-empty text becomes "" when the
                // service is stopped and the title shows something other than no_track.
                if (text != null && text.length() != 0) {
                    // Don't let a late text replace the status shown after stopping.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // An error message replaces the title when one is present.
                final String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) setTitleText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service
                // has no playlist or the same one, false with no service or a different one.
                // Example: a service playing another list gives false, so that list stays in the
                // service.
                boolean matchesAudioService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    matchesAudioService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio192414_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list gets repeat OFF and the current shuffle mode, is pointed at
                    // the service's current track, shown, and saved again.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (matchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.stop();
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without the save; the spinner is hidden even when the
                // manager returned no playlist.
                boolean matchesAudioService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    matchesAudioService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio192414_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (matchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshIndicator();
            } else if ("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen, by hiding the spinner.
                final String statusName = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class CacheSyncTask extends AsyncTask {
        Radio192414 activity;

        /**
         * Walks the playlist off the main thread, aligning each cache entry with the files on disk
         * and with what the service is playing, and returns true when rows need redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean requiresUpdate = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Playback marks are corrected only when the service holds this playlist;
                    // otherwise currentItem comes from AudioItem.empty() and handlePlaybackInfo
                    // stays false, so the current-track branch below is skipped.
                    boolean handlePlaybackInfo = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (handlePlaybackInfo) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A cached flag survives only when on Wi-Fi and the file exists; a
                            // DOWNLOADED entry without the flag gains it under the same test, or
                            // falls back to NONE.
                            if (cacheItem.cached) {
                                // Check that the file actually exists.
                                boolean cacheMatches = onWifi && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!cacheMatches) {
                                    activity.cacheService.setItemCached(url, false);
                                    requiresUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheMatches = onWifi && activity.isCacheFilePresent(cacheItem.fileName);
                                if (cacheMatches) {
                                    activity.cacheService.setItemCached(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                requiresUpdate = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry is queued again when downloads are allowed and the
                            // item is downloadable and not live.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!handlePlaybackInfo || !isCurrentTrack) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    requiresUpdate = true;
                                }
                            }
                        }
                        // The current track is marked STREAMING or PLAYING while the service plays
                        // and PAUSED while it is paused; a stopped service changes nothing here.
                        if (handlePlaybackInfo && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                requiresUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                requiresUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run.
                    for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;

                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                // Check that the file actually exists.
                                boolean cacheMatches = onWifi && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!cacheMatches) {
                                    activity.cacheService.setItemCached(url, false);
                                    requiresUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheMatches = onWifi && activity.isCacheFilePresent(cacheItem.fileName);
                                if (cacheMatches) {
                                    activity.cacheService.setItemCached(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                requiresUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return requiresUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the walk changed something and the task was not cancelled.
            Boolean requiresUpdate = (Boolean) result;

            if (!isCancelled() && requiresUpdate && activity.list != null) {
                RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    //endregion

    //region Helpers
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Called by the lookup callbacks; clears the pending task and item at once, then on the
        // main thread closes dialog 3, fills the fields, resets the scroll and opens dialog 2.
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyStreamInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private void applyStreamInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference. Example: title "Station" with song "Tune"
        // gives "Station", two line separators, then "Tune"; an empty song title leaves just
        // "Station". The shoutcast text stacks status, current and unique, peak, max listeners and
        // bitrate on separate lines.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))
                    + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
                    + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
                    + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so those sections stay hidden in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean differsFromLastBad(String url) {
        // A null URL counts as not differing, so such a live stream takes the empty-info path.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is
     * left to cancel and no item waits for its info.
     */
    static void resetTrackInfo(Radio192414 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio192414 radio) {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio192414 radio) {
        radio.trackInfoScrollY = 0;
    }

    private boolean isCacheFilePresent(String filename) {
        // False when the cache service is missing or the name is null or empty; otherwise the file
        // at the service's cache path must exist.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * Points newPlaylist at the track the service is on, copies the service's player state into
     * it, then hands newPlaylist to the service with player type 3.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // Nothing is re-pointed when the service's playlist matches the current one; when
                // it is a different playlist from newPlaylist, the method returns without handing
                // anything over.
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    // The service's own index is kept while it still names the item being played.
                    // Example: service on item X at index 4, X at index 2 in the new list:
                    // identity search finds 2, else a URI search. An index invalid in newPlaylist
                    // is not applied.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Point at the track the service is currently playing, if it is still in the list.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached unless the early return above fired, including when the service had no
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before startService, so the manager
     * finds it when handling SAVE; the PLAYLIST_SAVED reply changes nothing on screen.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.action.SAVE", null, this, Radio192414_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String analyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. A local playlist with no mode set gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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

    private boolean isPlayingThisPlaylist() {
        // True only with a connected service and a local playlist that isSamePlaylist accepts as
        // the service's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat modes live in this named file, apart from the activity-private
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Checks in order: external storage mounted, playlist present, a valid index with an item, not
     * a live stream, and a phone radio for TYPE_RINGTONE; each failure toasts its reason. Success
     * hands item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) item = playlist.getItem(position);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private boolean hasCellRadio() {
        // Starts true, so a missing TelephonyManager counts as having a radio; otherwise
        // PHONE_TYPE_NONE means no radio.
        boolean cellRadioDetected = true;

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            cellRadioDetected = type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return cellRadioDetected;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Parks the request and asks the user; OK opens the system write-settings screen for this
     * package, whose return reaches onActivityResult under WRITE_SETTINGS_REQUEST. The negative
     * button or cancelling clears the parked request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite applies from API level M on; earlier levels return true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Parks the request, then checks WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a
     * direct request goes out with the sound code as request code, and the method returns with the
     * request still parked for onRequestPermissionsResult; with it, the sound is set now and the
     * parked request cleared.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType is the sound code, so the grant comes back under
                                    // that code.
                                    ActivityCompat.requestPermissions(Radio192414.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        } else {
            // Example: ALARM_REQUEST maps to TYPE_ALARM; a code outside the three sound codes sets
            // nothing.
            switch (type) {
                case RINGTONE_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * The pause button shows only when the argument is true and the service holds this playlist;
     * otherwise play shows. Example: true while another list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean roughCheck) {
        boolean reality = roughCheck && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(reality ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(reality ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the mode on both the local and the service's playlist objects, stores its name under
     * PLAYLIST_MODE, and toasts a non-empty message; the menu path passes null and shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAppPreferences();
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

    /**
     * Goes through the service's setter and the local field, stores the name under REPEAT_MODE,
     * and toasts a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A null or empty message shows nothing; otherwise the single toast is created once and its
     * text replaced.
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
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonCallback, DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonCallback);
        builder.setNegativeButton(android.R.string.cancel, buttonCallback);
        builder.setOnCancelListener(cancelCallback);
        builder.create().show();
    }

    /**
     * A playlist built with only this activity's folder, modes and id goes to the manager, then
     * EXPAND is sent with the four resource arrays, the file name and a save-afterwards flag; the
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows meanwhile.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192414_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.folder = PLAYLIST_PATH;
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = getClass().getName();
        Radio192414_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192414_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192414_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192414_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192414_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIndicator();
    }

    private void showRefreshIndicator() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, 0 when none is; the player state name and
            // current index go along when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the stored row, or 0 when none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Creates the adapter on first use and later swaps its playlist, then restores the scroll.
     * With a playlist and a connected service it applies onServiceConnected's auto-play rule;
     * whichever of the two runs first with both present plays and clears the flags, so the track
     * starts once.
     */
    private void refreshAdapter() {
        if (list == null) return;

        if (list.getAdapter() == null) {
            list.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192414));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No pending auto-play: nothing more to do, and the flag stays false.
                if (!autoPlayOnStart) return;
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev531981.app502656.Radio192414.PlaylistManager.action.LOAD", null, this, Radio192414_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void playTrack(int position) {
        // The local cursor moves first, so the row highlight follows even without a connected
        // service.
        if (playlist != null) playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        // A position the adapter has no item for, or a missing service, stops here.
        if (item == null || audioService == null) return;

        // Force the playlist into the audio service so that it starts playing what we see.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
        startService(intent);
        // Cleared so syncPlaybackUi re-reads the now-playing title.
        titleView = null;

        // Without a finished bind, the same play intent is used to bind and onServiceConnected
        // syncs the screen; otherwise the screen syncs now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * Acts only when the service holds this playlist: sets the title when titleView is null, the
     * time from the position with -1 as 0:00, starts the progress chain after 1000 ms while
     * playing, and sets the buttons from isPlaying.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) setTitleText(audioService.getNowPlayingText());
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) timeView.postDelayed(progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" give "Song (A, 1999)", with the URI appended
     * for a remote item; a missing title leaves just the URI. The result is always wrapped in the
     * listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        boolean hasFields = false;
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                text = title;
                hasFields = artist != null && artist.length() > 0 || album != null && album.length() > 0 || year != null && year.length() > 0;
                if (hasFields) {
                    text += " (";
                    if (artist != null && artist.length() > 0) {
                        text += artist;
                        if (album != null && album.length() > 0) {
                            text += ", " + album;
                        }
                        if (year != null && year.length() > 0) {
                            text += ", " + year;
                        }
                    } else if (album != null && album.length() > 0) {
                        text += album;
                        if (year != null && year.length() > 0) {
                            text += ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void applyToolbarColors(int txtColor) {
        // -1 asks the toolbar theme for its primary colour; if the theme attribute does not
        // resolve, the previous tint stays.
        if (txtColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                txtColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTint = txtColor;
            }
        } else {
            toolbarTint = txtColor;
        }

        toolbarTintBlend = toolbarTint;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTintBlend = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTint);
        }

        // The same tint goes to the play, pause and stop icons, where SRC_IN keeps each icon's
        // shape, and to the title and time texts.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(toolbarTint);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarTint);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }
    //endregion
}
