/*
 * Shows a fixed list of radio tracks in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService instead of playing audio itself. The playlist is
 * built straight from string-array resources, or, when it is expandable, by
 * Radio192408_PlaylistManager through start-service intents whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the service and registers the receivers,
 * and onStop saves, cancels the cache sync task, unbinds and unregisters, so service broadcasts
 * reach the screen only between those two calls. AudioServiceReceiver turns playback broadcasts
 * into title, elapsed-time, seek-bar and play/pause updates, and blinks the time while paused.
 * Context-menu actions send ringtone saving through write-settings and storage permission steps,
 * and send track-info lookups through managed dialogs 3 (progress) and 2 (result).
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev531981.app502656.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

public class Radio192408 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean ready = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether a
     * parent reachable under the "material" key exists.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    // Service interface fields.
    private AudioService audioService;
    /**
     * serviceBound is set only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not issue a second bind while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    /**
     * onStop unbinds when either flag is set, which covers a bind that was requested but has not
     * yet connected, and then clears both.
     */
    private boolean bindRequested = false;

    /**
     * Every receiver in this class is registered with this local manager, so only broadcasts sent
     * through LocalBroadcastManager inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share actions use it to
     * name the app when no track description is available.
     */
    int stationId = -1;

    // Pending permission request data.
    private int pendingPermissionType = -1;
    /**
     * Together with the type field above, remembers a ringtone request across a permission prompt:
     * the type is 1 (ringtone), 2 (notification) or 3 (alarm) and is also the permission request
     * code, and the track is the playlist index; -1 in either means nothing is pending.
     */
    private int pendingTrack = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType   playerMode = PlayerType.STREAM;

    // Toast notification.
    private Toast toast = null;

    // Theme colors
    private int themeColor = -536870913;
    /**
     * Derived in applyThemeColor from the toolbar theme's secondary color; it starts equal to
     * themeColor and stays so when no toolbar theme is found.
     */
    private int accentColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady gets a color other than -1, and then used as the
     * background of the music controls.
     */
    private int toolbarSwatchColor;

    // Context menu features.
    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates one context-menu entry: while it is false onCreateItemContextMenu does not
     * add the entry and onContextItemSelected ignores that group, so the action cannot run.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes the item from the menu.
     */
    private boolean showShareAction = false;

    // Handle flashing "time elapsed" label.
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; lookup code uses it to
     * remove dialog 3 and show dialog 2 from callbacks that may arrive mid-dialog-preparation.
     */
    private final Handler handler = new Handler();

    // Rotation of the display at creation.
    private int displayRotation = -1;

    /**
     * Mirrors the last text passed to setTrackTitle, even when no view was found, so it can be
     * saved in instance state and compared with the no_track placeholder when playback stops.
     */
    private String statusText;

    // Save explicitly requested track for auto-play.
    private int autoPlayTrackIndex = -1;
    /**
     * True only for a fresh launch that did not come from the notification; whichever of
     * onServiceConnected or updateAdapter first has both a playlist and a service consumes it and
     * clears it.
     */
    private boolean autoPlayPending;

    // Track whether activity is being recreated.
    private boolean retainingInstance;

    // Content and display options.
    private boolean playlistExpandable;
    /**
     * Saved and restored with the instance state; when false, onCreateOptionsMenu removes the
     * Refresh item and clears refreshMenuItem.
     */
    private boolean refreshNeeded;

    // Manage Refresh option animation.
    private boolean progressStartPending;
    /**
     * Null until the options menu is created; startRefreshAnimation sets progressStartPending
     * instead when the item is missing, and onCreateOptionsMenu starts the animation once the item
     * exists.
     */
    private MenuItem refreshMenuItem;

    private AudioCacheService audioCacheService;
    /**
     * Set from cacheConnection; while the service reference is null, the cache actions fall back
     * to sending start-service intents to AudioCacheService.
     */
    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    // Only one of the "play" and "pause" button
    // is displayed at any time.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The activity's copy of the list; onServiceConnected may replace it with the service's own
     * instance so both sides share one current index and player state.
     */
    private Playlist playlist;

    // Provides Track Info dialog for current track.
    int trackInfoScrollY;
    /**
     * These fields hold the text shown in track-info dialog 2: showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll view to keep the reading position.
     */
    private View trackInfoView;

    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; null when no lookup runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being looked up; it is parcelled into the saved state so a lookup in
     * flight is restarted after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True from showTrackInfo until dialog 2's OK button or cancel clears it; onCreate uses it to
     * load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * Volatile because it may be read from a lookup thread; isNewBadHtml compares a stream uri
     * with it to decide whether to fetch remote status again.
     */
    volatile  String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader serviceTask;

    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick shows or hides the elapsed-time label and then flips timeVisible, so a paused
     * position flashes; the Paused state starts it, while Preparing, Playing and Stopped stop it
     * and force the label visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet; ticks do nothing until it has.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Monitor service connections.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Remember service reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Refreshes time, title and buttons now that the service is known, since state
            // broadcasts sent while unbound were missed.
            updatePlaybackUi();

            // A pause that happened while unbound produced no Paused broadcast here, so the
            // blinking is resumed from the service's current state.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Make sure the audioService has my playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this list but with auto-play off, so binding alone does
                // not start audio; the auto-play checks below decide that.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // AudioService is not playing anything. Send it my playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent list, its instance is adopted
                    // and the adapter repointed, so the rows show the service's current index and
                    // state; a different list in the service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // AudioService is playing this playlist. Use its copy.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit index from the launching intent wins over the plain auto-play flag.
                // Both are cleared after use, so a later rebind after onStop/onStart does not
                // restart playback.
                // Auto-play never interrupts something already playing. It starts only when the
                // service is stopped, or is paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !isPlaylistActive();
                // Example: launched with AutoPlayTrack 4 while the service is stopped, canAutoPlay
                // is true, playTrackAt(4) starts that track, and the index drops back to -1; if
                // the service were playing, the request is dropped without playing.
                if (autoPlayTrackIndex >= 0) {
                    // User explicitly requested this track.
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // User did not explicitly request an item to be played.
                    // Play from beginning.
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assigned before the calls below, which run only when this connection is established.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the cache files used by this activity.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            // Makes the shared cache file current and merges this activity's own cache file into
            // it.
            audioCacheService.loadAndMerge("Radio192408_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The disconnect also drops the pending ad task.
            serviceTask = null;
        }
    };

    /**
     * Reposts itself once a second while the service reports playing and stops rescheduling on the
     * first tick after playback ends; a position of -1 means none is known and is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        // With a position of -1, the progress bar clamps the value to its minimum,
                        // so the bar reads empty.
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update again in 1.0 second.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the label is updated, and the repost goes through
                    // the label's own queue.
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update again in 1.0 second.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets a space and its uri appended. An item
     * without a title falls back to its uri, and a null item or empty uri passes an empty string
     * to the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, and the parts present are joined with commas in that order.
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
                // The title is non-empty in this branch, so remote items always get a separating
                // space before the uri.
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String audioFile = item.uri;
                if (audioFile != null && audioFile.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    //========================================================================

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; it
         * takes no action on them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces the activity's
     * copy, is passed to the service and the adapter, and the refresh animation stops on an
     * expanded or failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tests whether the service holds no
                // list or the list being replaced.
                boolean shouldUpdateAudioService =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded lists start with repeat off and the shuffle mode taken from preferences,
                // overriding whatever was stored with the list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist outPlaylist = Radio192408_PlaylistManager.getCurrentPlaylist();
                if (outPlaylist != null) {
                    playlist = outPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track over into the new
                    // list before the service receives it.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // Writes the loaded list back to Radio192408_playlist.json through the
                    // manager.
                    savePlaylist();
                    if (shouldUpdateAudioService) {
                        // Ensure service will display up-to-date as well.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update seek position, elapsed time, and blinking.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
                // Returns so a loaded broadcast is not also tested against the other actions.
                return;
            }
            if ("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays by
                // expanding it.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldUpdateAudioService =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist outPlaylist = Radio192408_PlaylistManager.getCurrentPlaylist();
                if (outPlaylist != null) {
                    playlist = outPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (shouldUpdateAudioService) {
                        // Ensure service will display up-to-date as well.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the animation even when the manager returned no list, so the spinner never
                // hangs on an empty result.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // Enum.valueOf throws for a name that is not a PlaylistStatus, so the extra
                    // must carry one of its names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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
     * Takes no action on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Define a Service receiver class and create an instance of it.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so playback started elsewhere does
            // not change this screen.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                // The player type is read but not used.
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for a null
                // or unknown one.
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch(state) {
                    // Preparing resets the display to zero and shows the pause button, since a new
                    // track is starting.
                    case Preparing:
                        // Starting new track. Clear display.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // onStop clears seekBar, so it is looked up again here before being
                            // reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stop blinking time.
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears a stale track title, but leaves the no_track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progress updates for the
                        // now-playing track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused is the only state that starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are refreshed after every state change so per-item play indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION",
                            0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        // Suppress radio track info when stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            track = "";
                        }
                    }
                }
                setTrackTitle(track);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback state on a
     * background thread, returning true when any record changed; the radio field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio192408 radio;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean itemChanged = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // Cached files count as ready only on Wi-Fi, so off Wi-Fi every cached item is
                // marked uncached or reset.
                boolean cacheAvailable = NetworkState.isWifi();
                boolean downloadOk = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean playlistActive = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When this list is not the service's, a placeholder item is used for the
                    // current-track comparison.
                    AudioItem currentItem = playlistActive  ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String audioFile = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            // Only items the cache service reports as downloaded have their
                            // records checked and corrected.
                            if (radio.audioCacheService.isDownloaded(audioFile)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(audioFile);
                                // A record marked cached whose file is gone or unusable is marked
                                // uncached.
                                if (cacheItem.cached) {
                                    boolean cacheIsReady = cacheAvailable && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheIsReady) {
                                        radio.audioCacheService.setItemCached(audioFile, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheIsReady = cacheAvailable && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cacheIsReady) {
                                        radio.audioCacheService.setItemCached(audioFile, true);
                                    } else {
                                        radio.audioCacheService.setItemState(audioFile, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed back to the download queue only when
                                // downloads are allowed and the item is downloadable and not a
                                // live stream.
                                if (downloadOk && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Cached item was download-queued.
                                    // Enqueue it for downloading.
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            radio.audioCacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on an item that is no
                                    // longer current is set to STOPPED.
                                    if (!playlistActive || !itemIsCurrent) {
                                        // Item is no longer the active one. Stop it.
                                        radio.audioCacheService.setItemState(audioFile, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (playlistActive && itemIsCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemState(audioFile, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(audioFile, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    // Track is paused.
                                    radio.audioCacheService.setItemState(audioFile, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service yet.
                    // Check that all currently cached items are still available.
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String audioFile = item.uri;
                            if (radio.audioCacheService.isDownloaded(audioFile)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(audioFile);
                                if (cacheItem.cached) {
                                    boolean cacheIsReady = cacheAvailable && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheIsReady) {
                                        radio.audioCacheService.setItemCached(audioFile, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheIsReady = cacheAvailable && radio.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cacheIsReady) {
                                        radio.audioCacheService.setItemCached(audioFile, true);
                                    } else {
                                        radio.audioCacheService.setItemState(audioFile, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }

            // The primitive is autoboxed to a Boolean, which onPostExecute unboxes.
            return itemChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean) result;
            // A cancelled task leaves the list as is; otherwise rows are redrawn only when a
            // record changed.
            if (!isCancelled()) {
                if (itemChanged) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The view is looked up lazily because onStop and playTrackAt clear the reference so it is
     * found again.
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

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Checks external storage, the playlist, the index and the item type in turn, toasting the
     * first failure; a ringtone also needs telephony. On success it hands the item, folder and
     * ringtone type to SetRingtoneService.
     */
    private void setTrackAs(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Unable to set a live stream as a ringtone.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE says
        // there is none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value, so
     * callers must pass only those.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Hand the loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.prepare() runs before the service's list is compared with the new one.
                Playlist.prepare();
                // Callers pass the playlist field itself, so this compares the service's list with
                // the newly loaded one; when they match, only the player state is copied over.
                if (!current.matches((Object) playlist)) {
                    // A list unrelated to the service's is not handed over, so the service keeps
                    // what it is playing.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list is at index 3, but its item there is not the
                    // service's current track; the track is then found at index 5 of the new list
                    // by item, or failing that by uri, and 5 becomes the new current index.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(current.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Fall back to matching by uri.
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 (track not found or none playing) leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so rows in the new list show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list or an equivalent one, and hands the new list
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, with the activity as click and context-menu listener,
     * otherwise repoints it; then restores the scroll position and consumes any pending auto-play
     * the same way onServiceConnected does.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_radio192408));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter has data, so the saved row index can be scrolled to.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !servicePlaylistActive) {
                    // Service is stopped, or paused with a different playlist.
                    // Activate service with this playlist.
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !servicePlaylistActive) {
                    // Service is stopped, or paused with a different playlist.
                    // Activate service with this playlist.
                    playTrackAt(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise onServiceConnected
            // still gets the chance to auto-play.
            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.action.SAVE", null,
                this, Radio192408_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio192408_playlist.json");
        // The intent carries only the file name, so the list to save is published through the
        // manager's static slot before the service starts.
        Radio192408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.action.LOAD", null,
                this, Radio192408_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio192408_playlist.json");
        // Callers pass 24 hours (86,400,000 ms), or 0 in onCreate when track info is being
        // restored.
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio192408_PlaylistManager.class);

        // Seeds the manager with an empty list carrying the folder, modes and id; the manager
        // fills in tracks from the four resource arrays named in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192408/radio_playlist_50";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the resource-built list in onCreate.
        builder.id = getClass().getName();
        Radio192408_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192408_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192408_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192408_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192408_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio192408_playlist.json");
        // The manager saves the list after expanding; its answer arrives as PLAYLIST_EXPANDED or
        // ERROR, both of which stop the animation.
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Starts the spinner, or defers it until the options menu exists.
        startRefreshAnimation();
    }

    /**
     * Acts only when the service holds this playlist; the title is pulled from the service only
     * when the view reference was cleared, which signals a stale title.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int ms = audioService.getPosition();
                setCurrentTimeText(ms != -1 ? TimeFormatter.format(ms) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // The first progress tick is scheduled a second out; progressRunnable
                        // keeps rescheduling itself while playing.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service on another playlist still shows the play button here.
        boolean wantPlaying = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (wantPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (wantPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queuing; null or empty
     * messages are ignored.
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
     * Updates both the activity's and the service's list and stores the mode under PLAYLIST_MODE,
     * which getPlaybackMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist =
                (audioService != null)
                        ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any later read.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first, then the local list, then the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Prefers the stored PLAYLIST_MODE, then the local list, then the service, then SEQUENTIAL; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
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
     * -1 asks for the toolbar theme's primary color; when no toolbar theme is found themeColor
     * keeps its previous value. The accent is the theme's secondary color, and the controls and
     * labels are tinted with themeColor.
     */
    private void applyThemeColor(int toolbarColor) {
        // Main content items have matching text colors.
        if (toolbarColor == -1 ) {
            int toolbarThemeId = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
                themeColor = toolbarColor;
            }
        } else {
            themeColor = toolbarColor;
        }
        accentColor = themeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle =
                (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is, together with the list's
            // player state and current track.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == ListView.INVALID_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named file shared under the AudioActivity key, unlike getPreferences, which is private
        // to this activity.
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when both exist and the service holds an equivalent list; most playback UI checks
     * go through this test.
     */
    private boolean isPlaylistActive() {
        return  audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
            // Write-settings permission exists only from Marshmallow on, so earlier versions count
            // as allowed.
            if (isMarshmallow()) {
                canWrite = Settings.System.canWrite(this);
            }
            return canWrite;
    }

    /**
     * The same click listener serves both buttons and tells them apart by button id.
     */
    private void showConfirmDialog(String description, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Records the request first so the permission result or dialog can refer to it; when the
     * permission is already granted the ringtone is set at once and the request cleared, otherwise
     * a rationale dialog or a direct request follows, with perm as the request code.
     */
    private void saveWithStoragePermission(int perm, int position) {
        pendingPermissionType = perm;
        pendingTrack = position;
        // Any value other than PackageManager.PERMISSION_GRANTED means the permission
        // must still be requested.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=  PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The OK button asks for the permission with the stored type as request code;
                // Cancel, an unknown button or a tap outside clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User clicked CANCEL button.
                                // Cancel the requested operation.
                                pendingPermissionType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // User can grant/deny permission.
                                ActivityCompat.requestPermissions(Radio192408.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                // Cancel the requested operation.
                                pendingPermissionType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // User clicked outside the dialog.
                        // Cancel the requested operation.
                        pendingPermissionType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // User can grant/deny permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        perm); // callback defined by input value.
            }
        } else {
            switch (perm) {
                case 1:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Opens the system write-settings page with request code 50; onActivityResult checks the
     * permission again and continues to the storage step.
     */
    private void requestWriteSettingsPermission(int perm, int position) {
        pendingPermissionType = perm;
        pendingTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User clicked CANCEL button.
                                // Cancel the requested operation.
                                pendingPermissionType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Display the settings page.
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings page is opened for this app's package.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                // Cancel the requested operation.
                                pendingPermissionType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // User clicked outside the dialog.
                        // Cancel the requested operation.
                        pendingPermissionType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192408_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // Inflates the controls into the stub; NO_ID keeps the id the inflated layout already
            // has, and a failed inflate hides the stub.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        if (stationId == -1) {
            // Resolved once; a recreated activity looks it up again.
            stationId = AppUtils.getStationId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Track info counts as being restored if the dialog was showing or a lookup was in
            // flight.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch from the launcher gives true; a launch from the notification or
        // any recreation gives false, so playback is not restarted.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built from the resources now; when it is busy, its broadcast will deliver the
        // list, and only the spinner is restored.
        if (!Radio192408_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192408_track_types,
                    R.array.Radio192408_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Restoring track info loads with an age of 0; otherwise a saved list up to 24
                // hours old is accepted.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192408/radio_playlist_50";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Radio192408_track_files,
                        R.array.Radio192408_track_titles,
                        R.array.Radio192408_track_descriptions,
                        R.array.Radio192408_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh creation recomputes these; a recreation already read them from the
                // bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192408_track_types, R.array.Radio192408_track_files);
            }
            if (Radio192408_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override public void onPause() {
        super.onPause();
        // The scroll position is saved here so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // On returning, an expanded list is expanded again, and a saved one is reloaded if it is
        // no more than 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192408_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // Bind to AudioService.
    // Register to receive state changed broadcasts.
    // Set button states from the service.
    @Override public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Bound with the START action and player type 3; BIND_AUTO_CREATE creates the service if
        // needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive state changed broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from an already connected service.
        updatePlaybackUi();
    }

    // Unregister the broadcast receivers.
    // Unbind from service.
    @Override public void onStop() {
        super.onStop();

        // Saves unless the manager is already saving or expanding, which would write the file
        // anyway.
        if (playlistExpandable && !Radio192408_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens after a completed or pending bind.
        if (serviceBound || bindRequested) {
            // Unbinds after a completed or pending bind alike.
            unbindService(serviceConnection);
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
        // Make sure nothing updates the views
        trackTitleView = null;
        seekBar = null;
        // The refresh item animation is collapsed when the screen stops.
        stopRefreshAnimation();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The lookup item is stored only when a lookup is in flight, so onCreate can tell if one
        // was running.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The reading position is taken from the live dialog view so onPrepareDialog
                    // can scroll back to it.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * With the item available the animation starts and the pending flag clears; otherwise the flag
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so its result is not shown on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        // The blinker is stopped here rather than in onStop.
        timeBlinker.stop();
        super.onDestroy();
    }

    // Disable call that has no effect on us.
    @Override protected void onUserLeaveHint() { }

    @Override public void onActivityResult(int requestCode,
                                           int resultCode, Intent resultData) {
        // 50 is the request code used by requestWriteSettingsPermission; if permission is now
        // granted, the pending ringtone request continues to the storage step, otherwise it is
        // dropped.
        if (requestCode == 50) {
            // Check whether user granted permission.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrack != -1) {
                    saveWithStoragePermission(pendingPermissionType, pendingTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    // Handle user's granting/denying storage permission to the app.
    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from saveWithStoragePermission and map to ringtone, notification and
        // alarm; any result, granted or not, clears the pending request afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show: each section's heading, line and text are shown when
        // the field has text and hidden when it is null or empty, and an empty title shows the
        // track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out its content;
                            // scrolling earlier would have no height to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        // Start async task to retrieve the stream's status info.
                        pendingTrackInfoItem = item;

                        RemoteInfoTask.DownloadListener2 radioCallback = new Radio192408TrackResolveListener(this, item);
                        RemoteInfoTask statusTask = new RemoteInfoTask(radioCallback);
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                    } else {
                        // A stream whose uri equals lastBadHtml is not fetched again and is shown
                        // with empty info right away.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Not a streaming URL. Assume it is a static audio file.
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Radio192408TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String audioFile = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : "Radio192408/radio_playlist_50";
                            // Example: folder "Radio192408/radio_playlist_50" and uri "a.mp3" give
                            // asset "Radio192408/radio_playlist_50/a.mp3"; an empty folder leaves
                            // the uri as is.
                            String asset = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + audioFile : audioFile;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Removing the dialog is posted because this runs while the dialog
                                // is being prepared.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask urlTask = new StreamInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to look up; close the progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Finishes a lookup on the main thread: clears the task, removes the progress dialog, fills
     * the info fields and shows dialog 2 from the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The comparison is by identity with the empty StreamInfo, so only that exact
                    // instance counts as no info.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune"; an empty song title leaves the item title
                        // alone.
                        trackInfoTitle
                                = info.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                                : item.title;
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcast = getString(
                                (info.status != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners) + lineSeparator
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners) + lineSeparator
                                + getString(
                                R.string.metadata_bitrate,
                                info.bitrate)
                        ;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The return value is discarded.
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is the track-info alert, dialog 3 the indeterminate progress shown during a lookup;
     * any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder
                    = new android.support.v7.app.AlertDialog.Builder(this);
            android.support.v7.app.AlertDialog c = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Dismissing by OK or by cancel both mark the dialog as no longer
                            // showing, so onCreate stops treating track info as restored.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            dialog = c;
        } else if (id == 3){
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and removes the dialog; with no
            // task running, the cancel only closes it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancel the info task and close the dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private boolean isNewBadHtml(String url) {
        // A null url gives false; any other url differing from lastBadHtml gives true.
        boolean isNewUri = url != null && !url.equals(lastBadHtml);
        return isNewUri;
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is
     * left to cancel and no item waits for its info.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    void updateTrackInfoViews() {
    }

    /**
     * A new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is wanted, and a deferred animation request
        // is honoured now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                consumed = true;
            }
            break;
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt.
                saveListPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                consumed = true;
            }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            // With a loaded track, shares the now-playing text plus the uri of a remote item;
            // without one, shares the playlist's current item via describeTrack; an empty result
            // falls back to the app name.
            case R.id.share: {
                String trackDescription = "";
                if (audioService != null) {
                    if (! audioService.hasTrack()) {
                        // Use description for the playlist's current track.
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                trackDescription = describeTrack(playlist.getCurrentItem());
                            }
                        }
                    } else {
                        // Use current track and Url.
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            trackDescription = getString(R.string.listening_to, trackName);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isRemote()) {
                                String url = currentItem.uri;
                                if (trackDescription.length() > 0) {
                                    trackDescription += " ";
                                }
                                trackDescription += url;
                            }
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            trackDescription = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);

                consumed = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle items leave consumed false, so the superclass also handles them.
                consumed = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consumed = false;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            default:
                break;
        }
        // Unconsumed items go to the superclass.
        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the context menu for the list item at the given index.
     * @param menu the context menu to fill
     * @param index the playlist index of the item
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id names the action and the item id carries the playlist index;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track Info goes at the top of the menu.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                // Share menu item shares the selected track, not the current track.
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no playlist index, so the superclass handles it.
        if (itemId == -1) {
            handled = super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                // Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog
                // starts the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 1: {
                    if (ringtoneAllowed) {
                        // The write-settings step comes first; once granted, the storage
                        // permission step follows and then sets the sound.
                        if (canWriteSettings()) {
                            saveWithStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                }
                break;
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String trackDescription = describeTrack(item);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                // Group 11 downloads a non-live downloadable item and then plays it: a PLAY intent
                // with the index is wrapped in a PendingIntent, together with one that reloads the
                // saved playlist, and the cache service fires it after the download.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code so it does not match,
                            // and overwrite, an earlier one.
                            int requestCode = RequestCodes.next();
                            Playlist servicePlaylist = playlist;
                            String pendingTitle = item.title;
                            final Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (servicePlaylist != null) {
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", servicePlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio192408_PlaylistManager.getActionPrefix());
                            if (pendingTitle != null && !pendingTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", pendingTitle);
                            }

                            Intent loadPlaylistIntent
                                    = Radio192408_PlaylistManager.createLoadIntent(this, "Radio192408_playlist.json");
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadPlaylistIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    // Download, then autoplay with the pending intent.
                                    audioCacheService.startDownload(item.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
                break;
                case 12: {
                    // Enqueue caching of item.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Cancel caching of item.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
                case 14:
                case 15: {
                    // Groups 14 and 15 both play the chosen track.
                    playTrackAt(itemId);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: {
                    // Pause playback.
                    if (audioService != null && playlist != null) {
                        // Group 16 pauses only when the chosen row is the current track of the
                        // playlist the service is playing.
                        boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (servicePlaylistActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 17: {
                    // Stop playback.
                    if (audioService != null && playlist != null) {
                        // Group 17 stops under the same rule as pause.
                        boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (servicePlaylistActive) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Group 18 resets progress to 0: the current track also resets the service
                        // position, any other track only its cache record, and rows are redrawn
                        // when either changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // Current track: reset the service as well.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: {
                    // Delete the cached copy of the item.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default: handled = super.onContextItemSelected(menuItem);
            }
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the list to the service and plays its current index, or index 0 when
            // there is no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                            (playlist != null)
                                    ? playlist.getCurrentIndex()
                                    : 0
                    );
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go through the service when it plays this list; otherwise only the
                // local current index moves and the rows are redrawn, without starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the stored mode, with a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Enable shuffle mode.
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    // Disable shuffle mode.
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode
                // counts as OFF.
                Playlist.RepeatMode currentRepeatMode =
                        (playlist != null && playlist.repeatMode != null)
                                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode repeatMode;
                switch (currentRepeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String repeatOneTrackMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatOneTrackMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String repeatAllTracksMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatAllTracksMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String repeatOffMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatOffMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventPrefix() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio192408_activity_title);
        return title;
    }

    // Handle clicks on recycler-view list items.
    // Changes the current item.
    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's current index, then, if the adapter has an item there and the service
     * exists, hands the list to the service and sends PLAY with the index; the title reference is
     * cleared so the next update reads the new title.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((AudioListAdapter) adapter).getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
            startService(intent);
            // Title will be refreshed from the service.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected
            // refreshes the UI; when bound, it refreshes now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity classes come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false;}

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onToolbarSwatchReady(int sidebarColor, int appThemeColor) {
        // -1 means no swatch, so the controls keep their background; the theme color is applied in
        // every case.
        if (sidebarColor != -1) {
            toolbarSwatchColor = sidebarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(appThemeColor);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
}
