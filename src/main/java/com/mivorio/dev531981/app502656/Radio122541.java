/*
 * Shows a radio playlist in a list, plays it through a bound AudioService, and mirrors the
 * service's playback state in a play/pause/stop bar, a title label, a blinking time label and the
 * list rows. onCreate either builds the playlist at once from string-array resources or, when
 * those resources mark it expandable, asks the Radio122541_PlaylistManager service to load or
 * expand it; that service replies with local broadcasts, and PlaylistManagerReceiver hands the
 * result to the list and to AudioService. onStart binds the audio service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Context-menu actions
 * lead to track-info dialogs, sharing, cache downloads and a two-step permission chain that ends
 * at SetRingtoneService. Shuffle and repeat choices are pushed to both the local playlist and the
 * service's copy and stored in shared preferences.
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

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for the control bar and as the row click and row context-menu
 * listener for AudioListAdapter. As a result, every user action reaches one of four methods:
 * onClick, onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Radio122541 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * In-process broadcast manager obtained in onCreate. All three receivers register and
     * unregister through it, so it must be set before onStart runs; the Android lifecycle
     * guarantees that order.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null only while that receiver is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so repeated start/stop cycles never register the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to
     * continue a sound assignment that was waiting for that permission.
     */
    private static final int REQUEST_CODE_EDIT_AUDIO = 50;

    /**
     * Each code serves two roles: the pending sound-type tag and the runtime-permission request
     * code. That lets onRequestPermissionsResult choose the RingtoneManager type from the request
     * code alone. The three must stay distinct from each other and from any code the superclass
     * handles, because unknown codes fall through to super.
     */
    private static final int WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so a single checker is shared by every instance of this activity. isParentReachable
     * always queries it with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Holds the last swatch color that was not -1; onToolbarSwatchReady paints the control bar
     * background with it.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122541_activity_title);
    }

    @Override
    protected void setContentView() {setContentView(R.layout.audio_main);}

    /**
     * Used only to put the app's name into share text. -1 means it has not been looked up yet, so
     * onCreate fetches it once and a recreated instance fetches it again.
     */
    int appId = -1;

    /**
     * Carry the sound type code and the list position across the asynchronous settings-screen and
     * permission round trips. A value of -1 means nothing is pending. The dialog listeners and the
     * permission callbacks reset both fields once a request is refused or answered.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Inflates the control bar, wires the buttons, restores the dialog and status state that
     * onSaveInstanceState wrote, records any auto-play request, and then gets the playlist. On a
     * fresh instance audioService is still null here, because binding happens in onStart; so any
     * auto-play waits for either onServiceConnected or refreshTrackList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio122541_activity_title);

        // The control bar is a stub replaced by radio_controls. setInflatedId(View.NO_ID) makes
        // the inflated layout keep its own root id instead of taking the stub's id. A stub that
        // yields nothing is hidden.
        ViewStub musicBar = (ViewStub)findViewById(R.id.music_controls);

        if (musicBar != null) {
            musicBar.setLayoutResource(R.layout.radio_controls);
            musicBar.setInflatedId(View.NO_ID);
            if (musicBar.inflate() == null) {
                musicBar.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when its field is still null, because
        // updatePlayPauseButtons also fills these fields. Every button found sends its clicks to
        // onClick.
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

        // recyclerView is used without null checks here and in playTrackAt and the service
        // receiver, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never change the RecyclerView's own size, which lets it
        // skip a full relayout when the rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppUtils.getStationId(this);
        }

        // Restores the fields that onSaveInstanceState writes, under the same string keys. A key
        // renamed in only one of the two methods silently falls back to null, false or 0.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while the info dialog
            // is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is applied to the title label right away so the title survives
            // a rotation without waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshSpinning means the refresh spinner still has to start once the options menu
            // exists; the menu is created after onCreate, so it cannot start here.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A notification launch counts only when the intent's fromNotification extra is true; a
        // missing intent or extra leaves it false.
        boolean isFromNotification = false;

        Intent fromIntent = getIntent();
        if (fromIntent != null) {
            // -1 means no specific track was requested; any other value is consumed by the first
            // auto-play check that has both a playlist and a service.
            autoPlayTrackIndex = fromIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            isFromNotification = fromIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Auto-play from the first track is wanted only on a fresh create that did not come
        // through fromNotification. A recreated activity or a notification launch just reattaches
        // to whatever the service is doing.
        autoPlayOnStart = savedInstanceState == null && !isFromNotification;

        // Only when the playlist manager is idle does this activity choose how to obtain the
        // playlist. Otherwise it waits for that work's broadcast and only restores the expandable
        // flag and the spinner.
        if (!Radio122541_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decided from the track types and track files arrays alone.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio122541_track_types,
                    R.array.Radio122541_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Passes a max age of 0 when a track-info dialog was open or being fetched, and
                // one day (86,400,000 ms) otherwise. The value goes to the manager as the
                // MAX_AGE_MILLISECS extra.
                long maxAgeMillisecs = (showingTrackInfo || pendingTrackItem != null) ? 0 : TimeUnit.DAYS.toMillis(1);

                loadPlaylist(maxAgeMillisecs);
            } else {

                // A non-expandable playlist is built synchronously from the four string arrays.
                // The list is therefore filled before the service connects, and no manager
                // broadcast is involved on this path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_RESOURCE_FOLDER;

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio122541_track_files,
                        R.array.Radio122541_track_titles,
                        R.array.Radio122541_track_descriptions,
                        R.array.Radio122541_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // expandPlaylistFromResources sets the same class-name id, so a playlist from
                // either path carries the same id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        } else {
            // Only a fresh create recomputes the flag; after recreation it came from the bundle.
            // refreshNeeded follows it so the refresh menu item exists only for expandable
            // playlists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio122541_track_types,
                        R.array.Radio122541_track_files);
                refreshNeeded = playlistExpandable;
            }
            // At this point the menu does not exist yet, so startRefreshSpinner only sets
            // refreshSpinning and onCreateOptionsMenu starts the spinner later.
            if (Radio122541_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the toolbar theme's primary color; a real color arrives
        // later through onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    private static boolean startupPending = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private CacheSyncTask cacheSyncTask;

    private AdLoader cacheStateListener;

    /**
     * serviceBound turns true only inside onServiceConnected. bindRequested marks a bindService
     * call whose connection may still be pending. Together they stop onStart from binding twice
     * and let onStop unbind whenever either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean cacheBound;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;

    private Toast toast = null;

    private boolean shareActionEnabled = false;

    /**
     * Overwritten on each call to applyToolbarColor.
     */
    private int primaryColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;

    /**
     * Picks the primary color, either the given swatch color or, for -1, the primary color of the
     * toolbar theme. It then tints the play, pause and stop icons and colors the title and time
     * text. If color is -1 and the theme attribute resolves to 0, primaryColor keeps its previous
     * value. accentColor starts equal to primaryColor and is replaced by the theme's secondary
     * color whenever the theme is set.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // No swatch color was given, so use the color of the toolbar theme.
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // SRC_IN keeps the icon's alpha shape and replaces its colors with primaryColor.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Each view may be missing from the inflated controls layout, so every lookup is
        // null-checked before use.
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the text in statusText even when the label is missing, so it can be saved in the
     * bundle and compared against R.string.no_track later. The label is cached after its first
     * lookup. Both onStop and playTrackAt clear that cache, which is what makes syncPlaybackUi
     * take a fresh title from the service.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the time label on first use. The blinker and progressTicker read the same field, so
     * they do nothing until this method or the service receiver has run once.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service is holding this
     * activity's playlist. Example: the service is playing another screen's playlist, so showPause
     * is false and this screen offers play. The early return only skips hiding the pause button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the seek bar and the time label to zero. The seek bar is looked up again here because
     * onStop nulls the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Receives the results broadcast by SetRingtoneService. Both the success action and the error
     * action are accepted without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do at this point
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
                // errors are not shown here
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local one
     * and is passed to the service, a failed load falls back to expanding from the resources, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // True when the service exists and either has no playlist or holds one with the
                // same identity as the local playlist before it is replaced. Cases: no service
                // gives false; service with no playlist gives true; same playlist gives true; a
                // different playlist gives false, so playback started from another screen is left
                // alone.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat and shuffle modes are not taken from the saved playlist.

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                // Repeat mode always comes back as OFF, and shuffle comes from the stored
                // preference, so the loaded playlist takes the current choices rather than the
                // saved ones.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // The manager hands its result over through a static holder rather than the
                // broadcast intent. A null here leaves everything unchanged.
                Playlist loaded = Radio122541_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list is redrawn so that the service's current track is
                    // already marked in the new playlist when the rows bind.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // Writes the playlist back through the manager so that the saved file carries
                    // the order just applied.
                    savePlaylistToFile();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Updates the title, time and buttons only if the service is on this playlist;
                    // then, for a paused service, stops the blinking time label.
                    syncPlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays, and the reply comes back as PLAYLIST_EXPANDED.
                expandPlaylistFromResources();
            } else if ("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rule as in the loaded case: the service is only updated when it has no
                // playlist or already holds this one.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loaded = Radio122541_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even when no playlist was handed over, so an empty result does
                // not leave it running.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send exact constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Mirrors AudioService broadcasts into the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            String statusString;

            // Every broadcast is dropped unless the service holds this activity's playlist, so
            // playback of another playlist never moves these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {

                statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");

                // The STATE extra must be present and must name a PlaybackState constant; valueOf
                // throws for null or for any other name.
                switch (AudioService.PlaybackState.valueOf(statusString)) {
                    // On stop: zero the progress, show play, and restart the blinking time label.
                    // The title is cleared unless it already shows the no-track text.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        // Blinking needs the time label, which exists only after setTimeText or a
                        // lookup has filled currentTimeView.
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // On pause the blinker is stopped, so the time label stays in whatever
                    // visibility its last toggle left.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }

                        break;
                    // While the service prepares a track, the title switches to the service's
                    // now-playing text, pause is offered, and the progress restarts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    // syncPlaybackUi reschedules the one-second progress ticker because the
                    // service is now playing.
                    case Playing:
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    default:
                        break;
                }

                // Redraws every row so each row can show the new playback state of its track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0 and shows 0:00. Without a seek bar
                // only the time label changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track string. Non-empty text that arrives
                // while the service is Stopped becomes an empty title, unless the title already
                // shows no-track. Example: the title is "Song", the service is stopped, and "Next"
                // arrives, so the title becomes empty; if the title had been no-track, "Next"
                // would be shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Do not set text if the text changed while the audio service was stopped

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; an error without a message
                // changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Intent extra names read in onCreate from the launching intent.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private int autoPlayTrackIndex = -1;

    /**
     * Cleared once it has been honored by onServiceConnected or refreshTrackList, whether or not
     * playback actually started.
     */
    private boolean autoPlayOnStart;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * capture the scroll offset.
     */
    private View trackInfoView;

    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;

    /**
     * Connection for AudioService. On connect it takes the service from the binder, refreshes the
     * UI, reconciles the two playlists, and then honors at most one pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder from this process, otherwise the cast throws.
            // serviceRef.get() may return null, and the null checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            // With no playlist yet there is nothing to reconcile, and refreshTrackList runs the
            // auto-play check when the playlist arrives.
            if (playlist != null && audioService != null) {
                // The service may already hold a playlist.

                Playlist serviceList = audioService.getPlaylist();

                // There are three outcomes here. If the service holds this same playlist, its copy
                // is adopted so the index and state match what is playing. If the service holds no
                // tracks, this playlist is handed over. If the service holds a different non-empty
                // playlist, it is left as it is, though the auto-play below may still replace it
                // when the service is stopped or paused.
                if (serviceList != null && serviceList.size() != 0) {

                    if (playlist.isSamePlaylist(serviceList)) {

                        // The service is playing the same playlist, so use the service's copy.

                        playlist = serviceList;

                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's copy so that its current index
                        // and state match what is actually playing.
                        RecyclerView.Adapter base = recyclerView.getAdapter();
                        if (base != null) {
                            AudioListAdapter adapter = (AudioListAdapter) base;
                            adapter.setPlaylist(serviceList);
                        }
                    }

                } else {

                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                }

                // Auto-play may start only when the service is stopped, or paused while holding
                // another playlist. Example: paused on this very playlist gives false, so a paused
                // track is never restarted on reconnect; paused on another playlist gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                // A requested track index takes priority over starting from the first track. Both
                // requests are cleared even when canAutoPlay is false, so a later reconnect cannot
                // start playback on its own.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;

                    autoPlayOnStart = false;

                    return;
                }

                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }

                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it stores the service, makes audio_cache.dat
     * the service's current file and asks it to load and merge Radio122541_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio122541_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStateListener = null;
        }
    };

    /**
     * Flipped on each blinker tick and decides whether the next tick shows or hides the time
     * label.
     */
    private boolean timeVisible = false;

    /**
     * Created with the no-argument constructor on the thread that constructs the activity, so the
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible; BlinkTimer decides
            // when ticks happen. Ticks do nothing while the label has not been looked up.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it on the seek bar and the time label, and reposts itself
     * one second later for as long as the service reports playing, so the chain ends on its own
     * once playback stops.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, while the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar's view; without a seek bar it is
                    // posted on the time label, which the preceding setTimeText call has looked
                    // up.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases "Radio" and appends "_event", which gives "radio_event".
     */
    private static String buildAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private int displayRotation = -1;

    /**
     * Contents of the track-info dialog. The info callbacks fill them, onPrepareDialog reads them,
     * and the instance-state bundle carries them across recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. A non-null value means the progress dialog belongs on
     * screen. It is saved with putParcelable, so AudioItem must be Parcelable.
     */
    AudioItem pendingTrackItem;

    private boolean retainingInstance;

    /**
     * The running info fetch. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. AUDIO_INFO_DIALOG has the same value
     * as WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, which is harmless because the two values go to
     * different APIs.
     */
    private static final int AUDIO_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * True while the info dialog is open; both its OK button and its cancel listener reset it.
     */
    boolean showingTrackInfo;

    private TextView currentTimeView;

    private MenuItem refreshMenuItem;

    /**
     * refreshSpinning means a spinner start is still owed to the menu. refreshNeeded means the
     * refresh item should exist at all.
     */
    private boolean refreshSpinning, refreshNeeded;

    /**
     * The last title passed to setTrackTitle; it is saved in the bundle and compared against the
     * no-track text.
     */
    private String statusText;

    private TextView trackTitleView;

    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays mark the playlist as one the manager must load or expand
     * rather than build inline.
     */
    private boolean playlistExpandable;

    /**
     * A single file name is used for load, save and expand requests, so all three operate on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio122541_playlist.json";

    /**
     * Folder for asset paths. It is also the fallback folder when the playlist has none while
     * track info is read from an asset.
     */
    private static final String PLAYLIST_RESOURCE_FOLDER = "Radio122541/radio_playlist_7";

    /**
     * Asks the playlist manager service to read the saved playlist. The answer arrives as
     * PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED; the second leads to expandPlaylistFromResources.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.action.LOAD", null, this, Radio122541_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    // Rebuild the playlist from the resources.

    private void expandPlaylistFromResources() {

        // The manager is started through the application context. It receives the four
        // resource-array ids plus the file name, and SAVE_AFTER_EXPANDING set to true.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122541_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_RESOURCE_FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Seeds the manager's static holder with a playlist that carries the folder, order, repeat
        // mode and id, which the manager then works on. Callers must not rely on the previous
        // holder contents after this line.
        Radio122541_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122541_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122541_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122541_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122541_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * When the menu exists, the refresh item's action view is expanded as a spinner and the flag
     * is cleared. Otherwise the flag is set so that onCreateOptionsMenu starts the spinner later.
     * The flag is what onSaveInstanceState stores.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Safe to call before the menu exists, since it then only clears the flag.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Keeps the share item and forces it into the action bar only when shareActionEnabled is set;
     * otherwise the item is removed. The refresh item stays only for expandable playlists.
     * refreshMenuItem is kept so later spinner calls can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The spinner start that was deferred because the menu did not exist yet is done here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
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

    /**
     * Returns true for items it consumed; anything else, including repeat items pressed while
     * there is no playlist, goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, so that when the expanded list arrives,
            // refreshTrackList scrolls back to the same row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylistFromResources();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Picks the share text in this order: the service's now-playing text plus the URI of a
            // remote current item; otherwise the local playlist's current item; otherwise a
            // listening-to message naming the app. Example: the now-playing text "Song" on a
            // remote item gives listening_to("Song") followed by a space and the item's URI.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                // An empty text means nothing better was found, so the app name is used instead.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items set the order and then still return false, so the superclass sees
            // them as well.
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stopping goes through a service intent with the service's own stop action, so it is
            // handled like a stop from any other source.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds each managed dialog once per id. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can refill it each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;


        switch (id) {
            case AUDIO_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Progress dialog for an info fetch.
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the dialog cancels the fetch and removes the dialog, so the next
                // showDialog builds a fresh one. All of this happens only while a task exists.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields. For the progress dialog,
     * starts the fetch for pendingTrackItem: live streams use RemoteInfoTask, assets use
     * AssetInfoTask, and other items use StreamInfoTask. Android calls onPrepareDialog on every
     * showing, including after recreation from a saved pendingTrackItem, so the fetch restarts in
     * that case.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case AUDIO_INFO_DIALOG:
                // Skips filling when the dialog is being shown without current info, for example
                // after it was closed.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView tv;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing or empty title shows the track-has-no-title text instead of a
                    // blank line.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, so an
                // empty value leaves no stray heading. The same pattern repeats for album, year,
                // stream data and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so that it runs after the dialog has laid
                        // out its content; a scrollTo made before layout has nothing to scroll.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {

                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingTrackItem;
                if (item != null) {

                    // Live streams are queried remotely unless their URI equals lastBadHtml.
                    if (item.type.isLiveStream()) {

                        // When the URI equals lastBadHtml, the remote query is skipped and the
                        // dialog shows only the item's own title and description.
                        if (isDifferentFromLastHtml(item.uri)) {

                            pendingTrackItem = item;

                            // The remote task reports to a Radio122541TrackResolveListener that
                            // holds this activity and the item.
                            Radio122541TrackResolveListener listener = new Radio122541TrackResolveListener(this, item);

                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            trackInfoTask = task;

                            task.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {

                        pendingTrackItem = item;

                        // On a result it clears the pending fetch and removes the progress dialog
                        // before opening the info dialog. A null info object or an empty title
                        // falls back to the item's title, and the stream section is blanked.
                        TrackInfoCallback listener = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                        artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);

                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                showDialog(AUDIO_INFO_DIALOG);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String filename = item.uri;
                                // The asset path is folder/filename, using the playlist's folder
                                // or the resource folder, and a bare file name when the folder is
                                // empty. Example: folder Radio122541/radio_playlist_7 and uri
                                // a.mp3 give Radio122541/radio_playlist_7/a.mp3.
                                String audioFolder = playlist != null ? playlist.folder : PLAYLIST_RESOURCE_FOLDER;
                                String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed in the package.
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            } catch (IOException e) {

                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                // On failure the dialog is removed through the handler, which runs
                                // after the current showDialog call has returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                            // The asset branch ends here; only items that are neither assets nor
                            // live use StreamInfoTask.
                            return;
                        }

                        // All other items are read with StreamInfoTask, and the result reaches the
                        // same callback as for assets.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[] { item.uri });
                    }

                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next pass of the UI loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI therefore counts as
     * not different.
     */
    private boolean isDifferentFromLastHtml(String href) {
        return href != null && !href.equals(lastBadHtml);
    }

    /**
     * Saved and restored under the key LastBad7Html. Being volatile, a write from any thread is
     * visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one instead of queueing
     * another toast; empty or null text shows nothing.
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
     * The pending state is cleared at once, but all dialog work is posted to the UI-thread
     * handler, so callers do not have to be on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    setTrackInfoFromStream(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(AUDIO_INFO_DIALOG);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfoFromStream(AudioItem item, StreamInfo info) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity, so only that exact instance counts as no
        // data.
        if (info != null && info != StreamInfo.empty()) {
            String prop = System.getProperty("line.separator");

            // With a non-empty song title, the item title is followed by a blank line and then the
            // song. Example: "Jazz" and "Blue" give "Jazz", an empty line, and "Blue", joined with
            // the system line separator.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + prop + prop + info.getSongTitle() : item.title;

            shoutcast =
                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + prop +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + prop +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + prop +
                getString(R.string.metadata_max_listeners, info.maxListeners) + prop +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A swatch color of -1 leaves the control-bar background alone. The secondary color tints the
     * controls, and a secondary color of -1 falls back to the theme color in applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(secondaryColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE, which creates the service if it is not already
     * running, and registers the three receivers. Each step is guarded, so an extra onStart
     * without an onStop does nothing more. The final sync covers a connection that is already
     * live.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // The bind intent carries PLAYER_TYPE 3, the same value this activity writes into
            // audioService.playerType everywhere else.
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Filter for the five AudioService broadcasts that AudioServiceReceiver handles.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has an effect only if the service is already connected; otherwise onServiceConnected
        // performs the same sync.
        syncPlaybackUi();
    }

    /**
     * Does nothing unless the service holds this activity's playlist. It shows the service
     * position (0:00 without a track) and sets the buttons from isPlaying. A playing service also
     * starts a progress ticker one second from now.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {

            if (audioService.hasTrack()) {

                // The title is taken from the service only while the title label is uncached, as
                // it is after onStop or playTrackAt cleared it. This keeps a title set by
                // broadcasts from being overwritten on every sync.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Makes the service use the given playlist, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Leaves the service untouched when its playlist neither matches this.playlist nor shares
        // the new playlist's identity. With shared identity, the new playlist's current index is
        // moved to the service's current track. Either way the service's player state is copied
        // over and the new playlist is handed to the service. With no service playlist, the new
        // one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service playlist's index while it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first by
                    // equality and then by URI. Example: index 4 no longer points at current item
                    // X, and X sits at index 6 in the new list, so the index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is invalid for the new list, such as -1 when the item is
                    // absent, leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is missing or the name is null or empty; otherwise it checks
     * for the file at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument. Dismissing the
     * dialog with back goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Settings.System.canWrite exists only from API 23. Earlier releases grant the write-settings
     * permission at install time, so the method returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package.
     * The result comes back to onActivityResult under REQUEST_CODE_EDIT_AUDIO, which moves on to
     * the storage permission if write settings is now allowed. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsThenApply(final int soundType, final int position) {
        pendingPermissionType = soundType;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI must name this app's own package, otherwise the settings
                        // screen opens for another app or for none.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, REQUEST_CODE_EDIT_AUDIO);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Second step of the sound chain. With storage permission already granted, it applies the
     * sound at once and clears the pending request. Without it, it either shows a rationale first,
     * when Android says one is needed, or requests the permission directly. Either way the answer
     * arrives in onRequestPermissionsResult.
     */
    private void applyWithStoragePermission(final int soundType, final int position) {
        pendingPermissionType = soundType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio122541.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);

                return;
            }

            // The sound type code is the request code, which is how the callback recovers the
            // type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
        } else {
            // Maps each code to its RingtoneManager type; any other code applies nothing but still
            // clears the pending request.
            switch (soundType) {
                case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_EDIT_AUDIO) {
            // The permission is checked again rather than trusting resultCode, because the result
            // code alone does not say whether the permission was granted. A pending request
            // continues only if both fields are set.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array, which means the request was interrupted, applies nothing. The
     * pending state is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Puts the current playlist into the manager's static holder and asks the manager to write it
     * to PLAYLIST_FILENAME; the reply is PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {

        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122541.PlaylistManager.action.SAVE", null, this, Radio122541_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio122541_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The item id carries the row position and the group id carries the action, as
     * onCreateItemContextMenu adds them. An id of -1 and unknown groups go to the superclass, and
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set a sound through the permission chain, 4 shares, 6 shows track info, 11
        // to 13 download or cancel, 14 and 15 play, 16 to 18 pause, stop or rewind the current
        // track, and 19 deletes the cached file.
        switch (item.getGroupId()) {
            case 1:
                // A ringtone needs the write-settings permission first and then storage; without
                // write settings the settings screen is offered before anything else.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenApply(WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenApply(WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsThenApply(WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    }
                }
                break;
            // Shares the text for the selected row. A missing playlist or item shows the matching
            // error toast instead of a chooser.
            case 4:
                if (shareEnabled) {
                    AudioItem audioItem;
                    int resid = 0;

                    Intent intent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            // Falls back to the app name when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, this.appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            resid = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        resid = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The item must be stored before showDialog, because onPrepareDialog reads it to start
            // the fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Only downloadable, non-live items qualify; for anything else the selection
                    // does nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download the track, then play it when finished.
                        int requestCode = RequestCodes.next();

                        Playlist queue = this.playlist;
                        String title = audioItem.title;

                        // Builds the PLAY intent that is to run once the download finishes. It
                        // carries the index, the playlist id, the manager's action prefix, an
                        // optional title and a PendingIntent that reloads the saved playlist.
                        Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);

                        if (queue != null) {
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", queue.id);
                        }

                        intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio122541_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio122541_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets a fresh request code. PendingIntents whose
                        // intents differ only in extras would otherwise match an existing one, and
                        // flag 0 would reuse its old extras.
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service, the same download and autoplay
                            // request is sent as a started-service intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the item for download without autoplay, through the bound service when there
            // is one and otherwise through a started-service intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:

                playTrackAt(position);

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            // Pause, stop and rewind act only when the row is the current track of the playlist
            // the service holds, so they never touch a different track.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                Radio122541.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(this.audioService.getStopAction(), null,
                                Radio122541.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind clears the saved progress for the item. For the service's current track, the
            // player position is reset too; for other rows, only the cache progress changes, and
            // only while the cache service is bound. The list is redrawn whenever something
            // changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean refreshList = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        refreshList = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter base = recyclerView.getAdapter();
                        if (base != null) {
                            base.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the item, through the bound service or a started-service
            // intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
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
     * Refuses with a toast when external storage is not mounted, there is no playlist, the
     * position is invalid, or the item is a live stream. Ringtones are also refused on devices
     * without telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type, and its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageReady()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Only ringtones depend on telephony; notification and alarm sounds are
                        // allowed on any device.
                        if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants, which are the only
     * values setAsSound is called with.
     */
    private String getSoundTypeName(int soundType) {
        int type;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(type);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only media such as MEDIA_MOUNTED_READ_ONLY gives false.
     */
    private static boolean isExternalStorageReady() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }

    /**
     * A null TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE counts as not a
     * phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, which may be the same
     * object, and stores it under PLAYLIST_MODE for getPlaylistOrder. commit writes synchronously.
     * A toast appears only for a non-empty message.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service, the local playlist and the stored REPEAT_MODE value. A toast appears
     * only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Name of the shared-preferences file that holds the shuffle and repeat choices; MODE_PRIVATE
     * keeps it to this app.
     */
    private static final String AUDIO_PREFS_ICS = "com.mivorio.dev531981.app502656.AudioActivity";

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFS_ICS, Context.MODE_PRIVATE);
    }

    /**
     * A stored preference wins. Without one, the order falls back to the local playlist's mode,
     * then the service's, then SEQUENTIAL. In onCreate both playlist and service are still null,
     * so a first run gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getAudioPreferences();
        // valueOf throws if the stored string is not a ShuffleMode name, so only setPlaylistOrder
        // should write this key.
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) {
            order = Playlist.ShuffleMode.valueOf(stored);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Every playlist built or loaded here starts with repeat OFF, and the repeat button starts its
     * cycle from this value when there is no playlist.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners; later
     * calls hand the current playlist to the existing adapter. It then scrolls to the saved row
     * and runs the auto-play check.
     */
    private void refreshTrackList() {

        RecyclerView recyclerView = this.recyclerView;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio122541));

        } else {

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row that saveListPosition stored, which is the top when nothing was stored.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play here covers playlists that arrive after the service has connected. It
            // starts only when the service is stopped, or paused on another playlist. The requested
            // index is cleared either way.
            if (autoPlayTrackIndex >= 0) {

                boolean usePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !usePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {

                boolean usePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !usePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * getPreferences uses a file private to this activity. The stored index defaults to 0, the
     * first row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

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

    /**
     * True when the service holds this activity's playlist, whether or not it is actually playing.
     * The service-driven UI updates check it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Saves the scroll position on every pause, so both returning to the screen and a refresh
     * start from the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch with interruption and drops the pending item and the service
     * reference before the superclass tears down. The blinker is stopped so it does not keep
     * running for a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * When the user returns to an expandable playlist, checks the status the manager recorded:
     * EXPANDED starts a new expansion from resources, SAVED reloads the file with a one-day max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio122541_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that the activity is being recreated with a retained instance; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise the key is left out and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist on exit, keeping changes such as the download state.

        if (playlistExpandable && !Radio122541_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancels any cache sync so it does not keep reading this activity's fields after the
        // screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the bind is only requested, because bindService has already registered
        // the connection. Both flags are reset so the next onStart binds again.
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

        // Drops the cached title label and seek bar, so that the next sync looks them up again and
        // refreshes the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Overridden with an empty body, so the superclass version does not run when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks the index as current in the local playlist. Then, only if the adapter has an item at
     * that index and the service is known, it hands the playlist to the service and sends a play
     * intent with the index. If the service connection has dropped, the same intent is also used
     * to bind again, and onServiceConnected does the UI sync.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio122541.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title label lets the next sync take the new track's title from
            // the service.
            trackTitleView = null;

            if (!serviceBound) {

                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlaybackUi();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "title (album, artist, year)" from whichever of those parts are present and appends
     * the URI for remote items. An item without a title falls back to its URI, and a null item
     * gives an empty message. The result is always wrapped in R.string.listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String recordedAt = item.year;

                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasTrackNum = recordedAt != null && recordedAt.length() > 0;

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with only an album "LP" it gives "Song (LP)".
                if (hasAlbum || hasArtist || hasTrackNum) {
                    message = title + " (";
                    if (hasAlbum) {
                        message += albumName;
                        if (hasArtist) {
                            message += ", " + artistName;
                        }
                        if (hasTrackNum) {
                            message += ", " + recordedAt;
                        }
                    } else if (hasArtist) {
                        message += artistName;
                        if (hasTrackNum) {
                            message += ", " + recordedAt;
                        }
                    } else if (hasTrackNum) {
                        message += recordedAt;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // An item with neither title nor URI leaves the message empty.
                message = item.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Adds entries whose group id names the action and whose item id is the row position, which
     * onContextItemSelected decodes. An invalid position adds nothing, not even a header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (this.playlist == null || !playlist.isValidIndex(position)) {
            return; // invalid
        }

        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {

            menu.setHeaderTitle(audioItem.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The sound and share entries depend on their enabled flags; the ringtone entry also needs
        // a device with telephony.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the local playlist to the service and plays its current index, or index 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio122541.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio122541.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio122541.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {

                // Previous and next go through the service only when it holds this playlist.
                // Otherwise they just move the local playlist's index and redraw the rows, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Radio122541.this, audioService.getClass());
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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Radio122541.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // playlist's mode or, without a playlist, from getPlaylistRepeatMode.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getPlaylistRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The background loop reads the activity's fields through this reference, so it must be
         * set before execute. The task returns whether any cache entry changed, and onPostExecute
         * redraws the list only in that case.
         */
        Radio122541 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // A cached entry whose file is gone, or any cached entry while storageAvailable is
                // false, is marked uncached. An entry that is DOWNLOADED but not cached becomes
                // cached when its file exists and storage is available, and is reset to NONE
                // otherwise.
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, playing is false, so the
                    // current-track step below never runs and every PLAYING or STREAMING entry is
                    // set to STOPPED.
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Checks isCancelled on every iteration, so onStop's cancel ends the loop at
                    // the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are handed to the download queue again while
                                // downloads are allowed. PLAYING or STREAMING entries that are no
                                // longer the service's current track become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, PAUSED while paused, and
                            // left unchanged in any other state.
                            if (playing && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached-file checks run and no
                    // playback state is touched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns the boxed boolean changed, so this cast and the
            // unboxing below cannot fail.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
