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
 * Serves as the click listener for the player buttons, and as the item-click and context-menu
 * listener for the rows that AudioListAdapter creates with this activity passed in.
 */
public class Radio122567 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * The playlist on screen. It can be the very object the bound AudioService holds, which is why
     * shuffle and repeat changes are written to both.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared only in onDestroy. Most
     * methods copy it into a local before use.
     */
    private AudioService audioService;
    private boolean serviceConnected = false;
    /**
     * Set before bindService so that a second onStart, or playTrack, does not bind again while a
     * connection is pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each receiver is created and registered in onStart only when null, then unregistered and
     * nulled in onStop, so every start registers a fresh set exactly once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private ImageButton playButton, pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;                // TextView showing name of track currently playing
    private TextView currentTimeView;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One reused Toast for showToast, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Becomes true in onRetainCustomNonConfigurationInstance and is reset on the next onPause.
     */
    private boolean isRetaining;
    /**
     * -1 until onCreate fills it from AppUtils.getStationId. It is the key used to fetch the app
     * name when share text falls back to it.
     */
    int themeId = -1;
    /**
     * These flags gate the matching context-menu entries in onCreateItemContextMenu and their
     * handling in onContextItemSelected. The ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInActionBar = false;
    private static boolean initialized = true;
    /**
     * Phase of the paused-time blink: the current value picks the visibility, then it is flipped
     * for the next tick.
     */
    private boolean blinkState = false;
    /**
     * Handler on the thread that constructed the activity. Track-info results and errors are
     * posted through it so they run after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Bound AudioCacheService, or null. Context-menu cache actions call it directly when present
     * and fall back to startService intents when it is not.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AdLoader cacheSession;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Runnable ticked by BlinkTimer while playback is paused. It alternates the elapsed-time view
     * between visible and invisible, and stopBlinking leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Cancelled and cleared in onStop. When run, it reconciles cache records with the playlist off
     * the main thread.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * True when the playlist can be expanded from the resource arrays. It chooses between going
     * through the PlaylistManager and building a static playlist, and is kept across rotation.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state, so the title survives
     * rotation.
     */
    private String statusText;
    /**
     * Whether the refresh menu item is kept in the menu. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu. It is null before the menu exists and when
     * the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Requests playing the first track once both the playlist and the service are ready. It is set
     * only on a fresh start that didn't come from the notification.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is consumed once by
     * refreshList or onServiceConnected, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm) and the track waiting on a permission
     * answer. Both are -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Tint for the player buttons, title and time text. applyThemeColor overwrites it from the
     * swatch or the toolbar theme when either is available.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Refreshes the seek bar and elapsed time from the service position. It posts itself again
     * after 1000 ms only while the service reports playing, so the loop ends on its own once
     * playback pauses or stops. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // When there is no seek bar, only the time text is updated, and the repeat is
                    // posted on the time view instead.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and re-applied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while track-info dialog 2 is open. It is saved with the instance state and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by dialog 2. A null or empty field hides that section along with its heading and
     * divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is parcelled into the instance state, so a
     * lookup cut off by rotation still counts as pending in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. It is cancelled by the progress dialog's cancel handler and by
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI that hasNewHtml compares against. It is volatile, so a value written on any
     * thread is visible to the thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Inflated content of dialog 2. It is kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Last swatch colour other than -1. It is used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Binding callback for AudioService. On connect it first refreshes the UI, then reconciles
     * playlists, then runs any pending auto-play. The playlist must be settled before auto-play,
     * because playTrack hands this.playlist to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; any other binder type fails the cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceConnected = true;
            // Does nothing visible unless the service already holds this playlist.
            syncPlaybackState();

            // checking, if service is paused, if yes, then starting blinker
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // the service may already hold a playlist; it is adopted if it is the same one
            if (playlist == null || audioService == null)
                return;

            Playlist newPlaylist = audioService.getPlaylist();
            // A service playlist of size 0 is treated like none and replaced with ours.
            if (newPlaylist != null && newPlaylist.size() != 0) {
                if (playlist.isSamePlaylist(newPlaylist)) {
                    // right playlist - we should show it
                    playlist = newPlaylist;
                    // The service's copy is adopted, rather than ours, so the current index and
                    // state it holds stay in effect. It also gets player type 3, the same value
                    // sent as PLAYER_TYPE when binding, and auto-play is turned off on the
                    // service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);

                }
            } else {
                // service has no playlist or an empty one - we need to set it
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // Auto-play runs only when it won't interrupt anything: the service is stopped, or it
            // is paused on some other playlist. Example: a service paused on this same playlist
            // gives false, so the pending request is dropped without playing.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
            // An explicit track from the intent wins over the plain auto-play flag. Both flags are
            // cleared either way, so the request runs at most once.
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

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. It stores the service and sets up its cache file
     * names; losing the connection also drops cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The current file name is set first, then this screen's own cache file is merged in.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Radio122567_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Always returns radio_event, built by lower-casing the word Radio.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text from an item. The title comes first, then album, artist and year in
     * parentheses, joined by commas and skipping empty ones, then the URI for remote items; with
     * no title, the URI alone is used. Example: title Song, artist Band, year 1999 and no album
     * give Song (Band, 1999). The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear)
                                text += ", " + year;
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }

                // Remote items also carry their URI, separated by a space, so the shared text
                // includes where the stream is.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            } else {
                // no title - trying file name of track
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The format string is applied even when text stayed empty, so a null item still produces
        // listening_to with nothing filled in.
        return getString(R.string.listening_to, text);
    }

    public Radio122567() {
        super();
    }

    /**
     * On Android 6.0 (API 23, M) and later, writing system settings needs the user's explicit
     * grant, checked through Settings.System.canWrite. On earlier versions this check always
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Inflates the menu, then trims it. Share is pinned as an icon action when shareInActionBar is
     * set and removed otherwise; refresh is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // A refresh started before the menu existed only set startProgressWhenReady. Now that
            // refreshItem exists, its action view is expanded.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // With refreshItem null, showRefreshAction and hideRefreshAction skip the menu and
            // only track the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles repeat, shuffle, goto-current, refresh, stop and share. Any item not marked handled
     * is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Repeat changes need a playlist; without one the item is not marked handled.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored before the PlaylistManager replaces the list, so
                // refreshList can restore it afterwards.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent to the service as a start intent carrying the service's own
                    // stop action string.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // Share text falls back in three steps. First comes the service's now-playing
                // text, ignoring the no_track placeholder, plus the URI of a remote item. Next is
                // the playlist's current item. Last is the app name.
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";

                        msg += item2.uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track. msg then stays empty and the
                    // app-name fallback is used.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        msg = buildNowPlayingText(item2);
                    }
                }

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppUtils.getAppName(Radio122567.this, themeId));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // Plain-text ACTION_SEND with EXTRA_TEXT lets any app that accepts shared text
                // receive the message.
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sharingIntent);
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122567_activity_title);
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
    protected boolean isParentReachable() {
        return Radio122567.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Private preferences file stored under the AudioActivity name. It holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode. The saved PLAYLIST_MODE wins, then the current playlist's mode,
     * then the service's, and SEQUENTIAL if there is neither a playlist nor a service.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored text isn't a ShuffleMode name.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                // If the playlist's own shuffleMode is null, null is returned.
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Always OFF. Playlists arriving from the PlaylistManager are given this repeat mode.
     */
    private Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to this playlist and to whatever playlist the service holds, which may be a
     * different object. It then saves the mode, so getPlaylistMode returns it the next time a
     * playlist is built.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        AudioService service = audioService;
        Playlist audioPlaylist = service != null ? service.getPlaylist() : null;
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;

        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is stored before the toast shows.
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Same pattern as setShuffleMode, for repeat mode. The service receives the mode through
     * setRepeatMode rather than through a field write on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        AudioService service = audioService;

        if (service != null)
            service.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text, then only its text
     * changes.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. resultCode
     * is not used; the permission is checked again instead. On success, the pending sound action
     * continues to the storage-permission step in setSoundWithPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the action and track, then makes sure storage write permission is granted before
     * setting the sound. When permission is missing, the pending fields carry the track index
     * across the asynchronous permission request.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android reports true here after an earlier denial, so an explanation dialog is shown
            // before the request is made again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio122567.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Menu types map to RingtoneManager types: 1 stays TYPE_RINGTONE (1), 2 stays
            // TYPE_NOTIFICATION (2), and 3 becomes TYPE_ALARM (4).
            switch (type) {
                case 1: // ringtone
                    setRingtone(trackIndex, 1);
                    break;
                case 2: // notification sound
                    setRingtone(trackIndex, 2);
                    break;
                case 3: // alarm sound
                    setRingtone(trackIndex, 4);
                    break;
            }
            // Cleared here after a direct set; the permission paths clear them when their answers
            // arrive.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code is the sound type chosen in setSoundWithPermission. An empty grantResults,
     * as happens when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared for every request code, including ones passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state, reads auto-play extras,
     * then either starts a playlist load through the PlaylistManager or builds a static playlist
     * at once. The service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio122567_activity_title);

        // The controls stub must be inflated before the buttons are looked up, because the buttons
        // live in the inflated layout. View.NO_ID keeps the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // All buttons share the activity as their listener, and onClick tells them apart by view
        // id.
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
        // A fixed size means adapter content changes don't make the RecyclerView re-measure
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the id as not yet loaded.
        if (themeId == -1)
            themeId = AppUtils.getStationId(this);

        // restoring saved state
        boolean trackInfoPending = false;
        // After rotation, dialog and refresh state come back from the bundle. A saved pendingItem
        // means a lookup was running, so trackInfoPending is set as well.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // getting parameters from intent
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play runs only on a fresh launch. A rotation, or a launch from the notification,
        // leaves whatever the service is doing alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Radio122567_PlaylistManager.isLoading(this)) {
            // no running PlaylistManager was found, so we are creating proper playlist here

            // check if we can expand playlists or not
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122567_track_types, R.array.Radio122567_track_files);

            if (playlistExpandable) {
                // loading a saved playlist, if it is up to date
                needRefreshAction = true;
                long maxAge = 86400000L;    // 1 day
                // When track info is showing or pending after rotation, 0 is passed instead of one
                // day.
                if (showingTrackInfo || trackInfoPending)
                    maxAge = 0;
                // The playlist arrives later, as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast handled by PlaylistManagerReceiver.
                loadPlaylist(maxAge);

            } else {
                // immediately creating static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Assets are read from this folder. onPrepareDialog uses the same folder as its
                // default when building asset paths.
                builder.folder = "Radio122567/radio_playlist_23";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio122567_track_files, R.array.Radio122567_track_titles,
                        R.array.Radio122567_track_descriptions, R.array.Radio122567_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which is also sent as PLAYLIST_ID with
                // download-and-play intents.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // The playlist is built synchronously, so the list can be shown at once and
                // refreshList may run auto-play.
                refreshList();
            }
        } else {
            // reuse a running PlaylistManager.

            // check if we can expand playlists or not
            if (savedInstanceState == null) {
                // With a manager already running, a fresh start only sets the flags; the playlist
                // comes back by broadcast.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122567_track_types, R.array.Radio122567_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is still expanding, the refresh action is shown, or deferred until
            // the menu exists.
            if (Radio122567_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means there is no swatch yet, so colours come from the theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist counts as
     * the same one. Most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService service = audioService;
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info is fetched. Dialog 2 is
     * the track-info dialog built around trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case (3): {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3, so the next showDialog(3)
                // builds it anew.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case (2): {
                // Inflated with a null parent, because the AlertDialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared so that a rotation after dismissal doesn't reopen the
                                // dialog.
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

                return alertDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the views; for
     * dialog 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {  // track info
            // Views are filled only while the dialog is meant to be showing and its layout exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView dialogTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (dialogTitleView != null) {
                    String text = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title text.
                    if (text == null || text.length() <= 0)
                        text = getString(R.string.track_has_no_title);

                    dialogTitleView.setText(text);
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are shown or hidden together. The same pattern repeats
                // for album, year, shoutcast and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null)
                        artistHeaderView.setVisibility(View.VISIBLE);
                    if (artistDividerView != null)
                        artistDividerView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null)
                        artistHeaderView.setVisibility(View.GONE);
                    if (artistDividerView != null)
                        artistDividerView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null)
                        albumHeaderView.setVisibility(View.VISIBLE);
                    if (albumDividerView != null)
                        albumDividerView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderView != null)
                        albumHeaderView.setVisibility(View.GONE);
                    if (albumDividerView != null)
                        albumDividerView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null)
                        yearHeaderView.setVisibility(View.VISIBLE);
                    if (yearDividerView != null)
                        yearDividerView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null)
                        yearHeaderView.setVisibility(View.GONE);
                    if (yearDividerView != null)
                        yearDividerView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null)
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    if (shoutcastDividerView != null)
                        shoutcastDividerView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderView != null)
                        shoutcastHeaderView.setVisibility(View.GONE);
                    if (shoutcastDividerView != null)
                        shoutcastDividerView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null)
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    if (descriptionDividerView != null)
                        descriptionDividerView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content;
                            // the offset comes from trackInfoScrollY.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (descriptionHeaderView != null)
                        descriptionHeaderView.setVisibility(View.GONE);
                    if (descriptionDividerView != null)
                        descriptionDividerView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {   // get track info

            // Picks the lookup task by item type: stream info for live streams, asset info for
            // bundled assets, stream info for other remote files. No item posts an error runnable.
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried only if their URI differs from lastBadHtml. Otherwise
                // the dialog is shown straight away with StreamInfo.empty().
                if (item.type.isLiveStream()) {
                    // stream detected
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        Radio122567StreamInfoCallback callback = new Radio122567StreamInfoCallback(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio122567AssetInfoCallback callback = new Radio122567AssetInfoCallback(Radio122567.this, item);

                    if (item.isAsset()) {
                        // asset detected
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio122567/radio_playlist_23";
                            // Example: folder Radio122567/radio_playlist_23 and file a.mp3 give
                            // Radio122567/radio_playlist_23/a.mp3. A null or empty folder uses the
                            // file name alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;

                            pendingItem = null;
                            if (handler != null) {
                                // The error is posted rather than shown inline, so it runs after
                                // onPrepareDialog returns.
                                handler.post(new Radio122567AssetErrorRunnable(Radio122567.this, item));
                            }
                        }
                    } else {
                        // remote file detected
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // A missing item is reported the same way, through a posted runnable.
                    handler.post(new Radio122567NoItemRunnable(Radio122567.this));
                }
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id carries the action;
     * onCreateItemContextMenu adds both.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioService service;
        int index = item.getItemId();
        if (index == -1) {
            // not a playlist item
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case (1): { // ringtone
                // A disallowed action still returns true, so the selection is consumed with no
                // effect.
                if (ringtoneAllowed) {
                    // Without the system-settings permission, the action waits for the settings
                    // screen. Either way, the storage permission is checked next.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }

            case (2): { // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }

            case (3): { // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }

            case (4): { // share
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        // getItem may return null for a stale index, which shows an error toast
                        // instead of sharing.
                        AudioItem item2 = playlist.getItem(index);

                        if (item2 != null) {
                            String msg = buildNowPlayingText(item2);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppUtils.getAppName(Radio122567.this, themeId));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

                        } else
                            Toast.makeText(Radio122567.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(Radio122567.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }

            case (6): { // info
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // showDialog(3) shows the progress dialog, and its onPrepareDialog starts
                        // the lookup for pendingItem.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
            }
            return true;

            case (11): // download and play
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    // Only downloadable items that are not live streams are fetched.
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Request codes matter here: Android treats PendingIntents whose intents
                        // differ only in extras as one and the same when their request codes match
                        // too.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = audio.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio122567_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        }
                        // A PendingIntent that reloads the saved playlist travels with the play
                        // intent, alongside the manager's action prefix and the playlist id.
                        Intent loadIntent = Radio122567_PlaylistManager.createLoadIntent(this, "Radio122567_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Wrapping the PLAY intent in a PendingIntent lets another component send
                        // it later under this app's identity.
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (intent != null) {
                            AudioCacheService service2 = cacheService;
                            if (service2 != null) {
                                // service created, so we can just place this command into queue
                                service2.startDownload(audio.uri, false, true, intent);

                            } else {
                                // With no bound cache service, the download is requested through a
                                // DOWNLOAD start intent that carries the same PendingIntent as
                                // AUTOPLAY_INTENT.
                                Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audio.uri);

                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", intent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio122567.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;

            case (12): // cache file
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        if (audio.isDownloadable()) {
                            if (!audio.type.isLiveStream()) {
                                // Same two routes as download-and-play, but with AUTOPLAY false
                                // and no play intent.
                                if (cacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audio.uri);

                                    cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    cacheService.enqueueDownload(audio.uri);
                                }
                            }
                        }
                    }
                }
                return true;

            case (13): // stop caching
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        cacheService.cancelDownload(audio.uri);
                    }
                }
                return true;

            case (14): // play file
            // Both ids play the chosen row.
            case (15):
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case (16): // pause file
                service = audioService;
                if (service != null && playlist != null) {
                    // Pause acts only on the track the service is playing from this playlist;
                    // other rows are ignored.
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.playerType = 3;
                        service.setAutoPlay(false);

                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
                return true;

            case (17): // stop file
                service = audioService;
                if (service != null && playlist != null) {
                    // Stop follows the same rule as pause.
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.playerType = 3;
                        service.setAutoPlay(false);

                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }

                return true;

            // Resetting the current track resets its position in the service first. For any other
            // track, the row is refreshed only if a bound cache service set its saved progress to
            // 0.
            case (18): // delete file
                service = audioService;
                boolean dataSetChanged = false;
                if (service != null && playlist != null) {
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        service.playerType = 3;
                        service.setAutoPlay(false);
                        service.resetPosition();

                        AudioCacheService service2 = cacheService;
                        if (service2 != null) {
                            service2.setItemProgress(playlist.getUri(index), 0);
                        }
                        dataSetChanged = true;
                    } else {
                        AudioCacheService service2 = cacheService;
                        if (service2 != null) {
                            service2.setItemProgress(playlist.getUri(index), 0);
                            dataSetChanged = true;
                        }
                    }

                    if (dataSetChanged) {
                        // Rows are redrawn because their shown progress changed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case (19): // delete cached file
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        // Uses the DELETE start intent when the cache service isn't bound.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audio.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCache(audio.uri);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * MEDIA_MOUNTED means mounted read-write; a read-only mount fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reports telephony unless the device's phone type is PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return true;
        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Labels match RingtoneManager types 1, 2 and 4; any other value throws.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Validates the request, then hands the item, its folder and the RingtoneManager type to
     * SetRingtoneService. Each failed check shows its own toast: no external storage, no playlist,
     * bad index, live stream, or ringtone without telephony.
     */
    private void setRingtone(int trackIndex, int type) {
        String msg;
        Toast toast;

        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Ringtones need a phone; notification and alarm sounds don't. Example: on
                        // a device with PHONE_TYPE_NONE, type 1 shows the wifi message while type
                        // 2 proceeds.
                        if (hasTelephony() || type != 1) {
                            // The result comes back as a RINGTONE_SET or ERROR broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);

                        } else {
                            toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Stores the pending action, then asks before sending the user to the system write-settings
     * screen. The negative button, any other button and cancel all clear the pending action.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener;
        DialogInterface.OnCancelListener cancelListener;
        String confirmMessage = getString(R.string.write_settings_permission_request);
        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case Dialog.BUTTON_POSITIVE:
                        // Only reached on API 23 and later, since canWriteSettings always passes
                        // earlier. The answer returns through onActivityResult with request code
                        // 50.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));

                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(confirmMessage, clickListener, cancelListener);
    }

    /**
     * Both buttons share one listener that switches on the button constant. Back, or a touch
     * outside the dialog, goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one. It then
     * restores the scroll and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio122567));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto-play happens here only if the service is already bound; otherwise
        // onServiceConnected runs the same check later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentServicePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentServicePlaylist))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences.
     */
    private void saveListPosition() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 when no row is fully visible, as with an empty list; 0 is stored instead.
            if (index == -1)
                index = 0;
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState must not be null here, because name() is called on it.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row; with no saved value it goes to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The time view is looked up lazily and cached. onStop does not clear it, unlike the title and
     * seek bar.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Looks up the seek bar if needed, then sets it to 0 and the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stopping makes the time view visible again, so it isn't left hidden mid-blink. Nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when the cache service isn't bound or the name is null or empty; otherwise checks the
     * file at the cache service's path.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the resource arrays and save it. The
     * result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122567_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio122567/radio_playlist_23";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager takes the playlist to expand from this static slot, so the slot is filled
        // before the service starts.
        Radio122567_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122567_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122567_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122567_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122567_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122567_playlist.json");
        // The manager saves the expanded list to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh action stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING error, or onStop
        // hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.action.SAVE", null, this, Radio122567_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122567_playlist.json");
        // As in expandPlaylist, the playlist goes through the manager's static slot before the
        // SAVE intent is sent.
        Radio122567_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAge is in milliseconds and is passed to the manager with the file name. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.action.LOAD", null, this, Radio122567_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122567_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // hands the given playlist to the service, keeping the current track when the service plays the same playlist
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // When the service's list matches ours, no index fixing is needed. Otherwise the
                // service's list must be the same playlist as newList, or nothing is changed at
                // all.
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList))
                        return;

                    int index = oldList.getCurrentIndex();
                    // The service's current item is searched for in newList, first as an item and
                    // then by URI. Example: after re-expansion the item objects differ, but a URI
                    // match still finds the row. If nothing matches, the index stays -1.
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        // current playing item not found - will try to fix
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The service's playback state is copied, so the new list shows the same state.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the dialog and refresh state that onCreate reads back. The dialog's scroll offset is
     * read live from its view.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        AudioItem item = pendingItem;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set when a refresh needs showing but refreshItem doesn't exist yet. onCreateOptionsMenu acts
     * on it, and it is saved across rotation.
     */
    boolean startProgressWhenReady;

    /**
     * On returning from the stopped state, an expandable playlist is refreshed from the manager's
     * last recorded status. EXPANDED re-expands, SAVED reloads with the one-day limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio122567_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so restoreListPosition has the latest scroll after a reload.
        saveListPosition();

        isRetaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; the next onPause
        // resets it.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bind to Service and get status
        if (!serviceConnected && !serviceBindRequested) {
            // Marked before binding, so a second onStart or a playTrack before the connection
            // arrives doesn't bind again.
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);

            // PLAYER_TYPE 3 is the same value this activity writes to audioService.playerType.
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it isn't running. The connection arrives
            // later, in audioConnection.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Broadcasts go through LocalBroadcastManager, so only senders in this process reach
            // these receivers.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the UI at once when the service is already bound from before.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // save the playlist unless the PlaylistManager is closing
            if (!Radio122567_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when only a bind request is outstanding, so a pending binding is released
        // as well.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioConnection);

            serviceConnected = false;
            serviceBindRequested = false;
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
        // Cached views are dropped so they are looked up again. A null trackTitleView also makes
        // the next syncPlaybackState reset the title.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is collapsed; onRestart starts a new expand or load if one is
        // needed.
        hideRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it remembers the
     * request in startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears the deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Cancels any running lookup, drops the service reference and stops the blinker before the
     * superclass tears down.
     */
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
     * Builds the long-press menu for row id. The group id is the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the track index, which is how
     * onContextItemSelected reads them back. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                // set title dynamically
                menu.setHeaderTitle(item.title);

                // add item "Track info"
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone as well as the allowed flag.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * -1 means no swatch colour. The controls background then stays as it was, but the text colour
     * is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTextColor);
    }

    /**
     * Picks the primary tint from the swatch text colour, or from the toolbar theme when given -1,
     * then tints the buttons, title and time.
     */
    private void applyThemeColor(int swatchTextColor) {
        if (swatchTextColor != -1) {
            primaryColor = swatchTextColor;
        } else {
            int scheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (scheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, scheme));
            }
        }

        // secondaryColor starts as the primary and is refined from the toolbar theme when one is
        // set.
        secondaryColor = primaryColor;
        int scheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (scheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, scheme), primaryColor);
        }

        // Views are looked up by id on each call, so the colours reach the inflated controls even
        // before the button fields are set.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
            trackTime.setTextColor(primaryColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index current in our playlist, hands the playlist to the service, and sends it a PLAY
     * intent with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or no
     * service is bound.
     */
    private void playTrack(int index) {
        // The current index is set before the item lookup, so it changes even when the adapter has
        // no item there.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item == null)
            return;

        AudioService service = audioService;

        if (service != null) {
            // The service gets our playlist before the PLAY intent, so TRACK_INDEX refers to this
            // list.
            service.setPlaylist(playlist);
            service.playerType = 3;
            service.setAutoPlay(false);

            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes the next syncPlaybackState set the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBindRequested = true;

                // If not yet connected, the play intent doubles as the bind intent, and the state
                // sync then happens in onServiceConnected.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackState();
            }
        }
    }

    /**
     * Pulls title, elapsed time and button state from the service, but only when it holds this
     * playlist. A service with no track shows 0:00.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is reset only when the view reference was dropped by onStop or
                    // playTrack; otherwise broadcasts keep it current.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();

                    String sTime = "0:00";
                    if (position != -1) {
                        sTime = TimeFormatter.format(position);
                    }
                    setCurrentTime(sTime);

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop, which reposts itself while
                        // playing.
                        if (currentTimeView != null)
                            currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stores the text in statusText even when the title view can't be found, so it is still saved
     * with the instance state.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Exactly one of play and pause is visible: pause while the service plays this playlist, play
     * otherwise. Example: a service playing another screen's playlist passes isRunning true, but
     * this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean isRunning) {
        boolean isPlayingThisPlaylist = isRunning && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == null)
            return;

        boolean isPlayingThisPlaylist;
        AudioService service;
        Intent intent;

        switch (v.getId()) {
            case R.id.prev:
                // While the service plays this playlist, previous goes to the service. Otherwise
                // only our playlist's cursor moves and the rows redraw.
                isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast3 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast3.show();
                    }
                }
                break;

            case R.id.next:
                // Next follows the same split as previous, moving the local cursor with the MANUAL
                // reason.
                isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast2 = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast2.show();
                    }
                }
                break;

            case R.id.play:
                if (audioService != null) {
                    service = audioService;

                    service.setPlaylist(playlist);
                    service.playerType = 3;

                    intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles from the resolved mode, so the saved preference decides the direction of
                // the first toggle.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                setNextRepeatMode();
                break;
        }
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step. A null
     * playlist or repeat mode counts as OFF.
     */
    private void setNextRepeatMode() {
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    /**
     * Used by the track-info helper classes: ends a lookup, so no task is left to cancel and no
     * item waits for its info.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Used by the track-info helper classes. Nothing to do ahead of showDialog: onPrepareDialog
     * fills dialog 2's views from the trackInfo fields each time it is shown.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Used by the track-info helper classes: a new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the lookup state, then posts the dialog switch, so dialog 3 is removed and dialog 2
     * shown after the current callback returns.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new ShowTrackInfoRunnable(this, item, info));
        }
    }

    // check detected HTML source
    // if it same as previous one - it is similar to bad final page after redirection
    // and we won't use it
    private boolean hasNewHtml(String s) {
        // Example: with lastBadHtml null, any non-null URI gives true. A URI equal to lastBadHtml,
        // or null, gives false.
        if (s != null && !s.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Background pass that brings AudioCacheService's per-URI records in line with the files on
     * disk and the service's playback. It returns whether any record changed, so onPostExecute can
     * redraw the list. activity must be set before execute, because doInBackground reads its
     * fields directly from the worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio122567 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            // synchronizing playlist with cache
            if (activity.playlist != null && activity.cacheService != null) {
                // Both flags are read from NetworkState once per run. A cached mark survives only
                // when useRingtones is true and the file exists.
                boolean useRingtones = NetworkState.isWifi();
                boolean useDownloadQueue = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty(), so no
                    // row counts as current.
                    AudioItem currentItem = isCurrentServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isDownloaded(uri)) {
                                // item is managed by CacheService, so we can try to fix it
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked cached whose file check fails loses the flag. A
                                // DOWNLOADED record becomes cached when the check passes and is
                                // reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(useRingtones && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemCached(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useRingtones && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState s = cacheItem.state;

                                // Queued downloads are enqueued again when downloads are allowed.
                                // Stale PLAYING or STREAMING marks on rows that aren't current
                                // become STOPPED.
                                if (useDownloadQueue && s == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentServicePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current row then takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (isCurrentServicePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // no AudioService - only the cached files are checked
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(useRingtones && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemCached(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useRingtones && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean needRefresh = ((Boolean) o);

            if (!isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the handler: it removes progress dialog 3, fills the trackInfo fields from the item
     * and the stream info, and opens dialog 2.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        Radio122567 activity;
        AudioItem item;
        StreamInfo info;

        public ShowTrackInfoRunnable(Radio122567 activity, AudioItem item, StreamInfo info) {
            this.activity = activity;
            this.item = item;
            this.info = info;
        }

        @Override
        public final void run() {
            String msg;

            activity.removeDialog(3);

            // prepare parameters for info dialog
            if (info == null || info == StreamInfo.empty()) {
                // With no stream info, only the item title is used and the shoutcast text is
                // empty, so that section hides.
                trackInfoTitle = item.title;
                msg = "";

            } else {
                String lineSeparator = System.getProperty("line.separator");

                if (info.getSongTitle().length() > 0) {
                    // Example: item title Station and song title Tune give Station, a blank line,
                    // then Tune.
                    trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                } else {
                    trackInfoTitle = item.title;
                }

                // Five lines: online or offline depending on whether status is non-zero, current
                // and unique listeners, peak listeners, max listeners and bitrate.
                msg = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                        lineSeparator +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                        lineSeparator +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                        lineSeparator +
                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                        lineSeparator +
                        getString(R.string.metadata_bitrate, info.bitrate);
            }
            trackInfoShoutcast = msg;
            // Artist, album and year are set empty, so their sections hide.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;

            // A newly opened info dialog starts scrolled to the top.
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            activity.showDialog(2);

            activity.hasNewHtml(item.uri);
        }
    }

    /**
     * Applies PlaylistManager results: a loaded or expanded playlist replaces ours and is passed
     * to the service, a missing saved file triggers expansion, and an expansion error closes the
     * refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistPlaying;
                // playlistPlaying is false only when no service is bound or the service holds a
                // different playlist. A service with no playlist counts as playing this one.
                // Example: a bound service whose getPlaylist() returns null gives true.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistPlaying = false;
                } else {
                    playlistPlaying = true;
                }

                // Loaded playlists get repeat OFF and the saved shuffle mode.
                Playlist.RepeatMode repeatMode = Radio122567.this.getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = Radio122567.this.getPlaylistMode();
                Playlist p = Radio122567_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Radio122567.this.playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service receives the new list, keeping its current track where it can be
                    // found.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded list is written back at once through the manager.
                    savePlaylist();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackState();

                    // checking, if service is paused, if yes, then starting blinker
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is expanded from the resource arrays,
                // which answers later with PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistPlaying = false;
                } else {
                    playlistPlaying = true;
                }

                Playlist.RepeatMode repeatMode = Radio122567.this.getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = Radio122567.this.getPlaylistMode();
                Playlist p = Radio122567_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Radio122567.this.playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished, so the refresh action closes whether or not a playlist
                // came back.
                hideRefreshAction();

            } else if ("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev531981.app502656.Radio122567.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name, and valueOf throws for any other text. Only
                // ERROR_EXPANDING changes the UI.
                String statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for SetRingtoneService results; both actions are matched, and neither changes
     * anything here.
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
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // ignoring broadcasts, because this playlist is not playing

            } else if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String statePlayer = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // STATE must be a PlaybackState name; a missing or unknown extra makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statePlayer);

                switch (state) {
                    // Preparing already shows pause and clears the time, before playback has
                    // started.
                    case Preparing:
                        if (audioService != null)
                            Radio122567.this.setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        Radio122567.this.syncPlaybackState();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused blinks the time display instead of clearing it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // A real title is blanked on stop; the no_track text is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows redraw after every state change, so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                // SEEK_POSITION defaults to 0 when missing. The seek bar is moved only when one
                // was found.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    // When the service is stopped and a real title is showing, the text is cleared
                    // instead. A null or empty text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                } else {
                    text = getString(R.string.no_track);
                }

                Radio122567.this.setTrackTitle(text);

            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a broadcast without one leaves the
                // title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");

                if (error != null) {
                    Radio122567.this.setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
