/*
 * Runs a radio station list screen that plays tracks through a bound AudioService and manages
 * downloads through an AudioCacheService. onCreate either builds the Playlist directly from
 * resource arrays or asks the Radio122564_PlaylistManager service to load or expand it. Those
 * results come back as local broadcasts to PlaylistManagerReceiver, which adopts the shared
 * playlist, reconciles it with the service and refreshes the RecyclerView adapter. onStart binds
 * the audio service and registers three receivers, and onStop undoes both. Service broadcasts
 * drive the play/pause buttons, seek bar, elapsed time (blinking while paused) and track title.
 * Context menu entries lead to ringtone setting behind two permission steps, sharing, cache
 * actions, or a track info dialog filled by background tasks.
 */
package com.mivorio.dev531981.app502656;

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
 * Acts as its own click listener for the transport buttons and as the AudioListAdapter's item
 * click and context menu listener, so all row actions are routed back here by index.
 */
public class Radio122564 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean debugLogging = true;
    /**
     * One shared checker for every instance; isParentReachable asks it about this activity with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background colour from onToolbarSwatchReady, also painted onto the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is not found,
     * saved under "StatusText", and compared with the no_track string by the service receiver.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. While cacheService is null, the context menu cache actions
     * fall back to sending intents to AudioCacheService, and isCachedFile reports false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so it does not keep working on the playlist after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, created in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description ScrollView in the track info dialog. It is saved in the
     * bundle, reapplied after layout, and reset to 0 whenever new track info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the dialog 2 contents. They are saved and restored through the
     * bundle so an open dialog shows the same text after recreation; fillTrackInfo always leaves
     * artist, album and year empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up behind progress dialog 3. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored one as a pending lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. It is cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo and the static clear helpers.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; when equal, no remote lookup runs and an
     * empty StreamInfo is shown. Declared volatile so a write from another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether the
     * playlist goes through the PlaylistManager (load, expand, save on stop, reload on restart) or
     * is built in place.
     */
    private boolean playlistIsExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. refreshAdapter or
     * onServiceConnected consumes it once, whichever first finds both a playlist and a bound
     * service.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry whose expanded action view shows progress. It is null until
     * onCreateOptionsMenu runs, and stays null when the screen needs no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
     * the progress once the item is available.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is true.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. It is cleared by the dialog's OK and cancel
     * handlers and restored from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the service already holds the same playlist, the service's
     * instance replaces this one so both share the current index and state.
     */
    private Playlist playlist;
    private AdLoader cacheBinder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set from AppUtils.getStationId in onCreate. The share actions pass it to AppUtils.getAppName
     * when there is no track text.
     */
    int appNameId = -1;
    /**
     * A request code and track index waiting on a permission step. Both are -1 when nothing is
     * pending, and they survive the permission dialogs and the round trip to the system settings
     * screen (request 50).
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyControlsColor, which onCreate calls with -1.
     */
    private int controlsColor = -536870913;
    private int controlsSecondaryColor = -536870913;
    /**
     * audioServiceBinding is raised before bindService and audioServiceBound only in
     * onServiceConnected. Checking both keeps onStart from binding again while a connection is
     * still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onCreateOptionsMenu keeps the share action; onContextItemSelected checks them again before
     * acting on an entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareItemEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Flipped on every blink tick; stopBlinking forces the time view visible regardless of its
     * value.
     */
    private boolean currentTimeVisible = false;
    /**
     * Built when the activity object is constructed, so posted runnables run on the main thread.
     * Track info results use it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * precedence over autoPlayFirstTrack and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, stores the service, refreshes the controls, reconciles this playlist with the
     * service's, then carries out any pending auto-play once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands the service out through serviceRef; get() can yield null, which is
            // why every later use checks audioService.
            Radio122564.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio122564.this.audioServiceBound = true;
            Radio122564.isProgressEnabled();
            Radio122564.this.refreshPlaybackUi();
            // Restores the paused blinking when the screen reconnects to a service already paused
            // on this playlist.
            if (Radio122564.this.audioService != null && Radio122564.this.isPlayingCurrentPlaylist()
                    && Radio122564.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio122564.startBlinking(Radio122564.this);
            }
            if (Radio122564.this.playlist != null && Radio122564.this.audioService != null) {
                Playlist servicePlaylist = Radio122564.this.audioService.getPlaylist();
                // A service with a non-empty playlist keeps it. Only when it is the same playlist
                // does this screen adopt the service's instance and point the adapter at it. An
                // empty or absent service playlist is replaced by this screen's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio122564.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio122564.this.playlist = servicePlaylist;
                        Radio122564.this.audioService.playerType = 3;
                        Radio122564.this.audioService.setAutoPlay(Radio122564.isCachingEnabled());
                        Radio122564.isCachingEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) Radio122564.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio122564.this.audioService.setPlaylist(Radio122564.this.playlist);
                    Radio122564.this.audioService.playerType = 3;
                    Radio122564.this.audioService.setAutoPlay(Radio122564.isCachingEnabled());
                }
                Radio122564.isCachingEnabled();
                // Auto-play never interrupts playback. It runs only when the service is stopped,
                // or paused on another playlist; for example, paused on this same playlist gives
                // false.
                boolean canAutoPlay = Radio122564.this.audioService.isStopped() || (Radio122564.this.audioService.isPaused()
                        && !Radio122564.this.isPlayingCurrentPlaylist());
                // A specific track from the intent wins over the first track. Both flags are
                // cleared even when canAutoPlay is false, so auto-play is tried once.
                if (Radio122564.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio122564.this.playTrack(Radio122564.this.autoPlayTrack);
                    }
                    Radio122564.clearAutoPlayTrack(Radio122564.this);
                    Radio122564.clearAutoPlayFirstTrack(Radio122564.this);
                    return;
                }
                if (Radio122564.this.autoPlayFirstTrack) {
                    if (canAutoPlay) {
                        Radio122564.this.playTrack(0);
                    }
                    Radio122564.clearAutoPlayFirstTrack(Radio122564.this);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio122564.this.audioServiceBound = false;
        }
    };
    /**
     * Binds the cache service and points it at its working file, then merges the entries stored
     * for this screen into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio122564.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio122564.this.cacheServiceBound = true;
            // Sets the current filename before loadAndMerge, so the merged entries land in
            // "audio_cache.dat".
            Radio122564.this.cacheService.setCurrentFilename("audio_cache.dat");
            Radio122564.this.cacheService.loadAndMerge("Radio122564_cache.dat");
            Radio122564.isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio122564.this.cacheServiceBound = false;
            // A lost cache connection also clears cacheBinder.
            Radio122564.clearCacheBinder(Radio122564.this);
            Radio122564.isCachingEnabled();
        }
    };
    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio122564.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // INVISIBLE keeps the text's space, so
                // the controls do not shift while it blinks. The flag flips on every tick.
                if (Radio122564.this.currentTimeVisible) {
                    view = Radio122564.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio122564.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio122564.this.currentTimeVisible = !Radio122564.this.currentTimeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once, then reposts itself every 1000 ms while the
     * service reports playing, so the loop ends on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio122564.this.audioService != null) {
                if (Radio122564.this.seekBar != null) {
                    int position = Radio122564.this.audioService.getPosition();
                    // A position of -1 is shown as "0:00" instead of being formatted.
                    if (position != -1) {
                        Radio122564.this.seekBar.setProgress(position);
                        Radio122564.this.setCurrentTimeText(Radio122564.formatTime(position));
                    } else {
                        Radio122564.this.seekBar.setProgress(position);
                        Radio122564.this.setCurrentTimeText("0:00");
                    }
                    if (Radio122564.this.audioService.isPlaying()) {
                        // The loop is posted on the seek bar when one exists, otherwise on the
                        // time view below.
                        Radio122564.this.seekBar.postDelayed(Radio122564.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar, only the time text is updated.
                Radio122564.isProgressEnabled();
                int position = Radio122564.this.audioService.getPosition();
                if (position != -1) {
                    Radio122564.this.setCurrentTimeText(Radio122564.formatTime(position));
                } else {
                    Radio122564.this.setCurrentTimeText("0:00");
                }
                if (Radio122564.this.audioService.isPlaying()) {
                    Radio122564.this.currentTimeView.postDelayed(Radio122564.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Static accessor for the inner service connection. It returns null so the call can be used as
     * an expression.
     */
    static AdLoader clearCacheBinder(Radio122564 radio) {
        radio.cacheBinder = null;
        return null;
    }

    /**
     * Builds share text. With a title it gives "title (artist, album, year)" using only the
     * non-empty parts and no parentheses when all three are empty; for a remote item it then adds
     * a space and the uri. Without a title it uses the uri alone. The result is wrapped in the
     * listening_to string.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                } else {
                    hasArtist = 0;
                }
                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }
                // Example: title "Jazz", empty artist, album "Live", year "1999". The album branch
                // gives "Jazz (Live", then ", 1999" is added, and the closing parenthesis gives
                // "Jazz (Live, 1999)".
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = title + " (";
                    StringBuilder builder;
                    if (hasArtist != 0) {
                        String withArtist = details + artist;
                        details = hasAlbum != 0 ? withArtist + ", " + album : withArtist;
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            builder.append(details);
                            details = ", ";
                            details = builder.append(details).append(year).toString();
                        }
                    } else if (hasAlbum == 0) {
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            details = builder.append(details).append(year).toString();
                        }
                    } else {
                        details = details + album;
                        if (hasYear != 0) {
                            builder = new StringBuilder();
                            builder.append(details);
                            details = ", ";
                            details = builder.append(details).append(year).toString();
                        }
                    }
                    title = details + ")";
                }
                // Remote items carry their uri so the recipient can open the stream, e.g. "Jazz
                // (1999)" followed by a space and the uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // With a null item, or no title and no uri, the listening_to string is formatted with "".
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request, then makes sure WRITE_EXTERNAL_STORAGE is held before setting a
     * sound. The request code doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound type the user asked for.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first and only
            // its OK button triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is DialogInterface.BUTTON_NEGATIVE (-2) or BUTTON_POSITIVE (-1).
                        // Anything other than OK abandons the pending request.
                        switch (which) {
                            case -2:
                                {
                                    Radio122564.clearPendingRequestCode(Radio122564.this);
                                    Radio122564.clearPendingTrackIndex(Radio122564.this);
                                    return;
                                }
                            case -1:
                                ActivityCompat.requestPermissions(Radio122564.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio122564.this.pendingRequestCode);
                                return;
                            default:
                                {
                                    Radio122564.clearPendingRequestCode(Radio122564.this);
                                    Radio122564.clearPendingTrackIndex(Radio122564.this);
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio122564.clearPendingRequestCode(Radio122564.this);
                        Radio122564.clearPendingTrackIndex(Radio122564.this);
                    }
                });
                return;
            }
            // Without a rationale the system dialog is requested at once; the pending pair stays
            // set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        int type;
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getRingtoneTypeName
        // accepts. Any other code sets nothing but still clears the pending pair.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                type = 2;
                setRingtone(trackIndex, type);
                break;
            case 3:
                type = 4;
                setRingtone(trackIndex, type);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the playlist from its JSON file. maxAgeMillis is
     * passed through as an extra; callers use 86400000 ms (24 hours) or 0. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.action.LOAD", null,
                this, Radio122564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122564_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a lookup ends, possibly off the main thread through postTrackInfo. It clears the
     * task and item at once, then on the main thread swaps progress dialog 3 for dialog 2 with
     * freshly filled fields and the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog rather than only hiding
                    // it, so it is not restored with the activity's managed dialogs.
                    Radio122564.this.removeDialog(3);
                    Radio122564.fillTrackInfo(Radio122564.this, item, streamInfo);
                    Radio122564.resetTrackInfoScroll(Radio122564.this);
                    Radio122564.this.showingTrackInfo = true;
                    Radio122564.this.showDialog(2);
                    Radio122564.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The activity's and the service's playlists can be different instances, so both get the mode.
     * It is also stored under PLAYLIST_MODE, which getPlaylistMode reads first. Menu callers pass
     * a null message and get no toast.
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Applies the repeat mode through the service and to this playlist, and stores it under
     * REPEAT_MODE. PlaylistManagerReceiver still sets getDefaultRepeatMode on each newly loaded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * With real stream data, the title becomes the item title, two line separators and the current
     * song, and the stream section holds five lines: status, current and unique listeners, peak,
     * max and bitrate. Otherwise only the item title and an empty stream section are used. Artist,
     * album and year are always emptied, so onPrepareDialog hides those sections.
     */
    static void fillTrackInfo(Radio122564 radio, AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // StreamInfo.empty() is compared by reference, so only that exact instance counts as "no
        // data".
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String property = System.getProperty("line.separator");
            // A song title of zero length leaves the plain item title without separators.
            radio.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + property + property + streamInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(radio.getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(radio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(property)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(property)
                    .append(radio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(property)
                    .append(radio.getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            radio.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        radio.trackInfoShoutcast = shoutcastText;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * touch-outside reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is on and the service is playing this screen's
     * playlist; otherwise play is shown. The two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause != 0) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    static boolean isDownloadEnabled() {
        return false;
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the service's
     * cache path for it. CacheSyncTask calls it from its background thread.
     */
    static boolean isCachedFile(Radio122564 radio, String path) {
        return radio.cacheService != null && path != null && path.length() > 0 && new File(radio.cacheService.getCachePath(path)).exists();
    }

    /**
     * False for a null uri and for the last uri recorded as bad; any other uri gets a fresh
     * lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Explains the need, then opens the system "modify system settings" screen for this package
     * with request code 50. onActivityResult picks up the pending pair from there, and declining
     * or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        {
                            Radio122564.clearPendingRequestCode(Radio122564.this);
                            Radio122564.clearPendingTrackIndex(Radio122564.this);
                            return;
                        }
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                            Radio122564.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Radio122564.clearPendingRequestCode(Radio122564.this);
                            Radio122564.clearPendingTrackIndex(Radio122564.this);
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio122564.clearPendingRequestCode(Radio122564.this);
                Radio122564.clearPendingTrackIndex(Radio122564.this);
            }
        });
    }

    /**
     * Static bridge for the track info helper classes.
     */
    static void postTrackInfo(Radio122564 radio, AudioItem item, StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position. If the service
     * holds another playlist that is not the same as the new one, it is left alone. Otherwise the
     * new playlist takes the service's player state, and when needed its current index, before
     * replacing the service's playlist.
     */
    static void setPlaylistFromService(Radio122564 radio, Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(radio.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem currentItem = radio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service's index 3 no longer holds its current item, which is
                    // found at 5 in the new list, so the index becomes 5. If the search gives -1,
                    // the new playlist's index is left unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing behind it.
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

    static boolean isProgressEnabled() {
        return true;
    }

    /**
     * A colour of -1 takes the primary colour of the toolbar theme, and keeps the previous colour
     * when there is no such theme. The play, pause and stop icons are tinted with SRC_IN, which
     * keeps each icon's shape and replaces its colour; the title and time texts get the same
     * colour.
     */
    private void applyControlsColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }
        controlsSecondaryColor = controlsColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlsSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), controlsColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and for ringtones (type 1) a telephony device. Each failure shows a long toast
     * SetRingtoneService does the actual work.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only ringtones need a telephony device; notification and alarm sounds skip
                    // this check.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // AUDIO_FOLDER tells SetRingtoneService where the playlist's files live; its
                    // outcome comes back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily and caches it; nothing happens when the layout has no time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Moves this playlist to the index, then starts playback only if the adapter has an item there
     * and the service is bound. The play action is sent with startService, so playback continues
     * after this screen unbinds.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the now-playing text
            // again for the new track.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                // Flag 1 is Context.BIND_AUTO_CREATE; the binding flag stops onStart from binding
                // a second time.
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the title can be restored after
     * recreation.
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
     * Always false here, so the setAutoPlay calls in onServiceConnected pass false.
     */
    static boolean isCachingEnabled() {
        return false;
    }

    static int clearPendingRequestCode(Radio122564 radio) {
        radio.pendingRequestCode = -1;
        return -1;
    }

    static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException; setRingtone only receives these three.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    static int clearPendingTrackIndex(Radio122564 radio) {
        radio.pendingTrackIndex = -1;
        return -1;
    }

    /**
     * Gives "radio_event", the lower-cased "Radio" plus the suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Static helper so the posted runnable in showTrackInfo can reset the dialog scroll; it
     * returns the new value.
     */
    static int resetTrackInfoScroll(Radio122564 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * For the track-info helper classes: ends a lookup, so no task is left to cancel and no item
     * waits for its info.
     */
    static void clearTrackInfo(Radio122564 radio) {
        clearTrackInfoTask(radio);
        clearTrackInfoItem(radio);
    }

    /**
     * For the track-info helper classes. Nothing to do ahead of showDialog: onPrepareDialog fills
     * dialog 2's views from the trackInfo fields each time it is shown.
     */
    static void updateTrackInfoViews(Radio122564 radio) {
    }

    /**
     * Shares an empty playlist shell with the PlaylistManager, which fills it from the four
     * resource arrays and saves it when done. The shell carries the folder, automatic expansion,
     * the saved shuffle mode, repeat off and the class name as id. Refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio122564_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio122564/radio_playlist_20";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio122564_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio122564_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio122564_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio122564_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio122564_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122564_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    static AudioItem clearTrackInfoItem(Radio122564 radio) {
        radio.pendingItem = null;
        return null;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. A pending auto-play is carried out only when both a playlist and a bound
     * service exist; otherwise the flags wait for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio122564));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending auto-play of either kind the method returns without touching the
                // flags.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * The preferences file is named after AudioActivity, not this class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    static TrackInfoTask clearTrackInfoTask(Radio122564 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Resolution order: the saved PLAYLIST_MODE, this playlist's mode, the service's mode, then
     * SEQUENTIAL. The saved string comes from mode.name(), so valueOf gets a constant name back.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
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
     * Uses the activity's own preferences, not the shared audio ones; with nothing stored the list
     * scrolls to position 0.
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
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). The player state
     * and current track are written along with it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * Leaves the time visible, since the timer may have stopped on an invisible tick. Nothing
     * happens before the time view has been looked up.
     */
    static void stopBlinking(Radio122564 radio) {
        if (radio.blinkTimer != null && radio.currentTimeView != null) {
            radio.blinkTimer.stop();
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service's playlist is the same playlist as this screen's; the receivers
     * and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Build.VERSION_CODES.M this permission needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar and the time text back to zero, looking the seek bar up if needed.
     */
    static void resetProgress(Radio122564 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setCurrentTimeText("0:00");
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, which marks a device without telephony. When no
     * TelephonyManager is available the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; any other state, such as read-only, counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress. Without the menu item, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Also drops any deferred request, so a later menu creation does not restart the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    static void startBlinking(Radio122564 radio) {
        if (radio.blinkTimer != null) {
            radio.blinkTimer.start();
        }
    }

    /**
     * Updates the controls only when the service is playing this screen's playlist. The title is
     * fetched only when no title view is cached, the progress loop starts only while playing, and
     * the buttons follow the playing state.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE request, since
     * only the filename travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.action.SAVE", null,
                this, Radio122564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122564_playlist.json");
        Radio122564_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    static int clearAutoPlayTrack(Radio122564 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayFirstTrack(Radio122564 radio) {
        radio.autoPlayFirstTrack = false;
        return false;
    }

    /**
     * Negative indexes, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action and the item id carries the track index;
     * onContextItemSelected reads both. Track info (group 6) is offered only for an existing item,
     * and the ringtone entry also needs a telephony device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122564_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the activities that count as parents, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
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

    /**
     * Request 50 returns from the system write settings screen. If the permission is now held, the
     * pending ringtone request resumes with the storage permission check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 without a playlist);
     * pause and stop only send actions. Previous and next go to the service when it plays this
     * playlist; otherwise they only move this playlist's current index and redraw the rows.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service plays another list, the buttons only move this list's
                    // selection, so nothing new starts playing.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The mode is read through getPlaylistMode, so the saved preference decides
                    // which way the toggle goes.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Without a playlist the cycle starts from OFF, so the first tap turns on
                    // one-track repeat.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index, and -1 means the entry is not tied to a track. Group 6 opens
     * the track info lookup; 1 to 3 set sounds after the write settings check; 4 shares; 11 to 19
     * are cache and playback actions. Unknown groups go to the superclass. Every handled group
     * returns true, even when its flag turns it into a no-op.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                int changed = 0;
                // Inside the inner switch, break startCache sends the prepared cacheIntent, a
                // plain break sends serviceIntent, break logged skips to the two analytics calls,
                // and break groups ends with nothing more. The plain breaks after startService
                // leave the outer switch, so those paths skip the analytics calls.
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // With the write settings permission held, the storage permission is
                            // checked next; otherwise the user is first sent to the system
                            // settings screen.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareItemEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = getShareText(selected);
                                    // getShareText wraps its result in the listening_to string,
                                    // and this fallback names the app instead when that result is
                                    // empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppUtils.getAppName(this, this.appNameId)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        {
                            logged: {
                                Intent cacheIntent;
                                startCache: {
                                    Intent serviceIntent;
                                    switch (groupId) {
                                        // Download-then-play. The play intent is wrapped in a
                                        // PendingIntent with a fresh request code, because
                                        // PendingIntents whose intents differ only in extras would
                                        // otherwise be treated as the same one. It also carries a
                                        // PendingIntent that reloads the playlist file, so
                                        // playback can find the playlist when the download ends.
                                        case 11:
                                            if (this.playlist != null) {
                                                AudioItem selected = this.playlist.getItem(itemId);
                                                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                                    int requestCode = RequestCodes.next();
                                                    Playlist current = this.playlist;
                                                    String title = selected.title;
                                                    Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY",
                                                            null, this, AudioService.class);
                                                    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                                                            itemId);
                                                    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE",
                                                            3);
                                                    if (current != null) {
                                                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID",
                                                                current.id);
                                                    }
                                                    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                                            Radio122564_PlaylistManager.getPrefsPrefix());
                                                    if (title != null && !title.isEmpty()) {
                                                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE",
                                                                title);
                                                    }
                                                    Intent loadIntent = Radio122564_PlaylistManager.createLoadIntent(this,
                                                            "Radio122564_playlist.json");
                                                    playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent,
                                                            0);
                                                    // A bound cache service starts the download
                                                    // directly; otherwise a DOWNLOAD intent with
                                                    // AUTOPLAY true and the play PendingIntent goes to
                                                    // AudioCacheService.
                                                    if (playPendingIntent != null) {
                                                        if (cacheService != null) {
                                                            cacheService.startDownload(selected.uri, false, true, playPendingIntent);
                                                            break logged;
                                                        }
                                                        Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                                                selected.uri);
                                                        downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY",
                                                                true);
                                                        downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                                                playPendingIntent);
                                                        startService(downloadIntent);
                                                        break logged;
                                                    }
                                                    Toast.makeText(this,
                                                            R.string.error_unable_to_start_audio_service,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            break groups;
                                        // Queues a download without auto-play, directly or through
                                        // a DOWNLOAD intent with AUTOPLAY false. Live streams and
                                        // items that are not downloadable are skipped.
                                        case 12:
                                            if (this.playlist != null) {
                                                AudioItem selected = this.playlist.getItem(itemId);
                                                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                                    if (cacheService == null) {
                                                        cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                                                selected.uri);
                                                        cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY",
                                                                false);
                                                        break startCache;
                                                    }
                                                    cacheService.enqueueDownload(selected.uri);
                                                }
                                            }
                                            break groups;
                                        // Cancelling works only with a bound cache service; there
                                        // is no intent fallback.
                                        case 13:
                                            if (this.playlist != null && cacheService != null) {
                                                AudioItem selected = this.playlist.getItem(itemId);
                                                if (selected != null) {
                                                    cacheService.cancelDownload(selected.uri);
                                                }
                                            }
                                            break groups;
                                        case 14:
                                        case 15:
                                            playTrack(itemId);
                                            break logged;
                                        // Pause and stop act only when the chosen row is the
                                        // current item of the playlist the service is playing; any
                                        // other row is ignored.
                                        case 16:
                                            if (audioService != null && this.playlist != null
                                                    && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
                                                audioService.playerType = 3;
                                                audioService.setAutoPlay(false);
                                                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                                break;
                                            }
                                            break groups;
                                        case 17:
                                            if (audioService != null && this.playlist != null
                                                    && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
                                                audioService.playerType = 3;
                                                audioService.setAutoPlay(false);
                                                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                                break;
                                            }
                                            break groups;
                                        // For the current item the service position and the cached
                                        // progress are both reset. For any other row only the
                                        // cached progress is reset, and only with a bound cache
                                        // service. The rows are redrawn only when something
                                        // changed.
                                        case 18:
                                            if (audioService != null && this.playlist != null) {
                                                if ((this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
                                                    audioService.playerType = 3;
                                                    audioService.setAutoPlay(false);
                                                    audioService.resetPosition();
                                                    if (cacheService != null) {
                                                        cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                                    }
                                                    changed = 1;
                                                } else if (cacheService != null) {
                                                    cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                                    changed = 1;
                                                }
                                                if (changed != 0) {
                                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                                    if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                            break groups;
                                        // Deletes the cached file, directly or through a DELETE
                                        // intent to AudioCacheService.
                                        case 19:
                                            if (this.playlist != null) {
                                                AudioItem selected = this.playlist.getItem(itemId);
                                                if (selected != null) {
                                                    if (cacheService == null) {
                                                        cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                                                selected.uri);
                                                        break startCache;
                                                    }
                                                    cacheService.deleteCache(selected.uri);
                                                }
                                            }
                                            break groups;
                                        default:
                                            return super.onContextItemSelected(item);
                                    }
                                    startService(serviceIntent);
                                    break;
                                }
                                startService(cacheIntent);
                                break;
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            break;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Setup order matters. The controls stub is inflated before the buttons are looked up and
     * wired, and the RecyclerView and layout manager exist before refreshAdapter can run. Saved
     * state is restored before the auto-play flags and the playlist source are decided.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio122564_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout instead
            // of taking one from the stub. If inflation yields nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // The RecyclerView's own size does not depend on its adapter contents, so item changes
        // need no full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppUtils.getStationId(this);
        }
        boolean autoPlayDefault = false;
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A lookup in progress before recreation counts as pending track info, which makes the
            // playlist load below use a max age of 0.
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of the first track is wanted only on a fresh start (no bundle) that did not
        // come from a notification.
        autoPlayFirstTrack = bundle == null && !fromNotification ? true : autoPlayDefault;
        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent. The expandable flags are recomputed only for a fresh start, and
        // the refresh progress is shown again if an expansion is running.
        if (!Radio122564_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio122564_track_types,
                    R.array.Radio122564_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Normally 86400000 ms (24 hours) is passed; 0 is used when the track info dialog
                // is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays, with
                // the same folder, modes and id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio122564/radio_playlist_20";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio122564_track_files,
                        R.array.Radio122564_track_titles,
                        R.array.Radio122564_track_descriptions,
                        R.array.Radio122564_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio122564_track_types,
                        R.array.Radio122564_track_files);
            }
            if (Radio122564_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyControlsColor(-1);
    }

    /**
     * Dialog 2 is the track info sheet built on trackInfoView, and closing it by OK or cancel
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancellation
     * stops the lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio122564.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio122564.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancel with no running task leaves the dialog registered and the
                            // pending item in place.
                            if (Radio122564.this.trackInfoTask != null) {
                                Radio122564.this.trackInfoTask.cancel(true);
                                Radio122564.clearTrackInfoTask(Radio122564.this);
                                Radio122564.clearTrackInfoItem(Radio122564.this);
                                Radio122564.this.removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is removed unless shareActionEnabled, and is then always shown with its
     * icon. The refresh item is kept and remembered only when needRefreshAction, and a deferred
     * progress request is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup and stops the blink timer so neither touches this activity's views after
     * it is destroyed.
     */
    @Override
    public void onDestroy() {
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
     * handled set to 1 consumes the item; 0 passes it on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before the expansion replaces the playlist, so
                    // refreshAdapter can return to it.
                    saveScrollPosition();
                    expandPlaylist();
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    // Uses the service's now-playing text unless it is empty or the no_track text,
                    // plus the uri for a remote current item. Without a service track it falls
                    // back to getShareText on the playlist's current item, and finally to the app
                    // name.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        return handled != 0 || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the list position and player state even if the activity is later killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills and shows or hides each section from the trackInfo fields. For dialog 3,
     * starts the lookup for pendingItem. Live streams get remote stream data unless the uri is the
     * last bad one; assets are read from their file descriptor; other items get a stream lookup.
     * Without a pending item an error runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, line and text views are shown together or
                // removed together, depending on whether its field has text.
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
                        // The scroll is posted so it runs after the description has been laid out;
                        // otherwise the saved offset could not be reached. This is done only when
                        // a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio122564.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml gets no new lookup and shows the dialog at once
                    // with empty stream data.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        Radio122564TrackResolveListener callback = new Radio122564TrackResolveListener(this, item);
                        RemoteInfoTask streamInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                Radio122564TrackInfoLoadedCallback callback = new Radio122564TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        // Example: folder "Radio122564/radio_playlist_20" and uri "track.mp3" give
                        // "Radio122564/radio_playlist_20/track.mp3". A null or empty folder leaves
                        // the uri alone.
                        String folder = playlist != null ? playlist.folder : "Radio122564/radio_playlist_20";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio122564ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteInfoTask = new StreamInfoTask(callback);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Radio122564TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the same code-to-type mapping as setRingtoneWithPermission (1 to 1, 2 to 2, 3 to 4). An
     * empty grantResults, as from an interrupted request, counts as denied. The pending pair is
     * cleared in every case, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index;
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = this.pendingTrackIndex;
                    type = 1;
                    setRingtone(index, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = this.pendingTrackIndex;
                    type = 2;
                    setRingtone(index, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = this.pendingTrackIndex;
                    type = 4;
                    setRingtone(index, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Reloads an expandable playlist after returning to the screen: an EXPANDED status expands
     * again, a SAVED status loads from the file with a 24 hour max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio122564_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
     * The description scroll is captured only while dialog 2 is showing; otherwise the last stored
     * value is saved as is.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds with a START action and player type 3. Registers receivers for service playback
     * broadcasts, ringtone results and playlist manager results. Finally redraws the controls in
     * case the service is still bound from before.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when no save or expansion is already running, because
        // expandPlaylist asks the manager to save after expanding.
        if (playlistIsExpandable && !Radio122564_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // An established or pending binding is undone. audioServiceBinding is reset with it so the
        // next onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        // Cached views are dropped so the next onStart looks them up again and refreshPlaybackUi
        // re-reads the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background colour of -1 means none was found, and the controls bar keeps its colour; the
     * text colour is still applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyControlsColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to PlaylistManager results. LOADED and EXPANDED adopt the shared playlist and
     * reconcile it with the service; NOT_LOADED falls back to expansion; an ERROR with an
     * ERROR_EXPANDING status stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int updateService = 1;
            if (loaded) {
                // Evaluated before the playlist is replaced. The service is updated only when it
                // exists and holds either no playlist or one that is the same as the previous
                // list.
                if (Radio122564.this.audioService == null
                        || Radio122564.this.audioService.getPlaylist() != null && !Radio122564.this.audioService.getPlaylist().isSamePlaylist(Radio122564.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Radio122564.getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = Radio122564.this.getPlaylistMode();
                Playlist sharedPlaylist = Radio122564_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio122564.this.playlist = sharedPlaylist;
                    // Each load resets repeat to getDefaultRepeatMode (OFF), while shuffle keeps
                    // the saved choice.
                    Radio122564.this.playlist.repeatMode = repeatMode;
                    Radio122564.this.playlist.shuffleMode = playlistMode;
                    Radio122564.setPlaylistFromService(Radio122564.this, Radio122564.this.playlist);
                    Radio122564.this.refreshAdapter();
                    // The loaded playlist is saved back at once with the service's state merged
                    // in.
                    Radio122564.this.savePlaylist();
                    if (updateService != 0) {
                        Radio122564.this.audioService.setPlaylist(Radio122564.this.playlist);
                        Radio122564.this.audioService.playerType = 3;
                    }
                    Radio122564.isDownloadEnabled();
                    Radio122564.isProgressEnabled();
                    Radio122564.this.refreshPlaybackUi();
                    if (Radio122564.this.audioService != null && Radio122564.this.isPlayingCurrentPlaylist()
                            && Radio122564.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio122564.startBlinking(Radio122564.this);
                    }
                    Radio122564.isCachingEnabled();
                }
                return;
            }
            if ("com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Radio122564.this.expandPlaylist();
                return;
            }
            // Same adoption as LOADED but without saving, since the manager was asked to save
            // after expanding, and the refresh progress ends.
            if ("com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio122564.this.audioService == null
                        || Radio122564.this.audioService.getPlaylist() != null && !Radio122564.this.audioService.getPlaylist().isSamePlaylist(Radio122564.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Radio122564.getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = Radio122564.this.getPlaylistMode();
                Playlist sharedPlaylist = Radio122564_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Radio122564.this.playlist = sharedPlaylist;
                    Radio122564.this.playlist.repeatMode = repeatMode;
                    Radio122564.this.playlist.shuffleMode = playlistMode;
                    Radio122564.setPlaylistFromService(Radio122564.this, Radio122564.this.playlist);
                    Radio122564.this.refreshAdapter();
                    if (updateService != 0) {
                        Radio122564.this.audioService.setPlaylist(Radio122564.this.playlist);
                        Radio122564.this.audioService.playerType = 3;
                    }
                    Radio122564.isCachingEnabled();
                }
                Radio122564.this.hideRefreshProgress();
                return;
            }
            // True only for the ERROR action; PLAYLIST_SAVED needs no handling.
            if (!"com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531981.app502656.Radio122564.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio122564.this.hideRefreshProgress();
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
            Radio122564.isCachingEnabled();
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is playing this
     * screen's playlist; broadcasts about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio122564.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // While preparing, the pause button is already shown and the progress is
                    // zeroed, so the controls match the track about to start.
                    case Preparing:
                        if (Radio122564.this.audioService != null) {
                            Radio122564.this.setTrackTitle(Radio122564.this.audioService.getNowPlayingText());
                        }
                        Radio122564.this.updatePlayPauseButtons(true);
                        Radio122564.stopBlinking(Radio122564.this);
                        if (Radio122564.this.seekBar != null) {
                            Radio122564.this.seekBar.setProgress(0);
                        }
                        Radio122564.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio122564.resetProgress(Radio122564.this);
                        Radio122564.this.updatePlayPauseButtons(false);
                        Radio122564.stopBlinking(Radio122564.this);
                        // On stop the title is cleared, unless it is null or already shows the
                        // no_track text.
                        if (Radio122564.this.statusText != null
                                && !Radio122564.this.statusText.equals(Radio122564.this.getString(R.string.no_track))) {
                            Radio122564.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            Radio122564.isDownloadEnabled();
                            Radio122564.isProgressEnabled();
                            Radio122564.this.refreshPlaybackUi();
                            Radio122564.this.updatePlayPauseButtons(true);
                            Radio122564.stopBlinking(Radio122564.this);
                            break;
                        }
                    case Paused:
                        Radio122564.this.updatePlayPauseButtons(false);
                        Radio122564.startBlinking(Radio122564.this);
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = Radio122564.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Positions come from the service as the SEEK_POSITION extra, defaulting to 0, and
            // update the seek bar when one exists.
            if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio122564.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    Radio122564.this.seekBar.setProgress(position);
                    Radio122564.this.setCurrentTimeText(Radio122564.formatTime(position));
                    return;
                }
                Radio122564.isProgressEnabled();
                int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                Radio122564.this.setCurrentTimeText(Radio122564.formatTime(position));
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio122564.isNowPlayingEnabled();
                String stringExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Example: non-empty text arrives while the service is stopped and the title shows
                // something other than no_track, so the title becomes "". An empty or absent text
                // shows no_track instead.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Radio122564.this.audioService != null && Radio122564.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio122564.this.statusText != null
                            && !Radio122564.this.statusText.equals(Radio122564.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Radio122564.this.getString(R.string.no_track);
                }
                Radio122564.this.setTrackTitle(stringExtra);
                return;
            }
            // True only for the ERROR action; the error message, when present, replaces the title.
            if (!"com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Radio122564.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * through it from a background thread.
         */
        Radio122564 activity;

        /**
         * For each item the cache service reports as downloaded, the cached flag follows whether
         * the file exists, and QUEUED items are re-queued on Wi-Fi. PLAYING or STREAMING marks on
         * anything but the service's current item become STOPPED. With a service, the current
         * item's state then follows the player. The result says whether any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean connected = NetworkState.isDownloadAllowed();
                boolean wifiConnected = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in as the current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // When isDownloadAllowed is false, the file check is skipped
                                    // and the item counts as not cached.
                                    if ((connected && Radio122564.isCachedFile(activity, cacheItem.fileName) ? 1 : 0) == 0) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((connected && Radio122564.isCachedFile(activity, cacheItem.fileName) ? 1 : 0) != 0) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; any other player state leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-file checks run; the loop
                    // moves on early when nothing needs changing, so changed stays false for those
                    // items.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if ((connected && Radio122564.isCachedFile(activity, cacheItem.fileName) ? 1 : 0) != 0) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if ((connected && Radio122564.isCachedFile(activity, cacheItem.fileName) ? 1 : 0) != 0) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The rows are redrawn only when something changed and the task was not cancelled in the
         * meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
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
