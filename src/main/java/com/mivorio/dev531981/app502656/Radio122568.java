/*
 * Runs a radio station list screen that builds its playlist from resource arrays or gets it from
 * Radio122568_PlaylistManager, plays it through a bound AudioService, and handles downloads
 * through AudioCacheService. onCreate either builds the list at once or asks the manager to load
 * or expand it. PlaylistManagerReceiver then installs the result, syncs it with the service and
 * redraws the RecyclerView. onStart binds the audio service and registers three local receivers,
 * and onStop undoes both and saves an expandable list. Context menu groups select the per-track
 * action; set-as-sound requests pass through the WRITE_SETTINGS and storage permission steps while
 * holding the pending request pair. Track info uses managed dialogs 3 (lookup progress) and 2
 * (results).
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
 * The activity acts as the click listener for the control buttons, and as the item-click and
 * context-menu listener that refreshAdapter passes to AudioListAdapter, all at once.
 */
public class Radio122568 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Static variables
    private static final String PLAYLIST_FILENAME = "Radio122568_playlist.json";
    /**
     * Both names are passed to the cache service when its connection is made: AUDIO_CACHE_FILENAME
     * becomes the current file, then CACHE_NAME is loaded and merged into it.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_NAME = "Radio122568_cache.dat";
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a set-as-sound request.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them. Dialog 3 is the lookup progress dialog and dialog 2 shows the results.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent is reachable for the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    // Instance variables
    // Request code of the pending set-as-sound request.
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the track to set, because
     * requestSetAsSound stores its index argument here. Both pending fields are -1 when no request
     * is pending and are reset to -1 on every outcome of a request.
     */
    private int pendingRingtoneType = -1;
    /**
     * Last controls colour received in onToolbarSwatchReady; the constant -1 from that callback
     * leaves it unchanged.
     */
    private int controlsBackgroundColor;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast changes the text of that toast instead
     * of making a new one for each message.
     */
    private Toast toast = null;
    /**
     * Mirrors the text last set on the track title. It is saved and restored across recreation,
     * and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
     */
    private String statusText;
    // Theme-dependent colors
    private int accentColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. bindRequested is set
     * when bindService is called, so onStart and playTrack do not bind twice while a connection is
     * pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Which set-as and share options are offered
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both sides of the per-track context menu: onCreateItemContextMenu adds an
     * entry only when its flag is set, and onContextItemSelected checks the same flag again before
     * acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean shareMenuAllowed = false;
    /**
     * Local (in-process) broadcast manager obtained in onCreate. Each receiver below is registered
     * with it in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while it is registered. onStart creates and registers a
     * receiver only when its field is null, and onStop clears it after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Visibility flag for the time view, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Set when the cache connection is made. While it is null, download, delete and
     * download-and-play requests are sent to AudioCacheService as intents instead of method calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The list this screen shows. It can be replaced by the service's own copy in
     * onServiceConnected, or by a list that the playlist manager loaded or expanded.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Looked up lazily in the Stopped branch of the state receiver and cleared in onStop. While it
     * is null, position updates change only the time text.
     */
    private SeekBar seekBar;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 until onCreate fills it from AppUtils.getStationId. It selects the title used in the
     * share text fallback.
     */
    int toolbarThemeId = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Scroll offset of the track info dialog, saved with the other trackInfo fields so that dialog
     * 2 reopens at the same place after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. onPrepareDialog reads them each time the
     * dialog is shown, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the track resources need expanding through the playlist manager rather than being
     * built directly. It also decides whether onStop saves the list and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that does not come from the notification. Whichever of
     * onServiceConnected or refreshAdapter first runs with both a playlist and a service clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh action in the options menu.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True while dialog 2 should be shown; OK and cancel on that dialog clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up. The preparation of dialog 3 reads it, and it is saved
     * under "GettingTrackInfo" so the lookup can resume after recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a uri with this value, and a live stream whose uri equals it skips the
     * remote lookup. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. While it is null, refresh animation
     * requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Dropped when the cache service disconnects.
     */
    private AdLoader pendingLoad;
    /**
     * Records a refresh animation that was requested before the menu existed; onCreateOptionsMenu
     * starts it once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Created when the activity is constructed, so it is tied to the main thread's looper, and
     * runnables posted to it touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. When set, it
     * takes priority over autoPlayPending and plays that track instead of the first.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder keeps the service in a reference whose get() can return null, so
            // audioService may still be null below and each use checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync. It only acts when the service already plays a list
            // that isSamePlaylist matches with ours.
            updatePlayback();

            if (audioService != null) {
                // A service already paused on this list gets the blinking time display at once,
                // the same as a Paused broadcast would.
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Sync the service's playlist with ours.
            if (playlist != null && audioService != null) {
                // Three outcomes: if the service has no list or an empty one, it gets ours; if it
                // has the same playlist, this screen adopts the service's instance, so the current
                // index and state are shared and the adapter is switched to it; if it has another
                // list, it is left playing that list.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Same playlist: adopt the service's copy.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(serviceList);
                    }
                }
                // Auto-play starts a track only when the service is stopped, or paused on a
                // different list, so playback already running on this list is not restarted. For
                // example, with autoPlayTrack 2 and the service paused on this same list, nothing
                // plays. Both flags are cleared either way, so refreshAdapter does not try again.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Sets the current cache file before loading, so loadAndMerge runs with
            // AUDIO_CACHE_FILENAME already set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any stored ad load is dropped together with the cache connection.
            pendingLoad = null;
        }
    };
    // Timer blinker
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int newVisibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(newVisibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time text from the service's position, then reposts itself after
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 is shown as "0:00", and the seek bar is set to that -1.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: its title, followed by the non-empty parts of artist,
     * album and year in parentheses separated by commas, then the uri for remote items. For
     * example, title "Song", no artist, album "Live" and year "1999" give "Song (Live, 1999)". An
     * item with no title uses its uri alone. The result is always passed through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                String titleArtistAlbum = title;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a title-only item stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    titleArtistAlbum += " (";
                    if (haveArtist) {
                        titleArtistAlbum += artist;
                        if (haveAlbum) {
                            titleArtistAlbum += (", " + album);
                        }
                        if (haveYear) {
                            titleArtistAlbum += (", " + year);
                        }
                    } else {
                        if (haveAlbum) {
                            titleArtistAlbum += album;
                            if (haveYear) {
                                titleArtistAlbum += (", " + year);
                            }
                        } else if (haveYear) {
                            titleArtistAlbum += year;
                        }
                    }
                    titleArtistAlbum += ")";
                }

                // Remote items also carry their uri, so the shared text includes the stream
                // address.
                if (audioItem.isRemote()) {
                    if (titleArtistAlbum.length() > 0) {
                        titleArtistAlbum += " ";
                    }
                    titleArtistAlbum += audioItem.uri;
                }

                nowPlayingText = titleArtistAlbum;
            } else {
                String urlText = audioItem.uri;
                if (urlText != null && urlText.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * kitKatKey is 1, 2 or 3 (ringtone, notification, alarm) and also serves as the permission
     * request code, so onRequestPermissionsResult can tell which sound type was wanted. type is
     * the playlist index. With storage permission already granted, the sound is set at once.
     * Otherwise the rationale dialog or the system prompt takes over, and the pending pair carries
     * the request until the answer arrives.
     */
    private void requestSetAsSound(int kitKatKey, int type) {
        pendingRequestCode = kitKatKey;
        pendingRingtoneType = type;

        // Make sure we have permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested if they agree.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio122568.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kitKatKey);
            }
        } else {    // Have permission
            // Maps the request code to the RingtoneManager type. A code other than 1 to 3 starts
            // nothing but still clears the pending pair.
            switch (kitKatKey) {
                case 1:
                    startSetRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Whatever happened, make sure this is reset.
            pendingRequestCode = -1;
            // Clears the pending pair on the path with permission already granted; the dialog
            // paths clear it in their own listeners.
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing the maximum age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver answers the second by expanding the resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.action.LOAD", null,
                this, Radio122568_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Finishes a lookup. It clears the task and pending item at once, so a cancel of the progress
     * dialog no longer finds a task to cancel. The dialog work is posted to the main-thread
     * handler: remove the progress dialog, fill the trackInfo fields, then show dialog 2, which
     * onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcast = "";
                    // A null StreamInfo, or the shared StreamInfo.empty() instance (compared by
                    // reference), counts as no stream data: the title is then the item title alone
                    // and the Shoutcast section stays empty, which onPrepareDialog hides.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            // When the stream reports a song, it appears under the item title
                            // after two line separators.
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Build Shoutcast info string
                        shoutcast +=
                                getString(streamInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                                streamInfo.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // every item shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Used by the track-info helper classes: ends a lookup, so no task is left to cancel and no
     * item waits for its info.
     */
    void cancelTrackInfoRequest() {
        // Ends a lookup without showing results.
        trackInfoTask = null;
        pendingAudioItem = null;
    }

    /**
     * Used by the track-info helper classes. Nothing to do ahead of showDialog: onPrepareDialog
     * fills dialog 2's views from the trackInfo fields each time it is shown.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Used by the track-info helper classes: the saved scroll position starts at the top, so a new
     * track's info is shown from its beginning.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to this screen's list and to the service's list (they can be different
     * instances), then stores its name under PLAYLIST_MODE, where getPlaylistMode reads it the
     * next time a list is built or loaded. commit() writes synchronously. A null or empty message
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Passes the mode to the service through setRepeatMode, sets it directly on this screen's
     * list, and stores its name under REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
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
     * Shows a two-button dialog with the given message.
     *
     * @param message         The message to show in the dialog.
     * @param listener        Click listener for both buttons.
     * @param cancelListener  Listener called when the dialog is canceled.
     */
    private void showChoiceDialog(String message,
                                  final DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog with back or a tap outside
        // goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when playing is true and the
     * service is on this list; in every other case play shows. The local flag is true when the
     * play button is to be hidden. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playButtonVisible = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            if (playButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            if (playButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false. For example,
     * with lastBadHtml null, any non-null uri is new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair and asks the user before opening the system write-settings screen
     * for this package. The screen returns to onActivityResult with REQUEST_SYSTEM_SETTINGS, which
     * continues with requestSetAsSound if the permission was granted. Cancel, back or a tap
     * outside clear the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri must name this app, so the settings screen opens
                                // on this app's own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list does not match this screen's current one and is not the same
        // playlist as the new list, the method returns early and the service keeps its own list.
        // Otherwise the service's current track is located in the new list, so playback position
        // carries over, and the new list then replaces the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while the item at that index is still
                    // the service's current item. If not, the current item is searched for in the
                    // new list by item, then by uri. For example, when the service's item is at
                    // index 4 of its old list and at index 2 of the new one, the new list's
                    // current index becomes 2.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem servicePlayingItem = audioService.getCurrentItem();
                        if (servicePlayingItem != null) {
                            // Find the index of this track in the new list.
                            serviceTrackIndex = newPlaylist.indexOf(servicePlayingItem);
                            // If track not found, try by its uri
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(servicePlayingItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index that could not be found (-1), or that is out of range, leaves the
                    // new list's current index as it was.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Copying the service's state lets saveListPosition store the real player state
                // with this list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //------------------------------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------------------------------
    private void showToast(String text) {
        // Null or empty text shows nothing. The toast is created once with empty text and then
        // only has its text replaced.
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
     * A color of -1 means no colour was supplied: the toolbar theme's primary colour is used, and
     * accentColor keeps its previous value if the theme attribute is not set (id 0). The text
     * colour is then the theme's secondary colour, falling back to the accent colour. The play,
     * pause and stop icons are tinted with SRC_IN, and the title and time text take the accent
     * colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // Without a toolbar theme, the text colour stays equal to the accent colour.
        toolbarTextColor = accentColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony; each failure shows a long toast. Only then does SetRingtoneService get the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need a phone radio; notification and alarm sounds are set
                        // even when hasTelephony is false.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTimeText(String time) {
        // Time code
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Sets this list's current index, then needs the adapter to return an item at that index, so
     * an index out of range or a missing adapter plays nothing. The service receives this playlist
     * and a play intent carrying TRACK_INDEX. trackTitleView is cleared so the next updatePlayback
     * sets the title from the service again. If no binding exists, the same intent is used to
     * bind; otherwise the display is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // So we know we have a list that we can play...
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIt.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                startService(playIt);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIt, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayback();
                }
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so it is saved across recreation even when
     * the title view is missing.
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
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
     * IllegalArgumentException. The callers shown here pass only those three.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager, through setLoadedPlaylist, a playlist built from settings only (icon
     * folder, automatic expand, the stored shuffle mode, repeat OFF, the class name as id). The
     * EXPAND intent then names the four track resource arrays and asks for a save afterwards. The
     * refresh animation started here stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final String PLAYLIST_ICON_PATH = "Radio122568/radio_playlist_24";

        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio122568_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_ICON_PATH;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio122568_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio122568_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio122568_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio122568_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio122568_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap in the current playlist. The saved scroll position is then restored. The auto-play
     * block repeats the one in onServiceConnected, so whichever of "list ready" and "service
     * connected" happens second with both present consumes the pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio122568));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which holds the list scroll position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then this screen's list, then the service,
     * then SEQUENTIAL. The stored string is a name written by setShuffleMode through mode.name(),
     * so valueOf turns it back into the same constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode newMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            newMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newMode = audioService.getShuffleMode();
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return newMode;
    }

    /**
     * Scrolls to the saved "listIndex", or to row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible). When a playlist exists,
     * it also saves the player state name and current track index. Nothing is written before a
     * layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * False whenever the service or the playlist is null. Otherwise it is true only when the
     * service's list is the same playlist as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * WRITE_SETTINGS became a special permission in API 23 (M); on earlier versions it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh menu item does not exist yet, only the flag is set; onCreateOptionsMenu
     * sees the flag and calls back here once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred-start flag is cleared even when there is no menu item, so a cancelled refresh
     * does not start an animation later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this list. The title is set only when trackTitleView is
     * null, which playTrack and onStop arrange, so title broadcasts are not overwritten on every
     * call. A position of -1 shows "0:00". While the service plays, the progress loop is started
     * one second later.
     */
    private void updatePlayback() {
        // Update the player buttons and time text to reflect the current state.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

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
     * The manager gets the current list through the static setLoadedPlaylist before the SAVE
     * intent is sent, so the order of these two steps matters.
     */
    private void savePlaylist() {
        // Save the file.
        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.action.SAVE",
                null, this, Radio122568_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio122568_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    //------------------------------------------------------------------------------------
    // Derived (overridden) methods
    //------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order in onCreate: the controls layout is inflated, buttons and the list are set up,
        // saved state is restored, auto-play is decided, the playlist is built or requested, then
        // volume, ads, rotation and colours are set.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio122568_activity_title);

        // The class-specific audio controls must be added to the bottom of this activity here.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio controls layout is inflated into the stub before the play, pause and stop
        // lookups below, so buttons coming from that layout can be found.
        if (stub != null) {
            // Load the radio controls into this ViewStub
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated root keeps the id its own layout gives it instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden.
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons' clicks are routed to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Content changes don't change the RecyclerView's size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list gets a vertical LinearLayoutManager, which saveListPosition and
        // restoreListPosition use.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; a recreated instance starts again at -1 and reads it again.
        if (toolbarThemeId == -1) {
            toolbarThemeId = AppUtils.getStationId(this);
        }

        // This local is also true when a lookup was in progress, and it is used only to choose the
        // playlist load age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title text is shown at once, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Start playing the first track once ready, unless restored or opened from the notification.
        boolean fromNotification = false;
        // The AutoPlayTrack extra is read again on every creation. autoPlayPending, in contrast,
        // is true only on a fresh start (no saved state) that does not come from the notification.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Load the playlist.
        if (!Radio122568_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable list is loaded from file with a maximum age of
            // 0 when track info was showing or being fetched, and 86400000 ms (24 hours)
            // otherwise. A list that is not expandable is built from the resource arrays and shown
            // at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio122568_track_types,
                    R.array.Radio122568_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long timeout = (this.showingTrackInfo || showingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(timeout);
            } else {
                final String PLAYLIST_ICON_PATH = "Radio122568/radio_playlist_24";

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_ICON_PATH;
                builder = builder.fromResources(this, R.array.Radio122568_track_files,
                        R.array.Radio122568_track_titles,
                        R.array.Radio122568_track_descriptions,
                        R.array.Radio122568_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                // Building from resources does not wait for a broadcast, so the adapter is filled
                // right away.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // With the manager busy, the screen waits for its broadcast. The expandable flag is
            // recomputed only on a fresh start, since saved state already restored it, and the
            // refresh animation shows while an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio122568_track_types,
                        R.array.Radio122568_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio122568_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner ad into the content ad layout; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, ll);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can return null, in which case the rotation stays -1.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122568_activity_title);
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
    protected Dialog onCreateDialog(int id) {
        // Builds a managed dialog the first time its id is shown, or again after removeDialog
        // discards it. Dialog 2 inflates a track info view that is kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo.
        // Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                dialog = builder.create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // cancel(true) lets the lookup be interrupted. Removing the dialog
                            // makes the next showDialog build a fresh one, which runs
                            // onPrepareDialog and so starts a new lookup.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is kept only when shareMenuAllowed is set, and is then always shown as
        // an action with the share icon. The refresh action is kept only when needRefreshAction is
        // set, and a deferred refresh animation starts here once the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuAllowed) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner when the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped. The blinker is stopped so its
        // runnable no longer toggles a view of a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // used stays false for unhandled ids, so the base class still sees those items. The two
        // shuffle cases also leave it false, so they reach the base class after changing the mode.
        // The repeat cases count as handled only when a playlist exists.
        int id = item.getItemId();
        boolean used = false;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;

            case R.id.share:
                // Share text comes from the service when it has a track: listening_to around its
                // now-playing text, unless that text is the no_track string, plus the uri of a
                // remote item. Without a track in the service, it comes from this list's current
                // item. If still empty, the app name for toolbarThemeId is used.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        // For example, a now-playing text of "Song" on a remote item gives the
                        // formatted listening_to text, a space, then the item's uri.
                        nowPlayingText = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    Playlist playlist = this.playlist;
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, toolbarThemeId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                used = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced, so refreshAdapter can
                // restore it once the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                // Log this event in analytics
                getEventName();
                getActivityTitleForAnalytics();
                used = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop action goes to whichever service class is bound, through the action
                    // name that service supplies.
                    Intent stopIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIt);
                }
                used = true;
                break;
        }

        return used || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so a list reloaded later reopens at the same
        // rows.
        super.onPause();

        saveListPosition();

        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog for an id. For dialog 2, each optional section (artist, album,
        // year, Shoutcast, description) shows its heading, divider and text only when its text is
        // non-empty, and hides all three otherwise. For dialog 3, it starts the lookup for
        // pendingAudioItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled if the dialog is no longer wanted or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog's layout pass;
                            // scrolling before layout would have no content height to scroll
                            // within. The saved offset is restored only when a description is
                            // shown.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // Live streams with a new uri are resolved remotely. A live stream whose uri
                // equals lastBadHtml goes straight to results with no stream data. Other items are
                // read from an asset file descriptor when they are assets, or fetched by uri
                // otherwise. Each task reports through a callback built with this activity.
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            RadioTrackResolveListener callback = new RadioTrackResolveListener(this, audioItem);
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamInfo.empty());
                    } else {
                        pendingAudioItem = audioItem;
                        RadioTrackInfoCallback callback = new RadioTrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String assetName = audioItem.uri;
                                // Asset names are relative to the playlist folder. For example,
                                // folder "Radio122568/radio_playlist_24" and uri "a.mp3" give
                                // "Radio122568/radio_playlist_24/a.mp3". An empty folder leaves
                                // the uri as it is.
                                String playlistFolder = playlist != null ? playlist.folder : "Radio122568/radio_playlist_24";
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetName = playlistFolder + "/" + assetName;
                                }
                                // Get an assets file descriptor
                                AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // A missing asset still ends with the info dialog: the lookup
                                // state is cleared and results are shown with no stream data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fetcher = new StreamInfoTask(callback);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        // Applies only to expandable lists. Ads are refreshed. A manager status of EXPANDED
        // expands again, SAVED loads the file with a maximum age of 86400000 ms (24 hours), and
        // any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio122568_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    //------------------------------------------------------------------------------------
    // Request permission callback
    //------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the request codes requestSetAsSound passes, so each maps back to its
        // sound type, and pendingRingtoneType supplies the track index. The result arrays are
        // empty when the request is cancelled, and only a grant sets the sound. The pending pair
        // is cleared after every result, including codes handled by the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending lookup item is saved only when present. The scroll offset is read from the
        // live dialog only while track info shows; otherwise the key is omitted and onCreate falls
        // back to 0.
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //------------------------------------------------------------------------------------
    // Start / stop event handlers
    //------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        // The service is bound once with the START action and player type 3, guarded by both
        // binding flags. The receivers are registered only when their fields are null, which keeps
        // a receiver from being registered twice. The last updatePlayback only does anything when
        // audioService still holds a reference from an earlier connection, since onStop does not
        // clear it.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayback();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, cancels any
        // cache sync, unbinds when bound or when a bind is pending, and unregisters and clears
        // every receiver so onStart registers them again.
        super.onStop();

        if (playlistExpandable && !Radio122568_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is also unbound, since bindService was already called for it.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached title view also makes the next updatePlayback set the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    //------------------------------------------------------------------------------------
    // Toolbar / status bar colors
    //------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int controlsColor, int toolbarColor) {
        // Tint the controls area with the swatch color.
        if (controlsColor != -1) {
            // A controls colour of -1 leaves the background as it is; the toolbar colour is passed
            // on either way, with -1 meaning "use the theme".
            controlsBackgroundColor = controlsColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    //------------------------------------------------------------------------------------
    // Toolbar Overrides
    //------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reports whether a parent screen can be reached, using the shared checker with the
        // "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from attempt to get permission to modify system settings.
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            // When the write-settings permission was granted, the stored pair goes through
            // requestSetAsSound, which performs the storage permission step. When it was refused,
            // the pair is dropped. Other request codes go only to the base class.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSetAsSound(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //------------------------------------------------------------------------------------
    // Click listener
    //------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Handles the control views by id. Play, pause and stop are sent to the service as
        // intents. Previous and next go to the service when it plays this list; otherwise they
        // move this list's own current index and redraw the rows. The shuffle and repeat
        // indicators change the mode and show a toast.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service first, so the TRACK_INDEX extra (this
                    // list's current index, or 0 without a playlist) refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIt.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIt.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(playIt);

                    // Log this event in analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIt = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIt);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIt);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIt = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIt);
                } else {
                    // With the service on another list, only the highlighted row moves; nothing
                    // starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIt = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIt);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode newMode = getPlaylistMode();
                // Shuffle flips between SEQUENTIAL and SHUFFLE, based on the mode getPlaylistMode
                // reports.
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF. The cycle is OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each with its own toast.
                final Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle the repeat mode
                switch (currentMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Log this event in analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    //------------------------------------------------------------------------------------
    // Context menu item click
    //------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu uses the playlist index as the item id and the action as the
        // group id. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 download or cancel,
        // 14 and 15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes the cached file.
        // Any handled group returns true even when its allowed flag blocked the action.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        AudioItem audioItem;
        Intent intent;

        switch (groupId) {
            case 1:
                // WRITE_SETTINGS is checked first; the storage permission is checked afterwards,
                // inside requestSetAsSound.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // WRITE_SETTINGS permission already granted
                        requestSetAsSound(1, index);
                    } else {
                        // We need the WRITE_SETTINGS permission.
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        // WRITE_SETTINGS permission already granted
                        requestSetAsSound(2, index);
                    } else {
                        // We need the WRITE_SETTINGS permission.
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        // WRITE_SETTINGS permission already granted
                        requestSetAsSound(3, index);
                    } else {
                        // We need the WRITE_SETTINGS permission.
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // Share builds its text from the chosen item rather than from the playing one,
                    // with the app name as fallback. A failure shows a toast, and no chooser is
                    // started.
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, toolbarThemeId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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

            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Showing dialog 3 makes its onPrepareDialog start the lookup for this
                        // item.
                        pendingAudioItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            case 11: // Download and Play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Download and play works only for downloadable items that are not
                            // live streams. Each PendingIntent gets its own request code from
                            // RequestCodes.next(). getService matches an existing PendingIntent by
                            // request code and intent, ignoring extras, so a shared code could
                            // hand back an older one carrying another track index.
                            int startPlayback = RequestCodes.next();

                            // First create a pending intent that will start the audio service.
                            // The cache service runs it when the download finishes.
                            Playlist currentPlaylist = playlist;
                            // The play intent carries the track index, player type 3, the playlist
                            // id, the manager's preferences prefix and the title, so the service
                            // can start this track once the download finishes.
                            String audioItemTitle = audioItem.title;
                            Intent playFromCacheIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playFromCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                            playFromCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playFromCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playFromCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio122568_PlaylistManager.getPrefsPrefix());
                            if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                                playFromCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", audioItemTitle);
                            }

                            // Pass a load playlist intent along with the play intent.
                            Intent loadIntent = Radio122568_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
                            // The load intent is included so the list can be loaded from
                            // PLAYLIST_FILENAME before playback starts.
                            playFromCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, startPlayback,
                                    playFromCacheIntent, 0);

                            // Now tell the cache service to download the item.
                            if (playIntent != null) {
                                // A connected cache service is called directly; otherwise the
                                // DOWNLOAD intent carries AUTOPLAY true and the play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false, true, playIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }

                                // Log this event in analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Plain download: without a cache connection a DOWNLOAD intent is sent
                            // with AUTOPLAY false; with one, the uri is enqueued.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a connected cache service; without one, the selection has no
                // effect.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the chosen track through playTrack.
                playTrack(index);

                // Log this event in analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // Pause
                // Pause and stop act only when the service plays this list and the chosen row is
                // this list's current track, so other rows cannot pause or stop the playing track.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:    // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;
                    final boolean isPlayingThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // Playback of this exact item is reset to its start before its saved progress
                    // is set to 0. For any other item only the progress changes, and nothing
                    // changes at all while the cache service is unbound. The rows redraw only when
                    // something changed.
                    if (isPlayingThisPlaylist) {
                        // The position is reset in the service before the saved progress is
                        // cleared.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        doUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            doUpdate = true;
                        }
                    }
                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached copy, directly through a connected cache service or
                        // through a DELETE intent otherwise.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //------------------------------------------------------------------------------------
    // Context menu
    //------------------------------------------------------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the per-track menu; an invalid position or a missing playlist adds nothing. Every
        // entry uses the position as item id and the action as group id, matching
        // onContextItemSelected. Track info is always offered for a real item. The ringtone entry
        // also requires telephony, and the other entries require only their allowed flags.
        AudioItem audioItem;
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        } else {
            return;
        }
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioItem != null) {
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout, which contains the music_controls stub and the recycler that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //------------------------------------------------------------------------------------
    // SetRingtoneService broadcast receiver
    //------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //------------------------------------------------------------------------------------
    // AudioService broadcast receiver
    //------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this list. Each state change updates
         * the play and pause buttons, the blinker and the time text, then redraws every row.
         * Position, title and error broadcasts update the time or the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button; isPlayingThisPlaylist already held
                        // when this handler passed its first check.
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the time display.
                        if (blinker != null && timeCurrentView != null) {
                            // Stopping the blinker can leave the view hidden on an odd tick, so it
                            // is forced back to VISIBLE.
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title unless the title already shows the
                        // no_track string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updatePlayback();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped and the
                // title shows something other than no_track, the incoming text is replaced by an
                // empty one, so a stopped player keeps a blank title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A null message leaves the title unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------
    // Audio cache service broadcast receiver
    //------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //------------------------------------------------------------------------------------
    // Playlist manager broadcast receiver
    //------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist with repeat
         * OFF and the stored shuffle mode, sync it with the service and redraw. Only the loaded
         * case saves the list and refreshes playback, since an expand already asks the manager to
         * save. PLAYLIST_NOT_LOADED falls back to expanding. An ERROR with status ERROR_EXPANDING
         * stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // copyListState must be computed before playlist is replaced, because it compares
                // the service's list with the old one. It is true when the service has no list or
                // was playing the old version of this list.
                boolean copyListState = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio122568_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A list freshly loaded from file is saved again through the manager.
                    savePlaylist();
                    if (copyListState) {
                        // Even when syncServicePlaylist returned early, a service that had no list
                        // or the old one gets the new list here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayback();
                    if (audioService != null) {
                        boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                        // A service paused on the new list starts the blinking time display.
                        if (isPlayingThisPlaylist && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that the list is not saved and playback is
                // not refreshed.
                boolean copyListState = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio122568_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (copyListState) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the animation always ends with an
                // expand result.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio122568.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything.
                String statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    //------------------------------------------------------------------------------------
    // Cache/play sync task
    //------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the activity's playlist,
         * cache service and audio service through it. The task brings the cache service's records
         * in line with files on disk and with the service's playback state, and returns true when
         * any record changed.
         */
        Radio122568 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            // Nothing is checked without both a playlist and a cache connection, and the result
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cache file counts as present only when isWifi() is true and the file exists
                // under the cache path. isDownloadAllowed decides whether queued items are handed
                // to the downloader again.
                boolean cacheDownloads = NetworkState.isWifi();
                boolean downloadFromStream = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used for
                    // comparison, so isSameAs finds no playing track in this list.
                    AudioItem playingItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String filepath = audioItem.uri;
                        boolean playingThisTrack = audioItem.isSameAs(playingItem);
                        if (activity.audioCacheService.isDownloaded(filepath)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(filepath);
                            // A cached item whose file is missing loses its cached mark. A
                            // DOWNLOADED item that is not marked cached becomes cached if its file
                            // exists, or is reset to NONE otherwise.
                            if (cacheItem.cached) {
                                boolean cacheFilePresent = cacheDownloads &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!cacheFilePresent) {
                                    activity.audioCacheService.setItemCached(filepath, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFilePresent = cacheDownloads &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (cacheFilePresent) {
                                    activity.audioCacheService.setItemCached(filepath, true);
                                } else {
                                    activity.audioCacheService.setItemState(filepath, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued items are enqueued again only when downloads are allowed and
                            // the item is downloadable and not live. A row still marked PLAYING or
                            // STREAMING that is not the track being played is set to STOPPED.
                            if (downloadFromStream && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThis || !playingThisTrack)) {
                                activity.audioCacheService.setItemState(filepath, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The row of the track being played takes the service's state: STREAMING
                        // or PLAYING while playing, PAUSED while paused. Any other state skips the
                        // row and leaves result unchanged.
                        if (isPlayingThis && playingThisTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(filepath, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(filepath, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(filepath, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without an audio service, only the cached-file checks run; playback states
                    // are left as they are.
                    int count = activity.playlist.size();
                    result = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String filepath = audioItem.uri;
                        if (!activity.audioCacheService.isDownloaded(filepath)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(filepath);
                        if (cacheItem.cached) {
                            boolean cacheFilePresent = cacheDownloads &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                            if (!cacheFilePresent) {
                                activity.audioCacheService.setItemCached(filepath, false);
                                result = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cacheFilePresent = cacheDownloads &&
                                    activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                            if (cacheFilePresent) {
                                activity.audioCacheService.setItemCached(filepath, true);
                            } else {
                                activity.audioCacheService.setItemState(filepath, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The boolean is boxed, and onPostExecute casts it back to Boolean.
            return (Object) result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled and at least one record
            // changed.
            Boolean succeeded = (Boolean) result;

            if (!isCancelled() && succeeded) {
                // Force the adapter to redraw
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
