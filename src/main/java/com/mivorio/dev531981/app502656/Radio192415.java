/*
 * Shows a radio station's track list and drives playback through a bound AudioService, keeping the
 * play, pause and stop controls, the time label and the list rows in step with the service. The
 * playlist is either built at once from four resource arrays or, when expandable, loaded and
 * expanded by Radio192415_PlaylistManager, which answers with local broadcasts. onStart binds the
 * service and registers three receivers, and onStop unbinds, unregisters and saves the playlist.
 * Playback commands reach the service as startService intents carrying the action strings the
 * service supplies. A row's context menu opens a two-dialog track-info flow, sets a track as
 * ringtone, notification or alarm sound after permission prompts, shares it, or manages its cached
 * download.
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

public class Radio192415 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of the activity; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    private static boolean keepPlaying = true;

    /**
     * Holds the last swatch color that was not -1; onToolbarSwatchReady also paints the inflated
     * music controls with it.
     */
    private int toolbarColor;
    /**
     * Phase flag for titleBlinker: each tick reads it to pick the label's visibility and then
     * inverts it.
     */
    private boolean titleVisible;

    private int lastRotation = -1;

    /**
     * Created in onCreate; saveListPosition reads the first fully visible row from it and
     * restoreListPosition scrolls it back to that row.
     */
    protected LinearLayoutManager listLayoutManager;

    /**
     * Track to start when the activity was opened with an "AutoPlayTrack" extra; -1 means none. It
     * is used at most once: whichever of onServiceConnected or refreshTrackList first sees both a
     * playlist and a service resets it to -1, even when the service state blocks playback.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Set in onCreate only on a fresh launch that did not come from a notification; asks for track
     * 0 to start once a playlist and the service are both present, and is cleared after that first
     * chance.
     */
    private boolean autoPlayPending;
    /**
     * True while the track-info dialog (id 2) is up; its OK button and cancel clear it. It is
     * saved across recreation, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The texts shown in dialog 2. showTrackInfo writes them, onPrepareDialog hides any section
     * whose text is null or empty, and each is saved and restored under its own bundle key.
     */
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The item whose info is being fetched: set before showDialog(3), cleared when the lookup ends
     * or is cancelled. It is saved as a parcelable, so a recreated activity knows a lookup was
     * under way.
     */
    AudioItem trackInfoItem;

    /**
     * Null until onCreateOptionsMenu keeps the refresh entry, and null again when that entry is
     * removed; start and stop of the refresh animation act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
     * start it once the item is there; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu; set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the bindService call until onStop. It keeps onStart from binding twice and lets
     * onStop unbind even when the connection callback has not arrived yet.
     */
    private boolean bindRequested;
    /**
     * Computed from the track type and file arrays. It chooses between loading through the
     * playlist manager and building the playlist directly, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is saved so the title survives recreation, and the
     * receivers compare it with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Vertical scroll of the track-info description. onSaveInstanceState captures it from the
     * view, onPrepareDialog restores it, and a new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * A uri compared against in hasNewHtml; a live stream whose uri equals it gets its info from
     * empty stream data instead of a remote lookup. Volatile, so a value written on any thread is
     * seen when the UI thread reads it.
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The four permission flags gate the matching context menu entries and are checked again in
     * onContextItemSelected before acting.
     */
    private boolean shareAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean showShareInMenu = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it; the track-info
     * work is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * -1 marks the value as not yet filled; onCreate fills it from AppUtils.getStationId, and the
     * share fallbacks pass it to AppUtils.getAppName.
     */
    int defaultTitleColor = -1;
    /**
     * The pending pair holds the sound kind (1 ringtone, 2 notification, 3 alarm) and the track
     * index across the permission prompt and the write-settings screen; -1 in both means nothing
     * is pending, and each way out of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionValue = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes update a single toast's text instead of
     * making a new one each time.
     */
    private Toast toast = null;
    /**
     * Starting tints, used until applyToolbarColor finds a theme color or is given one.
     */
    private int iconTint = -536870913;
    private int textTint = -536870913;
    /**
     * Cached title view. playTrack and onStop set it back to null, and updatePlaybackUi writes the
     * service's now-playing text only while it is null, so nulling it forces one title refresh.
     */
    private TextView trackTitleView;
    private AdLoader cacheLoader;
    /**
     * On connect, a service that already holds this playlist has its instance adopted, so the
     * activity and the service share one object and one current index. A service with no playlist,
     * or an empty one, receives ours instead. Autoplay then runs only when the service is stopped,
     * or paused on a different playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service instance, and the blocks below test
            // audioService for null before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, so a service that is already playing this playlist
            // shows its state at once.
            updatePlaybackUi();
            // A service found paused on this playlist starts the blinker, so the time label
            // flashes just as it does after a Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist albumPlaylist = audioService.getPlaylist();
                if (albumPlaylist != null && albumPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(albumPlaylist)) {
                        playlist = albumPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance too, so the rows and the
                        // service read the same current index.
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(albumPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // && binds tighter than ||, so this reads as stopped, or (paused and holding a
                // different playlist); a service playing anything, or paused on this playlist, is
                // left alone.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track index wins over the plain pending flag; both are cleared even
                // when canAutoPlay is false, so autoplay is tried only once per launch.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared; audioService and bindRequested keep their values, so
            // onStop still calls unbindService.
            serviceBound = false;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Binding makes the cache service current, sets its working file name, and then merges
            // the activity's own saved cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Radio192415_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag and the loader marks the cache side unbound; the context menu
            // actions then fall back to sending intents to AudioCacheService.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    protected RecyclerView recyclerView;
    /**
     * Builds the share text for one item: its title, then a parenthesised list of the non-empty
     * album, artist and year, then the uri when the item is remote. Example: title "Song", album
     * "Live", artist "Band", empty year, remote uri U gives "Song (Live, Band) U". With an empty
     * title the uri alone is used. Even a null item yields the listening_to text formatted with an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String albumTitle = audioItem.album;
                String artistName = audioItem.artist;
                String albumYear = audioItem.year;
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (albumYear != null && albumYear.length() > 0);
                // The parentheses appear only when at least one of the three parts is present, and
                // commas go only between present parts: title T with only year Y gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += albumTitle;
                        if (hasArtist) {
                            itemTitle += ", " + artistName;
                        }
                        if (hasYear) {
                            itemTitle += ", " + albumYear;
                        }
                    } else if (hasArtist) {
                        itemTitle += artistName;
                        if (hasYear) {
                            itemTitle += ", " + albumYear;
                        }
                    } else  if (hasYear) {
                        itemTitle += albumYear;
                    }
                    itemTitle += ")";
                }
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
                result = itemTitle;
            } else {
                String videoUri = audioItem.uri;
                if (videoUri != null && videoUri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Toggles the time label each tick. titleVisible starts false, so the first tick hides the
     * label and flips the flag to true, and the next tick shows it again. Each caller that stops
     * the blinker also sets the label VISIBLE, so it never stays hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Stores the sound kind and track index first, because the permission callbacks read them
     * back. With storage permission already granted it acts at once and clears the pending pair;
     * otherwise it either explains with a confirm dialog or asks directly, using the kind (1, 2 or
     * 3) as request code so onRequestPermissionsResult can map the answer back.
     */
    private void setRingtoneWithPermission(int which, int index) {
        pendingRequestCode = which;
        pendingPermissionValue = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This which is the dialog button and shadows the method parameter, which
                        // is why the request below passes the pendingRequestCode field rather than
                        // the argument.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192415.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionValue = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionValue = (-1);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionValue = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown at once with the kind as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // request codes: 1 ringtone, 2 notification sound, 3 alarm sound
            switch (which) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action has run, so nothing stays pending.
            pendingRequestCode = -1;
            pendingPermissionValue = -1;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and NOT_LOADED leads to expandPlaylist. onCreate passes 86,400,000 ms (24 hours),
     * or 0 when track info was being shown.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.action.LOAD",
                null, this, Radio192415_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192415_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the service position and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends by itself on pause or stop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the bar takes -1 as given and
                    // the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // With no seek bar the label alone is updated; setTimeText has just looked up
                    // timeCurrentView, so the repost below runs on that label.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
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
     * Receives a finished lookup, possibly off the UI thread, and moves all view work onto the
     * handler. It drops the progress dialog, fills the dialog texts, resets the scroll and shows
     * dialog 2, which onPrepareDialog fills in.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio192415.this.removeDialog(3);
                    String s = System.getProperty("line.separator");
                    String metadata = "";
                    // streamInfo is compared by reference with StreamInfo.empty(); only other
                    // instances add the song title and the statistics block.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            // A reported song title is put under the item title after two line
                            // separators, so the dialog shows the station and then the song.
                            trackInfoTitle = trackItem.title + s + s + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Non-zero status selects the online string. The block then has five
                        // lines: status, current and unique listeners, peak, max, and bitrate.
                        final String s1 = getString((streamInfo.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadata = s1 + s +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + s +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + s +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + s +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = metadata;
                    // Stream info carries no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio192415.this.showDialog(2);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which value, while back or an
     * outside touch reaches the cancel listener; every caller resets the pending permission pair
     * on each path other than OK.
     */
    private void showConfirmDialog(String message,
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
     * Shows pause and hides play only when the argument is true and the service holds this
     * playlist; in every other case play is shown and pause hidden. Example: a Playing broadcast
     * passes true, so pause appears; the Paused and Stopped cases pass false. The buttons are
     * looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean paused) {
        boolean audioPlaying = paused && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (audioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (audioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String newHtml) {
        // False for a null uri or one equal to lastBadHtml; any other uri counts as new.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is
     * left to cancel and no item waits for its info.
     */
    static void resetTrackInfo(Radio192415 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio192415 radio) {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio192415 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Opens the system screen for changing system settings for this package, using request code
     * 50; onActivityResult picks up the stored pair when the user returns. Negative and cancel
     * both clear the pending pair.
     */
    private void requestWriteSettingsPermission(int which, int index) {
        pendingRequestCode = which;
        pendingPermissionValue = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionValue = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionValue = -1;
            }
        });
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be the
     * same object, then stores its name under PLAYLIST_MODE so getPlaylistMode prefers it later.
     * commit writes synchronously. A null or empty message changes the mode silently, as the
     * options menu does.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist albumPlaylist = null;
        if (audioService != null) {
            albumPlaylist = audioService.getPlaylist();
        }
        if (albumPlaylist != null) {
            albumPlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the mode through the service's setter and on the activity's playlist, stores its name
     * under REPEAT_MODE, and toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * Ignores empty messages; the shared toast is created once with empty text, and each later
     * call only swaps its text and shows it.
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
     * Chooses iconTint from the argument or, for -1, from the toolbar theme's primary color; when
     * the theme attribute is missing as well, iconTint keeps its previous value. Play, pause and
     * stop icons are tinted with it through SRC_IN, and the title and time labels take it as text
     * color. onCreate passes -1, and onToolbarSwatchReady passes the contrasting color.
     */
    private void applyToolbarColor(int toolbarColor) {
        // -1 means: take the color from the toolbar theme
        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                iconTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            iconTint = toolbarColor;
        }
        textTint = iconTint;

        final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            textTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), iconTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconTint);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * then either isNonPhoneDevice is true or the type is not a ringtone. Passing all starts
     * SetRingtoneService with the item, the playlist folder and the type; each failed check shows
     * a long toast instead. Example: a notification sound passes the last check regardless of
     * device, while a ringtone needs isNonPhoneDevice to return true.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be set as a ringtone or sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (isNonPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily by setTimeText; the blinker and the progress loop use it only after that
     * lookup.
     */
    private TextView timeCurrentView;
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = ((TextView) findViewById(R.id.time_current));
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index first and then takes the item from the adapter, so a
     * missing adapter or an index the adapter rejects does nothing. With a service reference it
     * hands over the playlist and sends the play action with the index. A bound service only needs
     * the UI refresh; otherwise the same play intent is used to bind. Nothing plays while
     * audioService is null. recyclerView must already exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling the cached title view makes the next updatePlaybackUi take the service's
                // now-playing text.
                trackTitleView = null;
                if (serviceBound) {
                    updatePlaybackUi();
                } else {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private Playlist playlist;
    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other value
     * throws IllegalArgumentException. The callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String buildEventName() {
        // Lower-cases the constant, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist holding only folder, modes and id, registers it with the manager as
     * current, then asks the manager service to fill it from the four resource arrays and save it
     * to the JSON file. The id is the activity's class name, the same id the directly built
     * playlist in onCreate gets. The answer is PLAYLIST_EXPANDED, or an ERROR broadcast with
     * ERROR_EXPANDING; both stop the animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192415_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192415/radio_playlist_56";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        final Playlist listPlaylist = builder.build();
        Radio192415_PlaylistManager.setCurrentPlaylist(listPlaylist);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192415_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192415_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192415_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192415_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192415_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Does nothing before onCreate has found the list. The first call creates the adapter with
     * this activity passed three times; later calls only swap the playlist in, then the saved
     * scroll position is restored. The autoplay flags are consumed here only when the service is
     * already connected; otherwise they wait for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio192415));
        } else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track index wins, as on connection. When neither an index nor the
            // pending flag is set, the method returns early and leaves autoPlayPending untouched.
            if (autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached after either autoplay branch, so the pending flag is spent whether or not a
            // track started.
            autoPlayPending = false;
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service, the new one is handed over without touching its index
        // or state.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Only a service playlist that does not match the activity's current one needs its
                // position carried over; one that is not the same playlist as the new list at all
                // makes the method return and leaves the service as it is.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it still points at the item
                    // the service is playing. Otherwise the item is searched for in the new list,
                    // first as an item and then by uri, and -1 means it was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index the new list rejects, such as -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows can show what is
                // playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A named preference file shared by key name, holding the shuffle and repeat modes; the list
     * scroll position is kept apart, in this activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: the saved PLAYLIST_MODE name, then the activity's playlist, then the service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPlayerPreferences();
        final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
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
     * A missing key gives 0, so the first visit starts at the top of the list.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION), together with the
     * playlist's player state and current index. commit writes synchronously, since onPause calls
     * this.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int scrollIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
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
     * True whenever the service holds this playlist, whatever its state, so a paused or stopped
     * service also counts; the receivers and controls use it to ignore other playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The system-settings write check exists from API 23 (M); earlier versions need no grant, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when there is no TelephonyManager or when its phone type is anything other than
     * PHONE_TYPE_NONE; the ringtone menu entry and ringtone setting both depend on it.
     */
    private boolean isNonPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item the request is only remembered; onCreateOptionsMenu replays it once
     * the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    /**
     * Clears the remembered request even when no item exists, so a later menu creation does not
     * start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    /**
     * Acts only when the service holds this playlist; otherwise the controls are left as they are.
     * The title is taken from the service only while trackTitleView is null, so later calls keep
     * any text set by broadcasts. The progress loop is started only while playing, and the buttons
     * follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles the cache service's records with the playlist items in the background and returns
     * whether any record changed; onPostExecute then redraws the list. The activity field must be
     * set before execute, since every step reads through it. The loop stops early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192415 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // A file counts as present only when NetworkState.isWifi() returns true and the
                // cache service finds a file under the entry's name; queued downloads start only
                // when NetworkState.isDownloadAllowed() returns true.
                final boolean autoCacheWifiEnabled = NetworkState.isWifi();
                final boolean wifiConnected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playerItem;
                    // When the service holds another playlist, every row fails the samePlaylist
                    // tests below, so no row is treated as the current one.
                    if (samePlaylist) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        playerItem = AudioItem.empty();
                    }
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean audioUriIsCurrent = item.isSameAs(playerItem);
                            if (activity.cacheService.isDownloaded(itemUri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                // A cached entry whose file check fails is marked uncached.
                                // Example: a cached entry with an empty file name is uncached on
                                // every pass.
                                if (cacheItem.cached) {
                                    boolean fileOkay = false;
                                    if (autoCacheWifiEnabled) {
                                        fileOkay = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }
                                    if (!fileOkay) {
                                        activity.cacheService.setItemCached(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // a downloaded entry becomes cached or none
                                    boolean fileOkay = false;
                                    if (autoCacheWifiEnabled) {
                                        fileOkay = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }
                                    if (fileOkay) {
                                        activity.cacheService.setItemCached(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are enqueued only for downloadable items that are
                                // not live streams; a PLAYING or STREAMING entry that is not the
                                // service's current item is set to STOPPED.
                                if (wifiConnected &&
                                            state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !audioUriIsCurrent) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (samePlaylist && audioUriIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback state is
                    // written.
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.uri;
                            if (activity.cacheService.isDownloaded(itemUri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean fileOkay = false;
                                    if (autoCacheWifiEnabled) {
                                        fileOkay = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }
                                    if (!fileOkay) {
                                        activity.cacheService.setItemCached(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // a downloaded entry becomes cached or none
                                    boolean fileOkay = false;
                                    if (autoCacheWifiEnabled) {
                                        fileOkay = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    }
                                    if (fileOkay) {
                                        activity.cacheService.setItemCached(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean comes from the boolean doInBackground returns; the adapter is redrawn
            // only when something changed and the task was not cancelled.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the track position, which
     * onContextItemSelected reads back. An invalid position gives an empty menu, and a null item
     * gets the generic header with no track-info entry. The ringtone entry also needs
     * isNonPhoneDevice to return true.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isNonPhoneDevice()) {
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
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192415_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system settings screen. resultCode is not consulted;
     * canWriteSettings decides. When writing is now allowed and a pair is pending, the flow
     * resumes through setRingtoneWithPermission, which still handles the storage permission;
     * otherwise the pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionValue != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop go to the service as its own
     * action intents, and play also hands the playlist over and starts at its current index.
     * Previous and next move the service when it holds this playlist; otherwise they only move the
     * activity's playlist index and redraw the list, with nothing played.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts from the playlist's current index, or index 0 when there is no playlist.
                final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads getPlaylistMode, so the saved preference decides the current state
            // rather than the playlist field; any mode other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode;
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, read from the
            // activity's playlist, and taken as OFF when there is none.
            repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * The item id is the track position and the group id the action. An id of -1, or a group not
     * listed, goes to the superclass; every listed group returns true even when its checks do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The three sound kinds first need the system-settings write grant (requested through
            // request 50 when missing), then the storage permission inside
            // setRingtoneWithPermission; the kind number doubles as request code.
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Sharing builds the text with buildNowPlayingText and falls back to the app
                    // name only when that text is empty; an unknown item or a missing playlist
                    // gives a toast and no share.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultTitleColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; any other row is ignored.
                if (audioService != null && playlist != null) {
                    boolean sameTrack = false;
                    sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    sameTrack = sameTrack && playlist.isCurrentIndex(trackIndex);
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameTrack = false;
                    sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    sameTrack = sameTrack && playlist.isCurrentIndex(trackIndex);
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Resetting progress on the playing track also rewinds the service; for any other
                // row only the cache service's stored progress goes to 0. sameTrack is reused as a
                // changed flag, so the list is redrawn whenever either reset ran.
                if (audioService != null && playlist != null) {
                    boolean sameTrack = false;
                    sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    sameTrack = sameTrack && playlist.isCurrentIndex(trackIndex);
                    if (sameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        sameTrack = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        sameTrack = true;
                    }
                    if (sameTrack) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 6:
                // Only records the item; showDialog(3) leads to onPrepareDialog, which starts the
                // lookup for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Downloads only items that are downloadable and not live streams. With no
                    // bound cache service, a DOWNLOAD intent starts AudioCacheService with
                    // autoplay off; otherwise the bound service queues it directly.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deleting works the same way: a DELETE intent when no cache service is
                        // bound, a direct call otherwise.
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 11:
                // Download-then-play: a PLAY intent for AudioService carries the index, player
                // type, playlist id, manager prefix, optional title and a pending service intent
                // that reloads the playlist file. Both pending intents get fresh request codes
                // from RequestCodes.next(), and since a PendingIntent's identity includes its
                // request code, they stay distinct from earlier ones. The cache service fires the
                // autoplay intent, either bound directly or by being started with the DOWNLOAD
                // intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int pendingIntentReqCode = RequestCodes.next();
                            // A local copy of the field, used while building the autoplay extras.
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;
                            final Intent autoplayIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                            autoplayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                autoplayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192415_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }
                            final Intent reloadIntent = Radio192415_PlaylistManager.createLoadIntent(this, "Radio192415_playlist.json");
                            autoplayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
                            final PendingIntent autoplayPending = PendingIntent.getService(this, pendingIntentReqCode,
                                    autoplayIntent, 0);
                            if (autoplayPending != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayPending);
                                } else {
                                    final Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", autoplayPending);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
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
     * Setup order: inflate the controls, wire the buttons, build the list, restore saved state,
     * read the launch intent, then obtain the playlist, either from the manager or directly. Ads,
     * rotation and tints come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192415_activity_title);

        // inflate the radio controls into the stub
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub !=null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep the id its root has in radio_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);
        // True when a recreated activity was showing track info or had a lookup pending; the
        // playlist load then uses a max age of 0 instead of one day.
        boolean showingShoutcastInfo = false;
        if (defaultTitleColor == -1) {
            defaultTitleColor = AppUtils.getStationId(this);
        }
        if (savedInstanceState != null) {
            showingShoutcastInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingShoutcastInfo;
            // Each key read here must match the one written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingShoutcastInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is put back at once, so the title does not blank out during
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for an intent that might have triggered creation of this activity
        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no explicit track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch not started from a notification asks for autoplay; recreations and
        // notification launches leave playback alone.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        }

        // While the manager is already busy no second request is made; on a fresh start the menu
        // flags are recomputed from the resource arrays, and the animation resumes only for an
        // expansion. The result arrives through the receiver registered in onStart.
        if (Radio192415_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // restore any needed flags for properly rendering the action bar
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192415_track_types,
                        R.array.Radio192415_track_files);
            }
            if (Radio192415_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192415_track_types,
                    R.array.Radio192415_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // go load the playlist
                long maxAge = !showingTrackInfo && !showingShoutcastInfo ? 86400000L : 0L;
                loadPlaylistFile(maxAge);
            } else {
                // A playlist that is not expandable is built straight from the four arrays.
                // refreshTrackList runs at once, and because the service is normally not yet bound
                // then, autoplay waits for onServiceConnected.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192415/radio_playlist_56";
                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio192415_track_files,
                        R.array.Radio192415_track_titles,
                        R.array.Radio192415_track_descriptions,
                        R.array.Radio192415_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Dialog 3 is the indeterminate lookup progress. Cancelling it cancels the task and removes
     * the dialog, so the next showDialog(3) creates a new one and runs onPrepareDialog again.
     * Dialog 2 shows the results, with its content view kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Radio192415.this.removeDialog(3);
                        }
                    }
                });
                return dialog;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // saving the scroll offset and onPrepareDialog stops refilling.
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
                return trackInfoDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share entry is removed unless showShareInMenu is set. The refresh entry is kept and
     * captured only when needRefreshAction is set, and a remembered animation request is then
     * replayed. The three-argument superclass call finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareInMenu) {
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
            if (progressWhenReady) {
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
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels any lookup and drops the service reference; unbinding and unregistering already
     * happened in onStop. Stopping the blinker ends its ticks on the time label.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding, so the list can return to it. The shuffle
     * entries leave handled false and still reach the superclass, and the repeat entries need a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // With a track in the service, the text is its now-playing text (unless empty or equal
            // to no_track) plus the uri of a remote item. Otherwise it is built from the
            // playlist's current item, when there is one. An empty result falls back to the app
            // name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        final String link = currentItem.uri;
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += link;
                        }
                    }
                } else {
                    AudioItem current = null;
                    if (playlist != null) {
                        final int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            current = playlist.getCurrentItem();
                            shareText = buildNowPlayingText(current);
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultTitleColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause gives restoreListPosition a recent row to return to.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields on each showing. Each section's heading,
        // line and text are shown together when its string is non-empty and hidden together
        // otherwise, and an empty title shows track_has_no_title.
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                        if (titleView != null) {
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // We need to update the scroll of the scrollview
                                final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                                if (scrollView != null) {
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
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Each showing of dialog 3 starts one lookup for trackInfoItem. A live stream gets a
            // remote lookup unless its uri equals lastBadHtml, in which case info is shown at once
            // with empty stream data. An asset gets an asset lookup and any other item a stream
            // lookup, and a missing item posts the no-info runnable.
            case 3:
                final AudioItem pendingItem = trackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            trackInfoItem = pendingItem;
                            final RemoteInfoTask.DownloadListener2 callback = new Radio192415RemoteTrackCallback(this, pendingItem);
                            trackInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = pendingItem;
                        final TrackInfoCallback callback = new Radio192415AssetTrackCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                final String relUri = pendingItem.uri;
                                String assetUri = relUri;
                                // Assets are opened relative to the playlist folder, or the
                                // default folder when there is no playlist. Example: folder F and
                                // uri a.mp3 open F/a.mp3; an empty folder leaves the uri as it is.
                                final String folder = playlist != null ? playlist.folder : "Radio192415/radio_playlist_56";
                                if (folder != null && !"".equals(folder)) {
                                    final StringBuilder builder = new StringBuilder();
                                    builder.append(folder).append("/").append(relUri);
                                    assetUri = builder.toString();
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio192415AssetLoadErrorRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio192415NoTrackInfoRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match the sound kinds used when asking. Only a first result of
     * PERMISSION_GRANTED sets the sound, for the stored index; a denial simply ends the flow. The
     * pending pair is cleared after every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status runs the expansion again, SAVED
     * reloads the file with a one-day (86,400,000 ms) max age, and any other status leaves the
     * list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio192415_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the dialog texts and the menu and title state. The description scroll
     * is read from the view only while the dialog is showing; otherwise no offset is saved, and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // We need to update the scroll of the scrollview
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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

    /**
     * Binds once with a START intent; BIND_AUTO_CREATE creates the service if needed, and
     * bindRequested stops a second bind before the connection arrives. The receivers are
     * registered only when null, and onStop nulls them, so a stop and start pair never registers
     * one twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                final Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService keeps its reference through onStop, so on a restart the controls refresh
        // from it before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes to the same file do not overlap.
        if (playlistExpandable && !Radio192415_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags are reset, so the next
        // onStart binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so the next lookups find them again and the next
        // updatePlaybackUi rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 leaves the controls' background alone; the contrasting color is passed
     * on, and -1 there means the toolbar theme decides the tint.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contrastingIconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(contrastingIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // deliberately does not call super
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing shows pause, stops the blinker and keeps the time label visible;
                    // Paused shows play and starts the blinker; Preparing takes the new title and
                    // zeroes the time; Stopped zeroes the bar and time and blanks the title unless
                    // it already reads no_track.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change, so the rows reflect the new
                // playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0 and shows 0:00.
                final int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if (!"com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            final String action = intent.getAction();
            if (!"com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is worked out before the activity's playlist is replaced: false
                // with no service or when the service holds a different playlist, true when the
                // service holds none or the old one. Example: a bound service with no playlist
                // keeps it true.
                boolean samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    final Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && !audioPlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                }
                final Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode newShuffle = getPlaylistMode();
                final Playlist newPlaylist = Radio192415_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // A loaded list is saved back at once, while an expanded one relies on the
                    // SAVE_AFTER_EXPANDING extra sent with the request.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a load the controls are refreshed, and a service paused on this
                    // playlist starts the blinker as on connection.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    final Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && !audioPlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = false;
                    }
                }
                Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffle = getPlaylistMode();
                final Playlist newPlaylist = Radio192415_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager has no playlist to give.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringValue = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    // A STATUS string that is not a PlaylistStatus name makes valueOf throw
                    // IllegalArgumentException.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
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
     * Registers the activity's current playlist with the manager and then starts the SAVE request
     * for the JSON file; the manager's PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192415.PlaylistManager.action.SAVE",
                null,this, Radio192415_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192415_playlist.json");
        Radio192415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set by cacheConnection and null while unbound; the context menu actions send
     * AudioCacheService intents instead when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
}
