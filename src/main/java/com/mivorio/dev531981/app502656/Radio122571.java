/*
 * Shows a radio station list in a RecyclerView and drives a bound AudioService to play it, with
 * play, pause and stop buttons, a seek bar, an elapsed-time label and a now-playing title. The
 * playlist is either built at once from resource arrays or obtained through the
 * Radio122571_PlaylistManager service, which loads or expands it and answers with local
 * broadcasts. onCreate starts that work, onStart binds the audio service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. The playlist,
 * audioService and the autoPlayPending and pendingTrackIndex flags are shared state; whichever of
 * the service connection or refreshList first sees both a playlist and a service consumes the
 * pending play request. Row context-menu actions cover track info, sharing, downloads and setting
 * a row as a ringtone, notification or alarm sound, which goes through a chain of permission
 * prompts.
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

import com.mivorio.dev531981.app502656.AudioService.PlaybackState;
import com.mivorio.dev531981.app502656.Playlist.AdvanceReason;
import com.mivorio.dev531981.app502656.Playlist.ExpandMode;
import com.mivorio.dev531981.app502656.Playlist.PlaylistBuilder;
import com.mivorio.dev531981.app502656.Playlist.RepeatMode;
import com.mivorio.dev531981.app502656.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons, the item-click listener for list rows
 * and the builder of row context menus. All three routes end in playTrack, service intents or the
 * sound and share helpers below.
 */
public class Radio122571 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable queries it with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int swatchColor) {
        // A title color of -1 means no color was supplied, so the controls keep their current
        // background. swatchColor is passed on unchanged, and applyToolbarColors also treats -1 as
        // "derive the color from the theme".
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    /**
     * The one file name that loadPlaylist, savePlaylist, expandPlaylist and the download-then-play
     * intent all pass to the playlist manager, so every request refers to the same stored
     * playlist.
     */
    protected static final String INTERNAL_PLAYLIST_FILENAME = "Radio122571_playlist.json";

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio122571_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * -1 means not yet set. onCreate fills it from AppUtils.getStationId, and the share paths pass
     * it to AppUtils.getAppName when there is no track text to share.
     */
    int colorScheme = -1;
    /**
     * Mirrors the text last passed to setTrackTitle. It is saved in the bundle under StatusText,
     * and the stop paths compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText; 

    private int toolbarColor;
 
    /**
     * Together with pendingSoundType, this carries a sound request across the write-settings
     * screen and the storage permission prompt. -1 in either field means nothing is pending.
     * pendingSoundType actually holds the row index passed to requestWriteSettings and
     * requestSetSound.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound is set by the connection callback. bindPending is set before bindService
     * returns, so a second onStart, or playTrack, does not bind again while the first bind is
     * still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheServiceBound;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. It
     * decides whether onStop saves the playlist and whether onRestart re-syncs with the manager.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is open. It is cleared by the dialog's OK and cancel
     * handlers and saved in the bundle, so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    @SuppressWarnings("CanBeFinal")
    private Playlist playlist;
    /**
     * Set only on a fresh launch that did not come from a notification. It is cleared once a
     * service and a playlist are both available, whether or not track 0 was actually started.
     */
    private boolean autoPlayPending;
    /**
     * Records that the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu starts the animation when it sees this flag.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu item. It is true only for expandable playlists and survives
     * recreation through the bundle.
     */
    private boolean needRefreshAction;
    private Toast toast = null;

    /**
     * Both colors hold a fixed starting value until applyToolbarColors replaces them.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * These flags gate both the context menu entries added in onCreateItemContextMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsActionEnabled = false;

    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item. While it is null,
     * startRefreshAnimation falls back to setting progressWhenReady.
     */
    private MenuItem refreshItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Flips on every BlinkTimer tick, so the time label alternates between visible and invisible
     * while playback is paused. Each caller that stops the timer also forces the label back to
     * VISIBLE, because the last tick may have left it hidden.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set only by cacheConnection. When it is null, the download actions start AudioCacheService
     * with explicit intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Bound to the thread that constructs the activity. Dialog removal and the track-info display
     * are posted through it so they run on that thread, after the current callback returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AdLoader pendingCallback;

    /**
     * Returns true only for MEDIA_MOUNTED. Read-only, shared, removed or absent storage all count
     * as not mounted, and setRingtone then refuses with a toast.
     */
    private static boolean externalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the three RingtoneManager type constants to their localized labels for error toasts.
     * Any other value throws IllegalArgumentException. setRingtone is reached only through
     * requestSetSound and onRequestPermissionsResult, which pass exactly TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }
     
 
    /**
     * Display rotation captured at the end of onCreate; -1 until then or when there is no default
     * display.
     */
    private int lastRotation = -1;

    /**
     * Called when the activity is first created. This is where you should do all
     * of your normal static set up: create views, bind data to lists, and so
     * on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured. Always followed by onStart().
     */
    @SuppressWarnings("SameParameterValue")
    @Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);

        // Cached because onStart registers the three receivers on this manager and onStop must
        // unregister them from the same one.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Radio122571_activity_title);

        // Set up controls
        //

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        
        // Runs only while the stub is still in the hierarchy. With NO_ID, the inflated
        // radio_controls root keeps whatever id its own layout gives it instead of taking the
        // stub's id.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }
        
        // Each button is looked up only if not already held, and wired only if the layout has it.
        // Their clicks all come back to onClick, which tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up RecyclerView
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, which lets RecyclerView skip a full relayout when
        // the adapter is notified.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Assigned only once, so a value already present is kept.
        if (colorScheme == -1)
            colorScheme = AppUtils.getStationId(this);

        boolean notifyGettingTrackInfo = false;
        // These keys mirror onSaveInstanceState one for one, and the strings must stay identical
        // on both sides. notifyGettingTrackInfo becomes true when a track-info lookup was in
        // flight at save time, which later forces the playlist load age to 0.
        if (savedInstanceState != null) {
            // Restore activity state
            //
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            notifyGettingTrackInfo = pendingInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores both the saved field and the visible title. setTrackTitle finds the title
            // view itself.
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags are restored here because the menu and the manager branch below
            // read them before any new value is computed.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlayDisabled = false;
        // AutoPlayTrack names a row to start once the service and the playlist are both ready.
        // fromNotification suppresses the automatic start of track 0 but not an explicit
        // AutoPlayTrack.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            pendingTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayDisabled = launchIntent.getBooleanExtra("fromNotification",false);
        }
        // Start playlist
        //
        autoPlayPending = savedInstanceState == null && !autoPlayDisabled;

        // When the manager is idle, this activity decides how to get a playlist now. When the
        // manager is busy, a broadcast from it will deliver the playlist later.
        if (!Radio122571_PlaylistManager.isLoading(this)) {
            // Playlist manager is idle.
            playlistExpandable = Playlist.isExpandable
                    (this, R.array.Radio122571_track_types, R.array.Radio122571_track_files);
            // For expandable lists, loadPlaylist asks the manager for the saved file with an age
            // limit. The limit is 0 while track info is shown or pending, otherwise MILLIS_PER_DAY
            // (24 × 60 × 60 × 1000 = 86400000 ms). A PLAYLIST_NOT_LOADED reply makes
            // PlaylistManagerReceiver call expandPlaylist.
            if (playlistExpandable) {
                // Playlist will be created or loaded later by our handler

                needRefreshAction = true;

                // Try to load the playlist. If it cannot be loaded, it is expanded when the manager reports that.
                loadPlaylist
                        (notifyGettingTrackInfo || showingTrackInfo ? 0 : MILLIS_PER_DAY);
            } else {
                // Playlist is not expandable.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.folder = "Radio122571/radio_playlist_27";
                PlaylistBuilder resourceBuilder = builder.fromResources
                        (this, R.array.Radio122571_track_files,
                                R.array.Radio122571_track_titles, R.array.Radio122571_track_descriptions, R.array.Radio122571_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start, expandability and the refresh action are recomputed here. After a
            // recreation, the bundle has already supplied both values.
            if (savedInstanceState == null) {
                // Restore the playlists expandability status
                playlistExpandable = needRefreshAction = Playlist.isExpandable
                        (this, R.array.Radio122571_track_types, R.array.Radio122571_track_files);
            }
            // Playlist manager is either loading or expanding a playlist.
            if (Radio122571_PlaylistManager.isExpanding(this)) {
                // The playlist manager is expanding.
                startRefreshAnimation();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads into the content ad layout
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the color from the toolbar theme before any palette
        // swatch arrives.
        applyToolbarColors(-1);
    }

     
    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared ParentChecker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Called by Android before the activity is shown to the user. The current
     * state of the activity is restored before this method is called. Always
     * followed by onResume(), if it succeeds.
     */
     
    @Override
    public void onStart() {

        super.onStart();
        
        // Restore playback state
        //

        streamMode = PodcastPreferences.getPlayerType(this);
        
        // Bind to audio service
        //
        if (!serviceBound && !bindPending) {
            // The flag is set before bindService because the connection callback arrives later.
            // Without it, a repeated onStart before that callback would bind twice. The START
            // intent carries player type 3, the same value set on the service at every playlist
            // handoff.
            bindPending = true;

            Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for changes to service state
        //
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }

        // Register for ringtone creation messages
        //
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        // Register for playlist messages
        //
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Does nothing visible until the service is bound and holds this activity's playlist.
        // onServiceConnected calls it again once binding completes.
        updateNowPlaying();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceRef, and the result can be
            // null. The checks below therefore test audioService before using it.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            
            serviceBound = true;
            updateNowPlaying();

            // If the service is paused on this playlist, the time label starts blinking straight
            // away, just as a Paused broadcast would do.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }

            // Handoff rules: an empty service receives this playlist. A service holding the same
            // playlist lends its instance, so both sides share one cursor and the adapter is
            // rebound. A service holding a different playlist keeps it untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist. Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // setAutoPlay(false) is applied on every handoff in this class.
                    audioService.setAutoPlay(false);
                } else {
                    // Service has a playlist. If ours is the same, ours is now a copy of the service's
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Switch service to our player type
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Notify adapter that the playlist has changed
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay is allowed when the service is stopped, or paused on some other
                // playlist. Paused on this playlist means the user paused it, so nothing restarts.
                // An explicit pendingTrackIndex wins over autoplay of row 0, and both are cleared
                // even when playback was not allowed, so they never fire later.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying());
                if (pendingTrackIndex >= 0) {
                    if (canAutoPlay)
                        playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes. onStop reads it, together with bindPending, to decide whether
            // to unbind.
            serviceBound = false;
        }
    };

    /**
     * Row index requested by the launch intent; -1 means none. It is consumed by whichever of
     * onServiceConnected or refreshList first has both a service and a playlist.
     */
    private int pendingTrackIndex = -1;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // On connection, the service is pointed at the shared cache file name and this
            // activity's own cache data is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio122571_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Cleared together with the bound flag when the cache service goes away.
            pendingCallback = null;
        }
    };

    /**
     * A swatchColor of -1 means "take the primary color from the toolbar theme". If the theme
     * attribute resolves to 0, primaryColor keeps its previous value. The accent color starts as
     * the primary color and is replaced by the theme's secondary color when a toolbar theme
     * exists. Play, pause and stop are then tinted with SRC_IN, and both labels get the primary
     * color.
     */
    private void applyToolbarColors(int swatchColor) {
        // Apply the toolbar colors to the controls
        //
        if (swatchColor == -1) {
            int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarId));
                primaryColor = swatchColor;
            }
        } else
            primaryColor = swatchColor;
        
        accentColor = primaryColor;
        int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarId != 0)
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarId), primaryColor);
        
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);

        v = (ImageView) findViewById(R.id.stop);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Every action is ignored unless the service holds this activity's playlist. This keeps
     * playback driven by another screen from rewriting this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;
            
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // accepts nothing else.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {
                    default:
                        break;
                    // A stop resets the seek bar and the time to 0:00, shows the play button and
                    // ends blinking. The title is blanked unless it already shows the no_track
                    // text, which is left in place.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Shows the play button and blinks the elapsed time until the next state
                    // change stops the timer.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null)
                            blinkHelper.start();

                        break;
                    // updateNowPlaying also restarts the one-second progress loop, because it
                    // posts progressUpdater whenever the service reports that it is playing.
                    case Playing:
                        // Get artist and song
                        //
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // During preparation, the pause button is already shown and the position is
                    // reset. The seek bar is cleared only if an earlier lookup found it; unlike
                    // the Stopped case, this one does not look it up.
                    case Preparing:
                        // Get artist and song
                        //
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset seek bar
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }

                // Update adapter so that it may show the playback state of the track(s)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                
            } // State changed

            else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for this action
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // Errors go to the title line, not a toast, and stay there until the next title
                // update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Builds "title (year, album, artist)", listing only the non-empty parts. The year is read
     * into the variable named about. Example: title "Morning Show", empty year, album "Live",
     * artist "Host" gives "Morning Show (Live, Host)". A remote item gets " " plus its uri
     * appended. With no title, the uri alone is used, and a null item gives "". The result is
     * always wrapped in the listening_to format string.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String headline = item.title;

            if (headline != null && headline.length() > 0) {
                listeningText = headline;

                String about = item.year;
                String album = item.album;
                String artist = item.artist;
                
                boolean hasAbout = about != null && about.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;

                if (hasAbout || hasAlbum || hasArtist) {
                    listeningText += " (";
                    if (hasAbout) {
                        listeningText += about;
                        if (hasAlbum)
                            listeningText += ", " + album;
                        if (hasArtist)
                            listeningText += ", " + artist;
                    } else {
                        if (hasAlbum) {
                            listeningText += album;
                            if (hasArtist)
                                listeningText += ", " + artist;
                        } else {
                            if (hasArtist)
                                listeningText += artist;
                        }
                    }
                    listeningText += ")";
                }

                // Append the item's URI for web links
                boolean isWebLink = item.isRemote();
                if (isWebLink) {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += item.uri;
                }

            } else {
                // Show file name for tracks with no taggable info

                String name = item.uri;
                if (name != null && name.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when the caller says playback is on and the service holds
        // this playlist. Exactly one of the two buttons is visible afterwards.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily because the view is not cached in onCreate; a layout without the label
        // just skips the update.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it survives in the bundle even when no
        // title view exists.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Reposts itself every 1000 ms only while the service reports that it is playing, so the loop
     * ends on the first tick after playback stops. A position of -1 shows "0:00". It posts on the
     * seek bar when one is held, otherwise on the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                // Set seekbar position
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Dropped in onStop and playTrack. updateNowPlaying writes the service's title only while this
     * field is null, so nulling it forces the next update to refresh the title.
     */
    private TextView trackTitleView;

    /**
     * The manager answers load, save and expand requests here. The playlist arrives through the
     * manager's static current playlist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so the service's playlist is
                // compared with this activity's old one. It is also true when the service has no
                // playlist at all.
                boolean ourPlaylistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded playlist gets repeat OFF and the preferred shuffle mode. It is synced
                // with the service's cursor by applyPlaylist, shown, and then saved again through
                // savePlaylist.
                Playlist existingPlaylist = Radio122571_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null) {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    
                    // The service receives the new instance only when the old playlist was the one
                    // it held, so another screen's playback is not replaced.
                    if (ourPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // Restarts the blinking time label if the handoff left the service paused on
                    // this playlist.
                    if (audioService != null && (isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
                
            } else if ("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so a fresh expansion is started; its result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as the loaded case, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean ourPlaylistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist existingPlaylist = Radio122571_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null) {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    refreshList();

                    if (ourPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do for this action
            } else if ("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText is unrelated to the field of the same name. It must name a
                // PlaylistStatus constant, and only ERROR_EXPANDING has an effect: it stops the
                // refresh spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both ringtone outcomes are received but need no UI change here.
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do for this action
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do for this action
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id. Play, pause and stop act only when the service is bound.
        if (view == null)
            return;

        int viewId = view.getId();
        
        // Play always hands this playlist to the service first, even if another playlist was
        // loaded. The start intent carries the playlist's current index, or 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Give the service our playlist before playing
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
    
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getEventName();

                getActivityTitleForAnalytics();
            }
        }

        else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go through startService intents with the service's own action
                // strings, not through direct method calls.
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        }

        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        }

        else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the rows redraw so the highlighted row
            // follows it.
            if (isPlaylistPlaying()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        
        else if (viewId == R.id.next) {
            // Mirrors the previous-track branch, advancing with AdvanceReason.MANUAL.
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        
        else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else { // ShuffleMode.SHUFFLE
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        
        else if (viewId == R.id.indicator_repeat) {
            // Progress repeat mode
            RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null
            // mode counts as OFF, so the first tap always selects ONE_TRACK.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    } // onClick

    private SharedPreferences getPrefs() {
        // A named preference file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
        // the getPreferences(MODE_PRIVATE) file used for the scroll position.
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE); // $NON-NLS-1$
    }

    /**
     * Resolution order: the stored preference, then the playlist's own mode, then the service's
     * mode, then SEQUENTIAL. The stored string is written by setShuffleMode with name(), so
     * valueOf always receives a constant name it knows.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
            mode = ShuffleMode.valueOf(storedMode);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Restores a list position from preferences and moves it to the top of the list.
    private void restoreScrollPosition() {

        // Scroll the list so that the last viewed track appears at the top
        SharedPreferences saved = getPreferences(MODE_PRIVATE);
        if (saved != null) {
            // The default of 0 scrolls to the top when nothing was saved. getPreferences(MODE_PRIVATE) is the
            // private preferences file for this activity class.
            int listIndex = saved.getInt("listIndex", 0); // $NON-NLS-1$

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, as in an empty list or when no row is fully
     * visible, becomes 0. commit writes synchronously, so the values are stored before onPause
     * returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Save current first view position and state
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs != null ? prefs.edit() : null;

            if (edit != null) {
                edit.putInt("listIndex", firstVisible);
                // The player state and the current index are saved only when a playlist exists.
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Called when the activity loses focus. This does not imply that your
     * activity is being destroyed.
     */
    @Override
    public void onPause() {
        
        super.onPause();

        // Saving here rather than in onStop means a partial cover of the screen also records the
        // list position.
        saveScrollPosition();
        
        retainingInstance = false;
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. It is used as the age limit for
     * playlist loads.
     */
    public static final int MILLIS_PER_DAY = 86400000;

    /**
     * Ids for managed dialogs. onCreateDialog builds each one once, onPrepareDialog refreshes it
     * on every showDialog, and removeDialog discards it so the next show builds it again.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
     
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        
        super.onPrepareDialog(id, dialog);
        
        // Runs on every showing. The title always shows, falling back to track_has_no_title.
        // Artist, album, year, shoutcast and description each show their heading, divider and text
        // only when non-empty; otherwise all three views are GONE.
        if (id == TRACK_INFO_DIALOG) {
            // Host has shown this dialog
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the pending layout pass, when
                            // the description has a height to scroll within. trackInfoScrollY
                            // comes from the bundle, or 0 after showTrackInfo.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Getting the tag from an asset, stream or remote asset

            final AudioItem infoItem = pendingInfoItem;

            if (infoItem != null) {

                // For live streams, a lookup is made only when the uri differs from lastBadHtml. A
                // repeat of that uri, or a null uri, skips the network and shows the title with
                // empty stream info.
                if (infoItem.type.isLiveStream()) {
                    // Stream

                    if (isDifferentFromLast(infoItem.uri)) {

                        pendingInfoItem = infoItem;
                        Radio122571TrackResolveListener callback = new Radio122571TrackResolveListener(this, infoItem);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { infoItem.uri });
                    } else {
                        // Same stream as the last failed lookup. Show the basic info.
                        showTrackInfo(infoItem, StreamInfo.empty());
                    }
                } else {

                    // Asset or File
                    //

                    pendingInfoItem = infoItem;
                    // Files and assets share one callback type. Only the task that reads the
                    // metadata differs.
                    Radio122571TrackInfoLoadedCallback callback = new Radio122571TrackInfoLoadedCallback(this, infoItem);

                    if (infoItem.isAsset()) {
                        // Asset

                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        // Open the asset from the assets folder
                        try {
                            // The asset path is the playlist folder joined to the item uri. For
                            // example, folder "Radio122571/radio_playlist_27" and uri "a.mp3" open
                            // "Radio122571/radio_playlist_27/a.mp3". An empty or null folder uses
                            // the uri alone.
                            String assetFilename = infoItem.uri;
                            // Include subdir in asset URI
                            String subdir = playlist != null ? playlist.folder : "Radio122571/radio_playlist_27";
                            if (subdir != null && !"".equals(subdir))
                                assetFilename = subdir + "/" + assetFilename;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFilename);
                            assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // progress dialog is removed. The removal is posted so it runs after
                            // showDialog has finished with the dialog.
                            e.printStackTrace();
                            infoTask = null;

                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask fileTask = new StreamInfoTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[] { infoItem.uri });
                    }
                }
            } else {
                // No item to get info for
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    } // onPrepareDialog

    /**
     * The item whose info is being fetched, or null. It is saved in the bundle as
     * GettingTrackInfo, and onCreate uses its presence to force an age limit of 0 on the playlist
     * load.
     */
    AudioItem pendingInfoItem;

    /**
     * Used by the track-info helper classes: ends a lookup, so no task is left to cancel and no
     * item waits for its info.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Used by the track-info helper classes. Nothing to do ahead of showDialog: onPrepareDialog
     * fills dialog 2's views from the trackInfo fields each time it is shown.
     */
    void applyTrackInfoViews() {
    }

    /**
     * Used by the track-info helper classes: a new track's info is shown from the top.
     */
    void updateTrackInfoState() {
        trackInfoScrollY = 0;
    }

    // Updates the UI and opens the "Track Info" dialog
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    if (info == null || info == StreamInfo.empty()) {
                        // No info from the stream. Show the title only.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title+lineBreak+lineBreak+info.getSongTitle() : item.title;
                        // Status
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status+=lineBreak;
                        status+=getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status+=lineBreak;
                        status+=getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status+=lineBreak;
                        status+=getString(R.string.metadata_max_listeners, info.maxListeners);
                        status+=lineBreak;
                        status+=getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for every result shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * The stream uri of the last failed lookup; volatile so that a write from another thread
     * becomes visible to the main thread. Besides bundle restore, nothing in this class assigns
     * it. isDifferentFromLast compares stream uris against it.
     */
    volatile String lastBadHtml;
    TrackInfoTask infoTask;

    /**
     * Returns false for a null uri, and for a uri equal to lastBadHtml.
     */
    private boolean isDifferentFromLast(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // OK and cancel both clear showingTrackInfo, so saved state no longer records the dialog
        // as open once the user dismisses it.
        if (id == TRACK_INFO_DIALOG) {
            // Inflate the dialog layout
            LayoutInflater trackInfoInflater = LayoutInflater.from(this);
            trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
            // Set up the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, @SuppressWarnings("unused") int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(@SuppressWarnings("unused") DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
            // Return the new dialog

            dialog = builder.create();
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Show a "this might take a while" dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancel any pending task
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Initialize the contents of the Activity's standard options menu. You
     * should place your menu items in to <var>menu</var>.
     */
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an always-visible action only when shareAsActionEnabled is
        // true; otherwise it is removed.
        if (shareAsActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                //noinspection all
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
         } else
            menu.removeItem(R.id.share);
        
        // The refresh item exists only for expandable playlists. Keeping the reference here lets a
        // spinner requested earlier, through progressWhenReady, start as soon as the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The parameter shadows the field, and both callers pass the field, so this.playlist and
     * playlist are the same object there. If the service holds a playlist that does not match and
     * is not the same playlist, the method returns and the service keeps it. If the service's
     * playlist matches, or if the service has none, this one is handed over directly.
     */
    private void applyPlaylist(Playlist playlist) {

        if (audioService != null && playlist != null) {
            // Change to the current playlist
            //
            Playlist existingPlaylist = audioService.getPlaylist();

            if (existingPlaylist != null) {
                // Static preparation that runs before the matches and isSamePlaylist comparisons
                // below.
                Playlist.prepare();
                if (!existingPlaylist.matches(this.playlist)) {
                    if (!existingPlaylist.isSamePlaylist(playlist))
                        return;

                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise that item is searched for in this playlist,
                    // first by equality and then by uri. For example, if service index 4 no longer
                    // holds the current item but the item is found at 2, this playlist's cursor
                    // becomes 2. An index of -1 leaves the cursor as it was.
                    int playIndex = existingPlaylist.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            int i = playlist.indexOf(currentItem);
                            if (i == -1) {
                                // Try again by comparing URI
                                i = playlist.indexOfUri(currentItem.uri);
                            }
                            playIndex = i;
                        } else
                            playIndex = -1;
                    }

                    // specify OUR current index
                    if (playlist.isValidIndex(playIndex)) {
                        // Set current index to the audio item's new index
                        playlist.setCurrentIndex(playIndex);
                    }
                }

                // The local copy takes the service's playback state so the rows draw the right
                // mark after the swap.
                playlist.playerState = audioService.getState();
            }

            // Give the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the service, to the local playlist and to the REPEAT_MODE preference. A
     * null or empty toast text, as the menu paths pass, shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String delayedToast) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (delayedToast != null && delayedToast.length() > 0)
            showToast(delayedToast);
    }

    /**
     * Sets both the local and the service's playlist, which may be the same object, then stores
     * PLAYLIST_MODE so getPlaylistMode returns this mode on the next start.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String delayedToast) {
        
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        
        // Store the mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        
        if (delayedToast != null && delayedToast.length() > 0)
            showToast(delayedToast);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate). You can use this method for any items for
     * which you would like to do processing without those other facilities.
     * 
     */
     
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = false;
        
        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;

            // The share text comes from the service's now-playing text unless it equals no_track,
            // with the uri added for remote items. Without a service track, the current playlist
            // row is used. If both are empty, the app name is used, for example the listening_to
            // text wrapped around the name from AppUtils.getAppName.
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        boolean isWebLink = item1.isRemote();
                        if (isWebLink) {
                            if (shareMessage.length() > 0)
                                shareMessage += " ";
                            shareMessage += item1.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the playlist's current item
                    shareMessage = getListeningText(playlist.getCurrentItem());
                }
                    
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, colorScheme));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);

                startActivity(shareIntent);
                
                handled = true;
                break;
            }

            // The list position is saved first so refreshList can return to it once the expanded
            // playlist arrives.
            case R.id.refresh:
                saveScrollPosition();

                // Kick off the playlist manager to expand our playlist
                expandPlaylist();
                
                getEventName();

                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Prepare the Screen's standard options menu to be displayed. This is
     * called right before the menu is shown, every time it is shown. You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        boolean result = false;
        result = super.onPrepareOptionsMenu(menu);
        
        return result;
    }

    /**
     * Publishes a seed playlist with the folder, modes and id, built without fromResources, as the
     * manager's static current playlist. It then sends the four resource array ids, the file name
     * and a save-after-expanding flag. The manager reports back through PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122571_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = "Radio122571/radio_playlist_27";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        // Set before startService so the manager sees this seed when it handles EXPAND.
        Radio122571_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122571_track_files);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122571_track_titles);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122571_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122571_track_types);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", INTERNAL_PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();

    }

    /**
     * The value is sent under MAX_AGE_MILLISECS. onCreate passes 0 or MILLIS_PER_DAY, and
     * onRestart passes MILLIS_PER_DAY.
     */
    private void loadPlaylist(long minimumAgeToLoad) {
        Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.action.LOAD", null, this, Radio122571_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", INTERNAL_PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAgeToLoad);
        startService(serviceIntent);
    }

    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.Radio122571.PlaylistManager.action.SAVE", null, this, Radio122571_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", INTERNAL_PLAYLIST_FILENAME);
        // The playlist is published before the SAVE intent goes out, so the service saves this
        // activity's instance when it handles the request.
        Radio122571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is parked
     * in progressWhenReady; for example, onCreate runs before the menu is built, so refreshItem is
     * null and the flag becomes true.
     */
    private void startRefreshAnimation() {

        boolean needsStarted = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needsStarted = false;
        }

        // Start it once the refresh action exists
        progressWhenReady = needsStarted;
    }

     
    /**
     * The parked request is cleared too, so a menu built later does not start a stale spinner.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }

    @Override
    public void onStop() {

        super.onStop();
        
        // Save playlist
        //
        if (playlistExpandable && !Radio122571_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling makes the task's loops stop at the next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind audio service and unregister from its messages
        //
        if (serviceBound || bindPending) {
            // Unbinds when bound or binding. bindPending is reset with it, so the next onStart binds
            // again.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // Each receiver is unregistered and nulled, so the next onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister from SetRingtoneService's messages
        //
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        // Unregister from Radio122571_PlaylistManager's messages
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop view references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The info task is interrupted and the pending item dropped so no callback can touch the
        // dialogs after destruction. Blinking stops so the timer's runnable no longer changes the
        // time label.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * "Playing" here means the service holds this playlist, not that audio is sounding. It is also
     * true while paused or stopped on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called when the activity receives focus. This is a good place to start
     * animations and allocate exclusive resources.
     */
     
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The user has now left your application.
     *
     * @see #onPause
     */
     
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists re-sync with the manager on return. The EXPANDED status triggers a
     * new expansion, SAVED triggers a load limited to one day, and any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio122571_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(MILLIS_PER_DAY);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Non-recreation items
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        
        outState.putString("LastBad7Html", lastBadHtml);

        // Preserve displayed track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the dialog only while it is showing. Otherwise the key is
        // omitted and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set true here and reset to false on every onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * One Toast instance is reused, so rapid taps on shuffle or repeat replace its text instead of
     * stacking several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Radio122571.CacheSyncTask cacheTask;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Menu item ids carry the row index and group ids carry the action, as set in
        // onCreateItemContextMenu. An id of -1 or an unknown group goes to super. Every known group
        // returns true, even when its feature flag is off.
        int i = menuItem.getItemId();
        if (i != -1) {
            boolean logEvent = false;

            switch (menuItem.getGroupId()) {
                default:
                    return super.onContextItemSelected(menuItem);

                case 1:
                    // Groups 1 to 3 set a sound for row i. With write-settings access,
                    // requestSetSound runs at once. Without it, the user is first sent to grant
                    // it, and onActivityResult resumes with the stored code and row.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_CODE_RINGTONE, i);
                        } else {
                            requestWriteSettings(REQUEST_CODE_RINGTONE, i);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_CODE_NOTIFICATION, i);
                        } else {
                            requestWriteSettings(REQUEST_CODE_NOTIFICATION, i);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_CODE_ALARM_SOUND, i);
                        } else {
                            requestWriteSettings(REQUEST_CODE_ALARM_SOUND, i);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's listening text as plain text. A missing row or playlist
                    // gives an error toast instead.
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(i);
                            if (item != null) {
                                String shareMessage = getListeningText(item);
                                if (shareMessage.length() == 0) //noinspection all
                                    // Show app name
                                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, colorScheme));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Showing the progress dialog is what starts the lookup, through onPrepareDialog
                // with pendingInfoItem.
                case 6: // Show track info dialog
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        // Open the track info dialog
                        //
                        if (item != null) {
                            pendingInfoItem = item;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Only downloadable, non-live rows qualify. The PLAY intent carries the row,
                // player type 3, the playlist id, the manager's action prefix, the title and a
                // PendingIntent that reloads the saved playlist. The whole intent is then wrapped
                // as the download's completion action.
                case 11: {
                    // Download a single track, and start playing when done.
                    Intent cacheService;

                    AudioItem item = playlist != null ? playlist.getItem(i) : null;
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Set up continuation intent to play the item
                        PendingIntent intent = null;

                        // A fresh request code comes from RequestCodes.next(), so each download
                        // gets its own PendingIntent. PendingIntents that differ only in extras
                        // would otherwise be treated as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist thePlaylist = playlist;
                        String title = item.title;

                        // Start the audio service with the new track selected
                        Intent play = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", i);
                        play.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);

                        if (thePlaylist != null) {
                            play.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", thePlaylist.id);
                        }

                        // Pass the playlist manager prefix
                        play.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio122571_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        }

                        // Pass a pending intent that loads the playlist
                        Intent nextIntent = Radio122571_PlaylistManager.createLoadIntent(this, INTERNAL_PLAYLIST_FILENAME);
                        PendingIntent returnIntent = PendingIntent.getService(this, RequestCodes.next(), nextIntent, 0);
                        play.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", returnIntent);

                        intent = PendingIntent.getService(this, requestCode, play, 0);
                        if (intent != null) {
                            // A bound cache service takes the request directly. Otherwise the
                            // service is started with a DOWNLOAD intent carrying the uri, the
                            // autoplay flag and the PendingIntent.
                            if (audioCacheService != null)
                                // Cache service is active. Forward the download request to it.
                                audioCacheService.startDownload(item.uri, false, true, intent);
                            else {
                                // Cache service is not running. Start it and tell it to download
                                cacheService = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
                                cacheService.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                cacheService.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheService);
                            }
                            logEvent = true;
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Caches without playing afterwards. The request is queued through the bound
                // service, or the service is started with AUTOPLAY set to false.
                case 12: // Cache a remote track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent cacheService;

                            if (audioCacheService == null) {
                                cacheService = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
                                cacheService.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                startService(cacheService);
                            } else {
                                // Download the audio item
                                audioCacheService.enqueueDownload(item.uri);
                            }
                        }
                    }
                    break;
                
                // Cancelling needs a bound cache service; otherwise the action does nothing.
                case 13: // Stop download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                
                // Both groups play the row, through the same path as a list tap.
                case 14: // Play track
                case 15:
                    playTrack(i);
                    logEvent = true;
                    break;
                
                // Pause and stop act only when row i is the current track of this playlist inside
                // the service. Other rows are ignored.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                
                // Resets progress to 0. For the current track of this playlist in the service, the
                // service position is reset too. Either reset triggers a redraw of the rows.
                case 18: // Quit
                    if (audioService != null && playlist != null) {

                        boolean updated = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(i), 0);
                            }
                            
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(i), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletion goes through the bound cache service, or through a DELETE intent when
                // the service is not bound.
                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent cacheService = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
                                startService(cacheService);
                            } else {
                                // Delete the audio item
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
            }

            // Only the download-and-play and play groups set this flag.
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is decided by canWriteSettings, not by resultCode. If access is now granted,
        // the stored code and row resume through requestSetSound; otherwise both are cleared.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    requestSetSound(pendingRequestCode, pendingSoundType);
                }
            } else {
                // User did not grant permission.
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Kept apart from request codes 1 to 3, so the settings-screen result cannot be mistaken for a
     * storage permission result.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The ContextMenu is about to be created.
     * Add menu items to the context menu.
     *
     */

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
        // Add menu for playlist items

        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem item = playlist.getItem(rowIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, row valid, not a live stream, and
     * telephony for ringtones only. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the folder and the RingtoneManager type, and reports
     * through SetRingtoneReceiver.
     */
    private void setRingtone(int rowIndex, int soundType) {

        if (externalStorageMounted()) {
            // Start the command service
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(rowIndex) ? playlist.getItem(rowIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // User must have *some* kind of telephone activity in order to set ringtones
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts as telephony when the phone type is anything but NONE. A missing telephony service is
     * treated as present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony;
        if (telephonyService != null)
            hasTelephony = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            hasTelephony = true; // Assume OK to play ringtones
        return hasTelephony;
    }

    /**
     * Before API 23 (M), this access is granted at install, so only newer releases ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else
            granted = true;
        return granted;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Asks the user to allow this app to modify system settings
    private void requestWriteSettings(int requestCode, final int rowIndex) {
        // The code and row are stored before the dialog opens. Decline, any other button and
        // cancel all clear them. OK opens the system write-settings screen for this package, and
        // its result returns to onActivityResult.
        pendingRequestCode = requestCode;
        pendingSoundType = rowIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * These values also serve as the permission request codes, so onRequestPermissionsResult can
     * tell which sound was being set.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * Without storage permission, the request goes out using requestCode as the permission code,
     * preceded by a rationale dialog when Android advises one. The stored row is then used in
     * onRequestPermissionsResult. With permission, the code maps to its RingtoneManager type and
     * the pending values are cleared.
     */
    private void requestSetSound(int requestCode, final int rowIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = rowIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // We have no permission to set the ringtone

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio122571.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Write permission granted. Set the ringtone.
        switch (requestCode) {
        default:
            break;
        case REQUEST_CODE_RINGTONE:
            setRingtone(rowIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_CODE_NOTIFICATION:
            setRingtone(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_CODE_ALARM_SOUND:
            setRingtone(rowIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty grantResults, as from an interrupted request, counts as a denial. The stored row,
        // not an argument, selects the item, and the pending values are cleared in every case,
        // including codes passed on to super.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_CODE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * The adapter is created once and later only receives the new playlist. After the scroll
     * position is restored, any pending play request is consumed under the same
     * stopped-or-paused-elsewhere rule as onServiceConnected. Without a bound service nothing is
     * consumed, and the connection callback handles it instead.
     */
    private void refreshList() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {

            int rowId = R.layout.audio_list_row_radio122571;

            // Create a list adapter to show the audio list
            AudioListAdapter mAdapter = new AudioListAdapter(this, this, this, playlist, rowId);
            recyclerView.setAdapter(mAdapter);

        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();
        
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean ourPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylistIsPlaying)) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean ourPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylistIsPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the method returns here.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The cursor moves first, even if nothing then plays. The item is fetched through the adapter,
     * so without an adapter or with an out-of-range index the method returns without contacting
     * the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Find track by index
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) return;

        if (audioService != null) {
            // Tell the service to play the selected track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);

            startService(serviceIntent);
            // Nulling the view makes the next updateNowPlaying rewrite the title with the new
            // track's text.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind. The connection
            // callback then updates the controls, so this path returns before updateNowPlaying.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // "Radio" lower-cased gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event"; //$NON-NLS-1$
    }

    /**
     * Returns true only when the cache service is bound, the path is non-empty and the file at
     * getCachePath(path) exists.
     */
    private static boolean isCached(Radio122571 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Reconciles every playlist row's cache record with the files on disk and with current
     * playback, off the main thread. A cached flag survives only on Wi-Fi with the file present. A
     * DOWNLOADED record becomes cached under the same test, or falls back to NONE. The method
     * returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio122571 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioItem item;
                CacheItem.CacheState cacheState;

                boolean onWifi = NetworkState.isWifi();
                boolean autoCache = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean ourPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = ourPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int index = 0;
                    int count = activity.playlist.size();

                    // isCancelled is checked on every row, so a cancel from onStop ends the walk
                    // early.
                    for (; index < count && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String fileName = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                            if (cacheItem.cached) {
                                boolean canKeep = onWifi && isCached(activity, cacheItem.fileName);
                                if (!canKeep) {
                                    activity.audioCacheService.setItemCached(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean expandedSuccessfully = onWifi && isCached(activity, cacheItem.fileName);
                                if (expandedSuccessfully)
                                    activity.audioCacheService.setItemCached(fileName, true);
                                else
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            cacheState = cacheItem.state;
                            // Queued rows are re-enqueued only while NetworkState allows
                            // downloads. A PLAYING or STREAMING mark on any row other than this
                            // playlist's current track becomes STOPPED.
                            if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                // Request download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!ourPlaylistIsPlaying || !isCurrentTrack) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track of this playlist is marked STREAMING or PLAYING while
                        // audio runs, or PAUSED while paused.
                        if (ourPlaylistIsPlaying && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService
                                        .setItemState(fileName, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService
                                        .setItemState(fileName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    } // for each track in the audio Activity's playlist
                } else {
                    // Without an audio service, only the cached and DOWNLOADED checks run, and no
                    // playback marks change.
                    int index = 0;
                    int count = activity.playlist.size();

                    for (; index < count && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String fileName = item.uri;
                        if (activity.audioCacheService.isDownloaded(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                            if (cacheItem.cached) {
                                boolean canKeep = onWifi && isCached(activity, cacheItem.fileName);
                                if (!canKeep) {
                                    activity.audioCacheService.setItemCached(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean expandedSuccessfully = onWifi && isCached(activity, cacheItem.fileName);
                                if (expandedSuccessfully)
                                    activity.audioCacheService.setItemCached(fileName, true);
                                else
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    } // for each track in the audio Activity's playlist
                } // audio service is not connected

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
            // The Boolean returned by doInBackground; the rows redraw only when something changed
            // and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is written only when the title
     * view is not held, so ordinary title updates come through NOW_PLAYING_TEXT broadcasts. A
     * position of -1, or no track, shows "0:00", and playing restarts the one-second progress
     * loop.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same content ad layout that onCreate used.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this activity's content layout.
        setContentView(R.layout.audio_main);
    }
}
