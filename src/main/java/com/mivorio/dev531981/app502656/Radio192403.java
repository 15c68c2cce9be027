/*
 * An Android activity that lists a radio playlist, plays its tracks through a bound AudioService
 * and offers per-track actions such as track info, sharing, downloads and setting a track as a
 * ringtone, notification or alarm sound. The playlist is either built directly from resource
 * arrays or loaded and expanded by the Radio192403_PlaylistManager service, whose results return
 * as local broadcasts to PlaylistManagerReceiver. onStart binds the player service and registers
 * three receivers, and onStop saves the playlist, unbinds and unregisters them. The
 * playerConnection callback and refreshPlaylistView both reconcile the activity's playlist with
 * the service's and decide whether to auto-play. Track info runs in two steps: progress dialog 3
 * starts a background lookup, and showTrackInfo then fills the trackInfo fields and opens dialog
 * 2.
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
 * context-menu listener for the list adapter. Every button tap, row tap and long-press therefore
 * lands in onClick, onItemClick, onCreateItemContextMenu or onContextItemSelected below.
 */
public class Radio192403 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getStationId, and the share paths
     * pass it to AppUtils.getAppName when no track text is available.
     */
    int themeIndex = -1;

    /**
     * Holds the last toolbar background colour from onToolbarSwatchReady, which also paints the
     * music_controls bar with it.
     */
    private int toolbarColor;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved under "StatusText" and written back to the view in onCreate. The receiver compares it
     * with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Holds the pending sound request (1 ringtone, 2 notification, 3 alarm) and its track index
     * while asynchronous permission dialogs are open. -1 means nothing is pending. The confirm,
     * cancel and result paths reset both fields together, so they are always either both set or
     * both -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Holds the item whose info is being fetched and the background task fetching it. Dialog 3's
     * cancel listener and onDestroy cancel the task. infoItem is saved as "GettingTrackInfo", so a
     * lookup in progress is known to be pending after recreation.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;
    /**
     * Holds a stream URL. isDifferentFromLastBad compares each live-stream uri with it, and when
     * they match, dialog 3 skips the network lookup and shows empty info instead. It is volatile
     * so a write from another thread is seen by the UI thread. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service instead of being built in
     * place. In that case onStop saves it, onRestart reloads or re-expands it, and the refresh
     * menu action is shown.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once, by
     * the service connection or refreshPlaylistView, and starts track 0 if the player is free.
     */
    private boolean autoPlayOnStart;
    /**
     * Set to true when the framework asks to retain a non-configuration instance and cleared again
     * in onPause.
     */
    private boolean retainingInstance;

    /**
     * The content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Holds the text of dialog 2 in fields rather than in the views, so it survives recreation
     * through the saved-state bundle. A null or empty field hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * ARGB colours that default to white with alpha 0xDF. applyThemeColor replaces them with the
     * theme or swatch colour before the controls are tinted.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * The transport-control views are looked up lazily and cached. onStop clears seekBar so it is
     * looked up again after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound turns true only in onServiceConnected. bindPending covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
     * connection that never completed.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindPending = false;
    private TextView trackTitleView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches for the context menu. onCreateItemContextMenu adds an entry only when its
     * switch is set, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Holds the visibility the next blink tick will apply to the current-time view; the tick flips
     * it each time so the view alternates.
     */
    private boolean blinkVisible = false;

    /**
     * While playback is paused, the timer's runnable toggles the elapsed-time text on and off.
     * stopBlinking halts it and forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Called once binding completes. It stores the service, refreshes the now-playing UI,
     * reconciles playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceRef.get(). The steps below re-check
            // audioService for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isAudioPlayer();
            updateNowPlaying();

            // If the service is already paused on this activity's playlist, the elapsed time
            // starts blinking at once rather than waiting for the next state broadcast.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service has no playlist or an empty one, it is given ours. If it already
            // holds a matching playlist, the activity adopts the service's instance instead, so
            // the current index and player state shown in the list are the ones the service really
            // uses, and the adapter is pointed at that instance.
            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                } else if (playlist.isSamePlaylist(list)) {
                    playlist = list;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                    isCacheEnabled();
                    AudioListAdapter adapter =
                            (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(list);
                }
                isCacheEnabled();

                // && binds tighter than ||, so this reads "stopped, or paused on some other
                // playlist". A track of this playlist that the user paused is therefore never
                // restarted.
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !isPlaylistPlaying();
                // A track index from the launching intent takes priority over the start-of-list
                // auto-play. Both triggers are cleared even when playback was not allowed, so a
                // later rebind does not fire them again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference, and callers
            // test that reference rather than serviceBound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // When the cache service connects, it is told its current data file name and asked to
            // load and merge the activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio192403_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the bound flag and cacheTask are cleared. audioCacheService keeps its
            // reference.
            cacheServiceBound = false;
            cacheTask = null;
            isCacheEnabled();
        }
    };

    /**
     * The activity's own playlist. It is replaced by the service's instance when the service
     * connects with a matching list, and by the manager's list on load or expand broadcasts.
     */
    private Playlist playlist;
    /**
     * A track index to auto-play, taken from the "AutoPlayTrack" intent extra. -1 means none. It
     * is reset after the first attempt.
     */
    private int autoPlayTrack = -1;
    private AdLoader cacheTask;
    /**
     * Each receiver is non-null only while it is registered. onStart creates and registers it only
     * when the field is null, and onStop unregisters it and nulls the field, so the two stay
     * paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Callbacks from
     * background lookups reach the UI through it.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh menu item, or null before the options menu is built or when refresh was removed
     * from it.
     */
    private MenuItem refreshItem;
    /**
     * needRefreshAction keeps the refresh item in the menu. startProgressWhenReady records a
     * progress request made before the menu existed. Both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * True while dialog 2 is showing. Its OK and cancel handlers clear it, and onCreate uses it to
     * load the playlist with max age 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;

    /**
     * Ticks about once a second while the service is playing: it writes the position to the seek
     * bar and time text and re-posts itself. When playback is no longer playing it simply stops
     * re-posting, so no explicit removal is needed. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    isAudioPlayer();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", artist "Ann", album empty and
     * year "1999" give "Song (Ann, 1999)". A remote item gets " " and its uri appended. Without a
     * title, the uri alone is used. The result is then formatted into the listening_to string, so
     * even a null item yields that string with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The opening bracket is added once if any of the three fields exists, and each
                // branch below closes it. Missing parts are skipped without leaving stray
                // separators.
                if (hasArtist || hasAlbum || hasYear)
                    title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                    title += ")";
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                    title += ")";
                } else if (hasYear) {
                    title += year;
                    title += ")";
                }
                description = title;
                if (item.isRemote()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. Without it, the method either shows
     * a rationale dialog whose OK asks again, or asks directly, and onRequestPermissionsResult
     * resumes the flow. If permission is already held, the track is set at once and the pending
     * fields are cleared.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; the permission
                // is requested again if the user agrees.

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request is sent with permissionRequestCode, which
                                        // still holds the requestCode stored at entry, so
                                        // onRequestPermissionsResult receives 1, 2 or 3 and can
                                        // map it to a sound type.
                                        ActivityCompat.requestPermissions(Radio192403.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // The callback method gets the result of the request.
            }
        } else {
            // Request codes map to RingtoneManager types here and again in
            // onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm. Any other code does
            // nothing but is still cleared.
            switch (requestCode) {
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is handed to the
     * manager as a millisecond value. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.action.LOAD",
                null, this, Radio192403_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192403_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The final step of a lookup, called by the result handlers and by dialog 3's fallbacks. It
     * clears the lookup state, then posts to the main thread, so it may be called from a
     * background callback. There it dismisses progress dialog 3, fills the trackInfo fields and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The info is compared with StreamInfo.empty() by reference. For real info,
                    // the station title and song title are separated by a blank line; for example
                    // "Station" and "Tune" become "Station", an empty line, then "Tune". Online or
                    // offline status, listeners, peak, max and bitrate each take one line of the
                    // status text.
                    if (info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        String line1;
                        if (info.getSongTitle().length() > 0) {
                            line1 = item.title + sep + sep + info.getSongTitle();
                        } else {
                            line1 = item.title;
                        }
                        trackInfoTitle = line1;
                        String line2 = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + sep;
                        String line3 = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + sep;
                        String line4 = getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + sep;
                        String line5 = getString(R.string.metadata_max_listeners,
                                info.maxListeners) + sep;
                        String line6 = getString(R.string.metadata_bitrate, info.bitrate);
                        String description =
                                line2 + line3 + line4 + line5 + line6;
                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here, so those sections are emptied
                    // and onPrepareDialog hides them. The scroll resets so the new info opens at
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    void resetTrackInfo() {
        infoTask = null;
        infoItem = null;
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
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back and outside touches, so every way out of the dialog reaches one of the
     * two.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * The pause button shows only when the caller says the player is playing and the service is
     * playing this activity's playlist. If the service is busy with another playlist, the play
     * button shows instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist object, because
     * they can be different instances, then stores its name under "PLAYLIST_MODE", where
     * getPlayMode reads it back with valueOf.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPrefs();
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
     * Pushes the repeat mode to the service and the local playlist, stores its name under
     * "REPEAT_MODE", and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * A null or empty message shows nothing. Otherwise the shared Toast is created on first use
     * and retargeted with the new text.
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

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a row that has lost its adapter position, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        String eventName = getEventName();
        String params = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row position as the item id. onContextItemSelected decodes both. The ringtone
     * entry also needs phone hardware.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && phoneDevice())
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * From API 23 on, changing system sounds needs the separate write-settings grant. Earlier
     * versions count as granted.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Reports a phone unless the telephony service says PHONE_TYPE_NONE. A missing
     * TelephonyManager is treated as a phone.
     */
    private boolean phoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio192403_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Whether changes to the custom window color should be handled automatically
     * by this activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return an array of parent activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentNames =
                getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    /**
     * True if this activity is a detail activity, false if it is not.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Verify that the parent activity is accessible from this activity
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    /**
     * Whether the toolbar (appbar) should be shown on this activity
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the system write-settings screen. The grant is checked again rather
     * than trusting resultCode. If it was granted and a request is pending, the flow continues to
     * the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the write settings request started in requestWriteSettings()
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means "use the theme": the accent becomes the primary colour of the toolbar theme when
     * one is set, and otherwise keeps its last value. secondaryColor is derived from that accent.
     * Only accentColor tints the play, pause and stop icons and colours the title and time text.
     */
    private void applyThemeColor(int customColor) {
        if (customColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                customColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = customColor;
            }
        } else {
            accentColor = customColor;
        }
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(accentColor);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order, each with its own toast on failure: external storage mounted,
     * playlist present, valid index with an item, not a live stream, and, for the ringtone type
     * only, a phone device. The job then goes to SetRingtoneService with the item, the playlist
     * folder and the type. Its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAs(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!phoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the UI, restores saved state, decides the playlist source and auto-play, and
        // finally tints the controls. The playlist is either loaded asynchronously through the
        // manager service or built in place from resource arrays.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio192403_activity_title);

        // Inflates the radio controls into the stub. NO_ID lets the inflated layout keep its own
        // root id instead of taking a new one from the stub.
        ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are wired only if the inflated layout contains them. play, pause and stop
        // all call back into onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls below dereference it directly.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1)
            themeIndex = AppUtils.getStationId(this);

        Intent intent;

        boolean showingOrGettingTrackInfo = false;

        // A saved infoItem means a lookup was still running, so it counts like an open info dialog
        // for the max-age choice below. The saved scroll offset defaults to 0.
        if (savedInstanceState != null) {
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
                showingOrGettingTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play on start applies only to a cold start: a recreated activity or a launch from
        // the notification leaves playback alone.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is not already busy, an expandable playlist is loaded through it. If
        // dialog 2 is open or a lookup is pending, max age 0 is passed instead of 24 hours. A
        // non-expandable playlist is built here from four parallel resource arrays and shown at
        // once.
        if (!Radio192403_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192403_track_types,
                    R.array.Radio192403_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ?
                        86400000L /* 24 hours */ : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192403/radio_playlist_45";
                builder = builder.fromResources(this,
                        R.array.Radio192403_track_files,
                        R.array.Radio192403_track_titles,
                        R.array.Radio192403_track_descriptions,
                        R.array.Radio192403_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // If the manager is already busy, the restored flags are kept on recreation and
            // recomputed only on a fresh start. The refresh spinner is shown while an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192403_track_types,
                        R.array.Radio192403_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Still loading. If we are expanding then show refresh progress
            if (Radio192403_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when the activity is created.
        WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: this method runs once per id and onPrepareDialog runs on every show. Dialog
     * 2 keeps its inflated view in trackInfoView for later filling. Dialog 3 is the lookup
     * spinner; cancelling it stops the task and removes the dialog, so the next showDialog(3)
     * builds a new one and a new lookup starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case 2: {
                // Track information
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case 3: {
                // Progress while the track information is retrieved
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;

                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar only when shareActionAllowed is set and is
     * otherwise removed. The refresh item is kept only for expandable playlists. A spinner
     * requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionAllowed) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Load the ads that were not loaded at startup
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup so its callback does not show dialogs on a destroyed activity, and
     * stops the blink timer.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Menu actions. Shuffle changes leave result false, so the super class also sees them. Repeat
     * changes are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Saves the scroll position before the playlist is expanded again in the background,
            // so the list returns to the same spot when it is refreshed.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String params = getActivityTitleForAnalytics();
                result = true;
                break;

            // The share text comes first from the service's now-playing text (unless it is the
            // no_track placeholder) plus a remote uri, otherwise from the playlist's current item
            // via describeTrack, and finally from the app name when both are empty.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String activityTitle = AppUtils.getAppName(this, themeIndex);
                    message = getString(R.string.listening_to, activityTitle);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;

            default:
        }

        // Unhandled items, and handled shuffle items, fall through to the super class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position is saved on every pause, so refreshPlaylistView can restore it
        // later.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2: the title falls back to track_has_no_title, and each section's heading, divider
     * line and text are shown only when its field is non-empty. Dialog 3: the lookup itself starts
     * here, so each showDialog(3) begins with the infoItem set just before.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View oxView, line;
                    TextView textView;
                    oxView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    line = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (oxView != null)
                            oxView.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (oxView != null)
                            oxView.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    oxView = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (oxView != null)
                            oxView.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (oxView != null)
                            oxView.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    oxView = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (oxView != null)
                            oxView.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (oxView != null)
                            oxView.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    oxView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (oxView != null)
                            oxView.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (oxView != null)
                            oxView.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    oxView = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (oxView != null)
                            oxView.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the ScrollView has not been laid
                                // out with the new text yet; scrolling immediately would be
                                // clamped to zero.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (oxView != null)
                            oxView.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // Retrieve the track information in the background
                final AudioItem item = infoItem;
                if (item != null) {
                    // Live streams are queried over the network unless their uri matches
                    // lastBadHtml, in which case the dialog shows empty info without a request.
                    if (item.type.isLiveStream()) {
                        boolean getInfo = isDifferentFromLastBad(item.uri);
                        if (getInfo) {
                            infoItem = item;
                            Radio192403TrackResolveListener resultHandler =
                                    new Radio192403TrackResolveListener(this, item);
                            RemoteInfoTask remoteTask = new RemoteInfoTask(resultHandler);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            StreamInfo info = StreamInfo.empty();
                            showTrackInfo(item, info);
                        }
                    } else {
                        infoItem = item;
                        final Radio192403TrackInfoLoadedCallback resultHandler =
                                new Radio192403TrackInfoLoadedCallback(this, item);
                        // Assets are opened by a path relative to the playlist folder. For
                        // example, folder "Radio192403/radio_playlist_45" and uri "a.mp3" open
                        // "Radio192403/radio_playlist_45/a.mp3". When the folder is null or empty,
                        // the uri is used alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                String assetPath = playlist != null ? playlist.folder : "Radio192403/radio_playlist_45";
                                if (assetPath != null && !"".equals(assetPath)) {
                                    path = assetPath + "/" + path;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            StreamInfo info = StreamInfo.empty();
                                            showTrackInfo(item, info);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask =
                                    new StreamInfoTask(resultHandler);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, the spinner is removed in a posted runnable, after
                    // it has finished being shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * An empty grantResults array, as when the request is interrupted, counts as denied. Only a
     * grant for codes 1 to 3 goes on to setTrackAs with the stored track index; the pending fields
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int requestType = -1;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestType = RingtoneManager.TYPE_RINGTONE;
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestType = RingtoneManager.TYPE_ALARM;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        if (requestType != -1) {
            setTrackAs(permissionTrackIndex, requestType);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Coming back from the background with an expandable playlist: if the manager's last status is
     * EXPANDED, expansion runs again; if it is SAVED, the playlist is reloaded with a 24-hour max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192403_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * The scroll offset is read live from dialog 2 before saving. The keys match those read in
     * onCreate; "GettingTrackInfo" is written only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (infoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", infoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View parent = trackInfoView
                    .findViewById(R.id.scrollview);
            if (parent != null) {
                trackInfoScrollY = parent.getScrollY();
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

    /**
     * Called when the Activity becomes visible. Binds the audio service and
     * registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE starts the service with player type 3. bindPending blocks
        // a second bind while the first has not connected yet.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The filter lists the state, position, now-playing text, track-change and error
        // broadcasts that AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Receives the outcome of the SetRingtoneService job started by setTrackAs.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Receives load, not-loaded, saved, expanded and error results from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Brings the now-playing UI up to date, provided the service is already connected from an
        // earlier start.
        updateNowPlaying();
    }

    /**
     * Called when the Activity is no longer visible at all. Stop updates and
     * disconnect.
     */
    @Override
    public void onStop() {
        // An expandable playlist is saved here unless the manager is already saving or expanding.
        // The unbind also covers a bind still pending, since the connection is registered from the
        // moment bindService is called. The cached view references are dropped so they are looked
        // up again after the next start.
        super.onStop();
        if (playlistExpandable && !Radio192403_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Acts only when the service is playing this activity's playlist. The title is rewritten only
     * when trackTitleView is null, which playTrack and onStop arrange. The progress ticker starts
     * if the service is playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The transport controls. When the service is not on this playlist, prev and next only move
     * the local selection and redraw the list. The shuffle and repeat indicators toggle or cycle
     * the modes and confirm the change with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            boolean absorb = false;
            int id = v.getId();
            if (id == R.id.play) {
                // Play the current track of the playlist
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getEventName();
                    String params = getActivityTitleForAnalytics();
                    absorb = true;
                }
            } else if (id == R.id.pause) {
                // Pause the currently-playing track.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    absorb = true;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    absorb = true;
                }
            } else if (id == R.id.prev) {
                // Go to the previous track
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    absorb = true;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Advance to the next track in the playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    absorb = true;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlayMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist it is treated as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                }
            }

            if (absorb) {
                return;
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action, as set up in
     * onCreateItemContextMenu. An id of -1 is not a track entry and goes to the super class. Sound
     * actions first need the write-settings grant, then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent = null;
            boolean performed = false;
            switch (item.getGroupId()) {
                case 6: {
                    // Track information
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            infoItem = audio;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;

                case 4: {
                    // Share
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                String message = describeTrack(item1);

                                if (message.length() == 0) {
                                    String title = AppUtils.getAppName(this, themeIndex);
                                    message = getString(R.string.listening_to, title);
                                }
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                intent = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Download-then-play: a PendingIntent that plays this index on AudioService is
                // built, carrying the playlist id, the manager key prefix, the title and a
                // PendingIntent that reloads the saved playlist. It is handed to the bound cache
                // service, or sent with a DOWNLOAD intent when that service is not bound. Fresh
                // request codes keep these PendingIntents from replacing each other.
                case 11: {
                    // Download the track and play it when the download is done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist curItems = playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (curItems != null) {
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID",
                                        curItems.id);
                            }
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio192403_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio192403_PlaylistManager.createLoadIntent(this,
                                    "Radio192403_playlist.json");
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent intentHandler =
                                    PendingIntent.getService(this, requestCode, intent, 0);
                            if (intentHandler != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false, true, intentHandler);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                            intentHandler);
                                    startService(downloadIntent);
                                }
                                performed = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Plain download, either queued on the bound cache service or sent with a DOWNLOAD
                // intent with auto-play off. Live streams and non-downloadable items are skipped.
                case 12: {
                    // Download the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13: {
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15:
                    playTrack(trackIndex);
                    performed = true;
                    break;

                // Pause and stop act only when this row is the current track of the playlist the
                // service holds. Auto-play is switched off first, so the service does not move on
                // by itself.
                case 16:
                    // Pause the track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop the track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewinds the service if this row is its current track, and clears the saved
                // progress in the cache service when it is bound. The list redraws only if
                // something changed.
                case 18:
                    // Reset the playback position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly through the bound service, or through a DELETE
                // intent otherwise.
                case 19: {
                    // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
            // The analytics values are computed only for actions that played or downloaded a
            // track.
            if (performed) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * A background colour of -1 leaves the controls bar unpainted. The text colour goes through
     * applyThemeColor, where -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout setView =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (setView != null)
                setView.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view to be used for rendering the activity's user
     * interface.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Handles results from the playlist manager. Load and expand results replace the activity's
     * playlist with the manager's current one and re-apply the persisted shuffle mode, with repeat
     * set to OFF.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean reloaded = true;
            if ("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The new playlist is handed to the service only when the
                // service has no other playlist
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reloaded = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlayMode();
                Playlist list = Radio192403_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // setPlaylistTrack keeps the service's current track selected in the new list
                    // before the view and the saved file are updated.
                    setPlaylistTrack(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // reloaded can be true only when audioService is non-null, so the dereference
                    // is guarded.
                    if (reloaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isVideoPlayer();
                    isAudioPlayer();
                    updateNowPlaying();

                    // Start blinking while paused
                    if ((audioService != null) && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded, start expanding
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but without savePlaylist here; expandPlaylist already
                // asked the manager to save after expanding. The refresh spinner is stopped either
                // way.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reloaded = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlayMode();
                Playlist list = Radio192403_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setPlaylistTrack(playlist);
                    refreshPlaylistView();

                    if (reloaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws on a name that is not a
                // PlaylistStatus. Only ERROR_EXPANDING stops the spinner.
                String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * All service broadcasts are ignored unless the service is playing this activity's playlist,
     * so another screen's playback does not change these controls.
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
                // The state extra must name a PlaybackState; valueOf throws on null or an unknown
                // name. After any state change the list is redrawn so row indicators follow.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopping resets the progress and clears the title, unless the title already
                    // shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isVideoPlayer();
                        isAudioPlayer();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the play button visible and blinks the elapsed time until
                    // another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0. Without a seek bar, only the time text is
                // updated.
                int position;
                if (seekBar != null) {
                    position =
                            intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    isAudioPlayer();
                    position =
                            intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                // Empty now-playing text shows the no_track placeholder. While the player is
                // stopped, new text is blanked unless the title already shows that placeholder.
                String state = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                if (state == null || state.length() == 0) {
                    state = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            state = "";
                        }
                    }
                }
                setTrackTitle(state);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk, and
     * marks the service's current item as playing, streaming or paused. activity must be assigned
     * before execute, because doInBackground dereferences it. A true result means at least one
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio192403 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist list = activity.playlist;
            boolean change = false;
            if (list != null &&
                    activity.audioCacheService != null) {
                // A cached file counts only on Wi-Fi and only if it exists on disk. Queued
                // downloads are re-sent only when NetworkState allows downloading.
                boolean cacheUsable = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistPlaying =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    AudioItem selectedItem = playlistPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean match = item.isSameAs(selectedItem);
                            // A record flagged cached whose file is gone loses the flag. A
                            // DOWNLOADED record without the flag either gains it, when the file
                            // exists, or drops back to NONE.
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean cached = cacheUsable &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemCached(key, false);
                                        change = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = cacheUsable &&
                                                activity.cacheFileExists(cacheItem.fileName);
                                        if (cached) {
                                            activity.audioCacheService.setItemCached(key, true);
                                        } else {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        change = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !match) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        change = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED
                            // from the live player state. Other states leave its record as it is.
                            if (playlistPlaying) {
                                if (match) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                        }
                                        change = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                        change = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Go through entire queue
                    int maxIndex = activity.playlist.size();
                    for (int i = 0; (i < maxIndex) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(key);
                                boolean cached;
                                if (cacheItem.cached) {
                                    cached = cacheUsable &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (cached) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    cached = cacheUsable &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemCached(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                change = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return change;
        }

        @Override
        protected void onPostExecute(Boolean change) {
            if (!isCancelled() && change)
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names used in toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = -1;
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
        String name = getString(resId);
        return name;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * The time view is looked up lazily, so this is safe to call before the controls exist; the
     * text is then dropped.
     */
    protected void setTimeText(final String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The timer stops only when the time view exists, and the view is forced visible so it is not
     * left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The current index is set before the item is read from the adapter. If the adapter has no
     * item for that index, or the service is not connected, nothing is played. Clearing
     * trackTitleView makes updateNowPlaying rewrite the title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI once the connection arrives.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * A stored mode name wins; valueOf throws if the stored name is not a ShuffleMode. Without
     * one, the mode comes from the local playlist, then from the service, and finally defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The manager is seeded with an empty playlist that has the same folder, id and modes, then
     * sent the four resource-array ids and the JSON file name with save-after-expanding on. The
     * spinner starts at once; PLAYLIST_EXPANDED or ERROR stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192403_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192403/radio_playlist_45";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio192403_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192403_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192403_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192403_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192403_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192403_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Before the menu exists, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A null url counts as the same as the last bad one, so no lookup is started for it.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean different = url != null && !url.equals(lastBadHtml);
        return different;
    }

    /**
     * The path comes from the cache service, so without a bound service no file counts as present.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded list to the service while keeping its current track selected. If the
     * service's list matches neither the old activity playlist nor the new list, nothing is handed
     * over. The track is found by item first, then by uri; for example, a reloaded item equal in
     * uri only is still found by indexOfUri. The player state is copied onto the new list.
     */
    private void setPlaylistTrack(Playlist list) {
        if (audioService != null && list != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches((Object) playlist)) {
                    if (!current.isSamePlaylist(list)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new list
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap its playlist. After the saved scroll position is restored, the same auto-play rule
     * as the service connection applies.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio192403));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Shuffle and repeat preferences live in a named file. The list position and player state use
     * this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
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
     * True only when both sides exist and the service's playlist matches this activity's. Most UI
     * updates from the service are gated on it.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * The manager's static current playlist is set before the SAVE intent is started, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192403.PlaylistManager.action.SAVE",
                null, this, Radio192403_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192403_playlist.json");
        Radio192403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static boolean isVideoPlayer() {
        return false;
    }

    private static boolean isAudioPlayer() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }
}
