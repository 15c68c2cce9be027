/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService for playback.
 * A playlist manager service loads, expands and saves the list, and cache and ringtone services
 * handle downloads and system sounds. onCreate either builds the list from resource arrays or asks
 * the manager for it; the manager answers by local broadcast, and PlaylistManagerReceiver swaps
 * the list in, syncs it with the service and redraws. onStart binds and registers the receivers
 * and onStop undoes both, while service broadcasts drive the play/pause buttons, title and time
 * label. Track info runs from a progress dialog through a background task into a details dialog.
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
 * Acts as click listener for the transport buttons and as the adapter's row-click and context-menu
 * listener; row positions from the adapter reach playTrack and onContextItemSelected as playlist
 * indexes.
 */
public class Radio122562 extends MivorioActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * These four flags gate the ringtone, notification, alarm and share entries twice:
     * onCreateItemContextMenu adds an entry only when its flag is set, and onContextItemSelected
     * ignores the matching group id unless the flag is set.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it to the action bar; when
     * false it removes the item from the menu.
     */
    private boolean shareInActionBar = false;
    /**
     * -1 means the station id has not been looked up yet; onCreate fills it once from
     * AppUtils.getStationId, and both share paths pass it to AppUtils.getAppName for their
     * fallback text.
     */
    int accentColorId = -1;
    /**
     * All three receivers are registered through this in-process manager in onStart and
     * unregistered in onStop, so they only hear broadcasts sent inside the app while the screen is
     * started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent.
     * Whichever of onServiceConnected or refreshList first has both a playlist and a service
     * consumes it and resets it to -1, so it plays at most once per instance.
     */
    private int autoPlayTrack = -1;
    private boolean retaining;
    /**
     * Remember which sound type (1, 2 or 3) and which row a permission flow is for while the user
     * is in a dialog or the system settings screen; -1 in both means no flow is pending, and
     * onActivityResult only retries when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Ids passed to showDialog; the same values select the branches in onCreateDialog and
     * onPrepareDialog, and removeDialog uses them to drop a cached dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WORKING = 3;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshNeeded decides whether the refresh menu item survives onCreateOptionsMenu,
     * refreshStartPending remembers a showRefresh call made before that item existed, and
     * playlistExpandable marks a list that comes from the playlist manager rather than straight
     * from resources. All three are saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    private boolean refreshStartPending;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * True while the details dialog is up; onPrepareDialog fills that dialog only when this is
     * set, and the dialog's OK button or a cancel clears it.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    /**
     * Scroll offset of the details dialog, read from the live view in onSaveInstanceState and
     * reapplied by onPrepareDialog once the content has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Text for the details dialog sections; a null or empty value hides its section. Each is saved
     * and restored under its own key so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private AdLoader trackInfoLoader;
    /**
     * The item whose info lookup is under way. It is saved as a parcelable, so a recreated
     * activity that finds it treats the lookup as still running and forces a fresh playlist load.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task; a cancel of the progress dialog or onDestroy cancels it with
     * interruption allowed, and showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's uri with this value: on a match onPrepareDialog skips the
     * remote lookup and shows the title alone. It is saved and restored under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    /**
     * The list this screen shows. It can be the very object the service holds, since
     * onServiceConnected adopts the service's copy of an equal list; then index and mode changes
     * made here reach the service too.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch whose intent was not flagged fromNotification; the first moment
     * with both a list and a bound service then starts track 0, unless autoPlayTrack names a
     * track.
     */
    private boolean autoPlayPending;
    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing a second toast behind it.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Tint for the transport controls and labels; applyToolbarColor replaces these whenever the
     * toolbar theme or a swatch supplies a color, otherwise the current value is kept.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Looked up lazily; only the Stopped branch of the service receiver searches for it, other
     * paths use it only when already found, and onStop clears it.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBinding marks a bind request that has not connected yet, so onStart does not bind a
     * second time; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Which visibility the next blink tick gives the time label; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread where views may be touched.
     */
    private final Handler handler = new Handler();
    // Display rotation at creation time
    private int displayRotation = -1;

    /**
     * Codes 1 to 3 double as the sound type in setAsSound and pendingRequestCode, and
     * onRequestPermissionsResult maps them back to RingtoneManager types; 50 identifies the return
     * from the write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. loadPlaylist and onRestart pass it as the
     * MAX_AGE_MILLISECS extra; onCreate passes 0 instead when it wants a fresh load.
     */
    private static final long LOAD_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Connection to AudioService. On connect it takes the service, refreshes the now-playing
     * display, settles which playlist object both sides use, and then runs any pending auto-play
     * exactly once.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The service is taken from the binder's serviceRef; the null checks that follow allow
            // for get() returning null.
            audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
            serviceBound = true;
            // Runs before the list handover, so it only shows anything when the service already
            // holds a list equal to this one.
            updateNowPlaying();
            // A service already paused on this list restarts the blinking time label that marks
            // the paused state.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this activity's list without
                // starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // For an equal list the activity adopts the service's object and points the
                    // adapter at it, so current index and player state live in one object instead
                    // of two drifting copies.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Auto-play must not override a session the user paused on this same list.
                // Example: stopped gives true; paused on another playlist gives true; paused on
                // this one gives false and leaves it paused.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A specific track from the intent wins over autoPlayPending, and both are cleared
                // even when canAutoPlay is false, so refreshList will not try again later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Fresh launch without a requested track: start index 0 once, under the same
                // canAutoPlay rule.
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio122562_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Tick action for BlinkTimer, which runs while playback is paused: the service receiver starts
     * it on Paused and stops it on Playing, Preparing and Stopped, and onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Blink the time label
                    if (currentTimeView != null) {
                        // Alternates each tick: with blinkVisible true the label is shown, then
                        // the flag flips and the next tick hides it.
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying() is
     * true, so a pause or stop ends the loop; updateNowPlaying starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Posting through the seek bar or through the time label gives the same
                    // one-second delay on the UI thread; which view is used depends only on
                    // whether the seek bar has been found.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122562_activity_title);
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

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share line for one item, dropping missing parts: title "Jazz", empty artist,
     * album "Live" and year "1999" give "Jazz (Live, 1999)". A remote item gets a space and its
     * uri appended. With no title the uri alone is used, and a null item gives an empty title. The
     * result is always wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Append the uri for remote items
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            } else {
                String filename = audioItem.uri;
                title = "";
                if (filename != null && filename.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, title);
        return nowPlaying;
    }

    /**
     * Storage step of setting a track as a system sound. The type doubles as the permission
     * request code so onRequestPermissionsResult can finish the same job; with permission already
     * granted it maps the type to a RingtoneManager constant and acts at once.
     */
    private void setAsSound(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // Check if we have write permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not granted yet: either explain first or ask directly; in both cases the answer comes
        // back to onRequestPermissionsResult under the type's code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The system reports that an explanation is due, so the request is only made after the
            // user accepts the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission
                int messageId = R.string.file_save_permission_request;
                showPermissionDialog(getString(messageId),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Show the system permission request dialog
                                    ActivityCompat.requestPermissions(Radio122562.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining drops the pending job, so onActivityResult cannot
                                    // retry it later.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission
            switch(type) {
            // An unknown type matches no case and sets nothing, and the pending job is still
            // cleared below.
            case PERMISSION_REQUEST_ALARM:
                setAsAudio(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsAudio(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_RINGTONE:
                setAsAudio(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            // The job finished synchronously in setAsAudio, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the list saved in "Radio122562_playlist.json",
     * passing maxAge along. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the latter makes the receiver expand the list from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.action.LOAD",
                null, this, Radio122562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio122562_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // A result broadcast while the receiver is unregistered is not delivered; onRestart then
        // looks at the manager's saved status instead.
        startService(intent);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Final step of a track info lookup. Its UI work is posted to the handler, so any caller
     * thread will do. It closes the progress dialog, fills the trackInfo fields from the item and
     * the stream info, and opens the details dialog, which onPrepareDialog then fills.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        // Done getting stream info
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        final AudioItem theItem = item;
        final StreamInfo theInfo = info;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WORKING);
                    // No info, or the StreamInfo.empty() value this class passes when there is
                    // nothing to add: only the item title appears and the stream section stays
                    // hidden.
                    if (theInfo == null || theInfo == StreamInfo.empty()) {
                        trackInfoTitle = theItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune".
                        if (theInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = theItem.title + newLine + newLine +
                                    theInfo.getSongTitle();
                        } else {
                            trackInfoTitle = theItem.title;
                        }
                        // Builds the stream section line by line: online or offline (a non-zero
                        // status counts as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        String info = getString(theInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine;
                        info += getString(
                                R.string.metadata_current_listeners,
                                theInfo.currentListeners,
                                theInfo.uniqueListeners)
                                + newLine;
                        info += getString(R.string.metadata_peak_listeners,
                                theInfo.peakListeners)
                                + newLine;
                        info += getString(R.string.metadata_max_listeners,
                                theInfo.maxListeners)
                                + newLine;
                        info += getString(R.string.metadata_bitrate,
                                theInfo.bitrate);
                        trackInfoShoutcast = info;
                    }
                    // Cleared so onPrepareDialog hides the artist, album and year sections; the
                    // scroll offset resets so new text opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // The first showDialog for this id goes through onCreateDialog; every show
                    // goes through onPrepareDialog.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(theItem.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is
     * left to cancel and no item waits for its info.
     */
    static void clearTrackInfoState(Radio122562 radio) {
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio122562 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio122562 radio) {
    }

    /**
     * Sets the shuffle mode on this activity's list and on the service's list, then stores the
     * mode name under PLAYLIST_MODE, where getPlaylistMode reads it back. commit() writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        // The service's list may be a different object from this activity's, so both are set.
        Playlist depth = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (depth != null) {
            depth.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String shuffleModeName = newMode.name();
                editor.putString("PLAYLIST_MODE", shuffleModeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat mode: the service is told through setRepeatMode,
     * this activity's list is set directly, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = newMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; cancelling the
     * dialog, for example with back, goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause once both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A service playing some other list still counts as not playing here, so this screen
        // offers play.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise the name is resolved by
     * getCachePath and checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Writing system settings is granted on a system screen, not in a runtime permission dialog,
     * so after the explanation the user is sent there; onActivityResult with code 50 then resumes
     * the pending job.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int requestText = R.string.write_settings_permission_request;
        showPermissionDialog(getString(requestText),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Show the system write settings request dialog
                            Intent newIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri selects which app's setting the screen shows.
                            newIntent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                            startActivityForResult(newIntent, REQUEST_WRITE_SETTINGS);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping its current track where possible
    private void syncWithAudioService(Playlist newList) {
        // Nothing happens without a bound service or without a new list.
        if (audioService != null && newList != null) {
            Playlist depth = audioService.getPlaylist();
            if (depth != null) {
                Playlist.prepare();
                // Called after playlist already points at newList. A service list that matches it
                // needs no index carry-over; otherwise only a list passing isSamePlaylist
                // continues, and one for another playlist returns here, leaving the service's list
                // untouched.
                if (!depth.matches((Object) playlist)) {
                    if (!depth.isSamePlaylist(newList)) {
                        return;
                    }
                    // Keeps the service's index if it still names the item being played; otherwise
                    // the playing item is looked up in the new list, first with indexOf, then by
                    // uri. Example: the playing item sat at 4 in the old list and at 2 in the new
                    // one, so 2 becomes current.
                    int trackIndex = depth.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(depth.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // -1, or any index outside the new list, leaves the new list's own current
                    // index.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the new list report the same playing or paused state the
                // service is in.
                newList.playerState = audioService.getState();
            }
            // Reached when the service had no list or held the same playlist, so the service
            // switches to the new object.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast is created once and its text
     * replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio122562.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Colors the transport controls. -1 asks for the toolbar theme's primary color; when the theme
     * attribute is missing, primaryColor keeps its previous value. Play, pause and stop are tinted
     * with SRC_IN so only their shapes take the color, and the title and time labels use it as
     * text color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils
                        .getThemedContext(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primary and is replaced by the theme's secondary color,
        // derived from primary, when the theme exists.
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        // These locals shadow the fields of the same names, so the cached button fields are left
        // as they are.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of setting a sound. Checks run in order and each failure shows a long toast and
     * returns: storage mounted, a playlist, a valid index, not a live stream, and a phone for the
     * ringtone type. The work itself goes to SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setAsAudio(int trackIndex, int type) {
        // Check for media mounted here
        if (!isExternalStorageMounted()) {
            int message = R.string.unable_to_set_no_external_storage;
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(message, typeName), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist depth = playlist;
        if (depth == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An invalid index yields null and the generic could-not-get-item message.
        AudioItem item = depth.isValidIndex(trackIndex) ? depth.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams are refused for every sound type.
        if (item.type.isLiveStream()) {
            int message = R.string.unable_to_set_live_stream;
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(message, typeName), Toast.LENGTH_LONG).show();
            return;
        }
        // Without a phone only the ringtone type is refused; notification and alarm sounds still
        // go ahead. hasPhone counts a missing TelephonyManager as a phone.
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            int message = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", depth.folder);
        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts playing a row. The list's current index is set first, even if nothing plays
     * afterwards; the item is read back through the adapter, and without an item or a service
     * nothing more happens. The list goes to the service before the play intent so TRACK_INDEX
     * refers to it.
     */
    private void playTrack(int index) {
        Playlist depth = playlist;
        if (depth != null) {
            depth.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;   // Null this so we get a new one
            // Not yet bound: bind with the same play intent and return; onServiceConnected updates
            // the display once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so saved state and the stop
     * handling still see the latest text.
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
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, and the callers here only pass the three RingtoneManager
     * constants.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a job is
     * pending, setAsSound reruns it; if still refused, the job is dropped. Every result also
     * reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Can we write settings now?
            if (canWriteSettings()) {
                // Yes, so retry a pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // setAsSound checks storage permission next, so the job may pause again for
                    // that dialog.
                    setAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop need a bound service. Previous and next go
     * to the service only when it plays this list; otherwise they just move this list's current
     * index and redraw the rows. Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is handed over first so TRACK_INDEX and PLAYER_TYPE refer to it;
                    // without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist also guarantees audioService is non-null here.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio122562.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio122562.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing list or mode counts as OFF, so the first tap gives ONE_TRACK; then
                // ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id carries the list position set in onCreateItemContextMenu, and the group id
        // selects the action. Id -1 belongs to some other menu and goes to the superclass.
        int itemPosition = item.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:  // Ringtone
                // For each sound type write-settings access comes first: if allowed, go straight
                // to the storage permission step; if not, send the user to the system screen and
                // let onActivityResult continue.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(PERMISSION_REQUEST_RINGTONE, itemPosition);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemPosition);
                    }
                }
                break;
            case 2:  // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(PERMISSION_REQUEST_NOTIFICATION, itemPosition);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemPosition);
                    }
                }
                break;
            case 3:  // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(PERMISSION_REQUEST_ALARM, itemPosition);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, itemPosition);
                    }
                }
                break;
            case 4:  // Share
                // Shares a plain-text line about that row's item through any app handling
                // ACTION_SEND; the toast says whether the row or the whole playlist was missing.
                if (shareEnabled) {
                    AudioItem item1 = playlist != null
                            ? playlist.getItem(itemPosition)
                            : null;
                    Intent intent = null;
                    if (item1 != null) {
                        String nowPlaying = getNowPlayingText(item1);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, accentColorId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        int errorRes = playlist != null
                                ? R.string.error_could_not_get_selected_item
                                : R.string.error_no_playlist;
                        Toast.makeText(Radio122562.this, errorRes, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:  // Track info
                // Only records the item and opens the progress dialog; the lookup itself starts in
                // onPrepareDialog for that dialog.
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(itemPosition);
                    if (trackInfoItem != null) {
                        gettingTrackInfoItem = trackInfoItem;
                        showDialog(DIALOG_TRACK_INFO_WORKING);
                    }
                }
                break;
            case 11: // Download and play
                AudioItem downloadPlayItem = playlist != null
                        ? playlist.getItem(itemPosition)
                        : null;
                // Only downloadable, non-live items. The cache service is given pendingIntent,
                // which starts AudioService playing this row, and that intent in turn carries a
                // second PendingIntent asking the playlist manager to load the saved list.
                if (downloadPlayItem != null && downloadPlayItem.isDownloadable() &&
                        !downloadPlayItem.type.isLiveStream()) {
                    // A fresh request code per download keeps PendingIntents apart: with flags 0,
                    // two play intents differing only in extras would resolve to one PendingIntent
                    // that keeps the first track's extras.
                    int requestCode = RequestCodes.next();
                    Playlist thePlaylist = playlist;
                    String itemTitle = downloadPlayItem.title;
                    Intent baseIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY",
                            null, Radio122562.this, AudioService.class);
                    baseIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", itemPosition);
                    baseIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    if (thePlaylist != null) {
                        // The playlist id and manager prefix travel with the intent because it is
                        // fired later, without this activity.
                        baseIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", thePlaylist.id);
                    }
                    baseIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio122562_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        baseIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", itemTitle);
                    }
                    Intent loadIntent = Radio122562_PlaylistManager.createLoadIntent(Radio122562.this,
                            "Radio122562_playlist.json");
                    // The load intent gets its own request code from RequestCodes.next for the
                    // same reason.
                    baseIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode, baseIntent, 0);
                    if (pendingIntent != null) {
                        // With a bound cache service the download starts directly; otherwise the
                        // same request goes to AudioCacheService as a DOWNLOAD intent with the
                        // uri, autoplay flag and play PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(downloadPlayItem.uri,
                                    false,
                                    true,
                                    pendingIntent);
                        } else {
                            Intent intent1 = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", downloadPlayItem.uri);
                            intent1.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                            intent1.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent1);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        int message = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(Radio122562.this, message, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12: // Queue for download
                AudioItem queueDownloadItem = playlist != null
                        ? playlist.getItem(itemPosition)
                        : null;
                // Same item rules as download-and-play, but with autoplay off and no play intent.
                if (queueDownloadItem != null && queueDownloadItem.isDownloadable() &&
                        !queueDownloadItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(queueDownloadItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", queueDownloadItem.uri);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it the pick does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem downloadCancelItem = playlist.getItem(itemPosition);
                    if (downloadCancelItem != null) {
                        audioCacheService.cancelDownload(downloadCancelItem.uri);
                    }
                }
                break;
            // Add and Play share one path: both start the row at once.
            case 14: // Add
            case 15: // Play
                playTrack(itemPosition);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current index; on any other row they do nothing.
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPosition);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent1 = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent1);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPosition);
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent1 = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent1);
                    }
                }
                break;
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPosition);
                    boolean changed = false;
                    // For the playing row the service position is reset as well as the saved
                    // progress; for another row only the saved progress can be reset, which needs
                    // the cache service. Rows are redrawn only if something changed.
                    if (isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        // Reset the saved progress for this file
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete download
                AudioItem deleteDownloadItem = playlist != null
                        ? playlist.getItem(itemPosition)
                        : null;
                // Uses the bound cache service when there is one, otherwise a DELETE intent to
                // AudioCacheService with the uri.
                if (deleteDownloadItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(deleteDownloadItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", deleteDownloadItem.uri);
                        startService(intent);
                    }
                }
                break;
            // Group ids not handled here go to the superclass.
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Sets up in order: control stub, buttons, list, station id, restored track-info and refresh
     * state, the auto-play decision, then the playlist source, and finally volume stream, banner,
     * rotation and tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio122562_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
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
        // Tells RecyclerView that content changes do not change its own size, so it can skip
        // re-measuring on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColorId == -1) {
            accentColorId = AppUtils.getStationId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo becomes true when the details dialog was up or a lookup was
            // running; either case forces a fresh load below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                // A saved lookup item counts as a running lookup.
                gettingTrackInfo = true;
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
                // Puts the last title back before the service connects.
                setTrackTitle(statusText);
            }
            refreshStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Without the extra the value is -1, meaning no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Only a brand-new instance whose intent is not flagged fromNotification may auto-play; a
        // recreation leaves playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is already loading, this instance waits for its broadcast instead of
        // starting another load.
        if (!Radio122562_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122562_track_types,
                    R.array.Radio122562_track_files);
            // Expandable lists come from the manager. Example: a normal start passes 86,400,000 ms
            // as the age limit; with the details dialog or a lookup restored it passes 0.
            // refreshNeeded keeps the refresh menu item.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Force a fresh load while track info is being shown
                loadPlaylist(!trackInfoShowing && !gettingTrackInfo ? LOAD_MAX_AGE_MILLISECS : 0L);
            } else {
                // A fixed list is built synchronously from four parallel resource arrays (files,
                // titles, descriptions, types) with the folder later used for asset paths, the
                // stored shuffle mode and repeat off; refreshList then creates the adapter.
                Playlist.PlaylistBuilder configuration = new Playlist.PlaylistBuilder(this);
                configuration.folder = "Radio122562/radio_playlist_18";
                Playlist.PlaylistBuilder builder = configuration.fromResources(this, R.array.Radio122562_track_files,
                        R.array.Radio122562_track_titles,
                        R.array.Radio122562_track_descriptions,
                        R.array.Radio122562_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A recreated instance keeps the restored flags; a new one recomputes them while the
            // load is still running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio122562_track_types, R.array.Radio122562_track_files);
            }
            // showRefresh keeps the spinner request pending until the menu exists.
            if (Radio122562_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's color until a swatch arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Called once per id until removeDialog drops it; onPrepareDialog runs before every show.
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; dialog 3 is an indeterminate spinner whose cancel stops a running
     * lookup and removes the dialog so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because setView attaches it to the dialog.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_WORKING:
                dialog = new ProgressDialog(Radio122562.this);
                ProgressDialog trackInfoDialog = (ProgressDialog) dialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WORKING);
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

    /**
     * Share stays only with shareInActionBar; refresh stays only when refreshNeeded, and a
     * showRefresh call made before the menu existed is applied now.
     */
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshStartPending) {
                showRefresh();
            }
        } else {
            // Remove button from list if not needed
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Negative positions, such as -1 for a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item is added with the action as its group id and the row position as its item id,
     * which is how onContextItemSelected decodes them. An invalid position yields an empty menu;
     * the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the lookup, drops the service reference and stops blinking; unbinding and
     * unregistering already happen in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Returns true unless handled is false, in which case the superclass gets the item. The
     * shuffle items change the mode and still pass to the superclass; the repeat items pass only
     * when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, plus the uri for a remote item; otherwise this list's current item;
            // otherwise listening_to with the app name.
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingItem = audioService.getNowPlayingText();
                if (nowPlayingItem != null && nowPlayingItem.length() > 0 &&
                        !nowPlayingItem.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, nowPlayingItem);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                int string = R.string.listening_to;
                String appName = AppUtils.getAppName(this, accentColorId);
                nowPlaying = getString(string, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track, which restoreListPosition reads back when the
     * list is refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Fills a managed dialog before each show: dialog 2 from the trackInfo fields, dialog 3 by
     * starting the lookup for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text only for a non-empty value and hides all three otherwise; the
                // title falls back to track_has_no_title.
                if (trackInfoShowing && trackInfoView != null) {
                    // Title
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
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

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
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

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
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

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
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

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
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
                            // Use post to delay calling scrollTo until the dialog
                            // content is actually ready
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll offset is only reapplied when a description is
                            // shown.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks the lookup for the item: a live stream with a new uri uses RemoteInfoTask, a
            // live stream whose uri equals lastBadHtml shows the title alone, an asset is read
            // through its file descriptor by AssetInfoTask, and anything else uses StreamInfoTask.
            // Each listener is given this activity and the item.
            case DIALOG_TRACK_INFO_WORKING:
                final AudioItem rawItem = gettingTrackInfoItem;
                if (rawItem != null) {
                    if (rawItem.type.isLiveStream()) {
                        if (isNewHtml(rawItem.uri)) {
                            gettingTrackInfoItem = rawItem;
                            TrackInfoResolveListener remoteInfoListener = new TrackInfoResolveListener(this, rawItem);
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoListener);
                            // Stored before execute so a cancel of the progress dialog can reach
                            // the task while it runs.
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{rawItem.uri});
                            return;
                        }
                        // Already known, so just redisplay it
                        showTrackInfo(rawItem, StreamInfo.empty());
                        return;
                    }
                    gettingTrackInfoItem = rawItem;
                    TrackInfoShowCallback infoListener = new TrackInfoShowCallback(this, rawItem);
                    if (rawItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fromUri = rawItem.uri;
                            // Example: folder "Radio122562/radio_playlist_18" and uri "a.mp3" open
                            // "Radio122562/radio_playlist_18/a.mp3"; a null or empty folder opens
                            // the uri as it is.
                            String folder = playlist != null ? playlist.folder : "Radio122562/radio_playlist_18";
                            // Prepend folder, if any
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fromUri
                                    : fromUri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(rawItem, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{rawItem.uri});
                    return;
                }
                // No item to look up: the progress dialog is removed from a posted runnable, after
                // the current show has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_WORKING);
                        }
                    });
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
     * The request code is the sound type set by setAsSound. Only a grant continues to setAsAudio
     * with the remembered row; a denial or an empty result array, as for a cancelled request, does
     * nothing. The pending job is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen an expandable list is checked against the manager's saved
     * status: EXPANDED re-expands, SAVED reloads with the one-day limit, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio122562_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LOAD_MAX_AGE_MILLISECS);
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

    /**
     * onPause sets this back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here match the reads in onCreate. The scroll offset is taken from the live view only
     * while the details dialog is up; otherwise none is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the lookup item lets the recreated activity treat the lookup as still running and
        // force a fresh playlist load.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A named preference file, unlike the per-activity file from getPreferences used for the list
     * position; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; otherwise this list's mode, then the service's, then
     * SEQUENTIAL. An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String shuffleModeName = getPrefs().getString("PLAYLIST_MODE", null);
        if (shuffleModeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
     * Asks the manager to rebuild the list from the four resource arrays. A template playlist with
     * folder, modes and id is registered statically first, since the intent itself carries only
     * resource ids, the file name and SAVE_AFTER_EXPANDING. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio122562_PlaylistManager.class);
        Playlist.PlaylistBuilder configuration = new Playlist.PlaylistBuilder(this);
        configuration.folder = "Radio122562/radio_playlist_18";
        configuration.expandMode = Playlist.ExpandMode.AUTOMATIC;
        configuration.shuffleMode = getPlaylistMode();
        configuration.repeatMode = Playlist.RepeatMode.OFF;
        configuration.id = getClass().getName();
        Radio122562_PlaylistManager.setCurrentPlaylist(configuration.build());

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio122562_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio122562_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio122562_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio122562_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio122562_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Creates the adapter the first time, otherwise swaps in the current list, then restores the
     * scroll position. With both a list and a service it applies the same auto-play rule as
     * onServiceConnected; without a service the flags stay set for that callback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio122562));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Do we auto-play a track on start up?
            if (autoPlayTrack >= 0) {
                // Plays only if the service is stopped or is paused on another list.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: autoPlayPending stays as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the activity-private preference file; 0 when nothing was saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 when no row is completely visible; it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The list's playerState and current index are written next to the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses isSamePlaylist() rather than identity, so an equal list loaded separately still counts as
     * current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reacts to playback broadcasts, but only while the service plays this activity's list;
     * broadcasts about any other list return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update the state if we are playing the current playlist
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // valueOf needs the name of a PlaybackState constant; a missing STATE extra makes
                // it throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing re-reads the title because a different row may be loading, and
                    // progress restarts at 0:00.
                    case Preparing:
                        // Reset the name as we may be playing a different item in the list now
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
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
                        // Reset the text when stopped
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                }
                // Each state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; with the service stopped the title is blanked
                // instead, unless it already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Clear it on a stop if it wasn't already the no track msg
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. Loaded and expanded lists replace this activity's list with
     * repeat off and the stored shuffle mode, are synced with the service and redrawn; a missing
     * saved list starts an expansion; an ERROR carrying ERROR_EXPANDING hides the spinner.
     * PLAYLIST_SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This flag must be computed before `playlist` is replaced, because afterwards
                // isSamePlaylist() would compare against the new list. It is false when the service is
                // not bound, and true when the service holds no list or holds one matching the old
                // list.
                boolean reallyIsPlayingCurrentPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat resets to OFF on every load; shuffle comes from preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio122562_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(playlist);
                    refreshList();
                    // Loaded lists are written back through savePlaylist; expanded lists are not
                    // saved here.
                    savePlaylist();
                    // The flag being true implies audioService is non-null, so no separate check
                    // is needed.
                    if (reallyIsPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flag as for a loaded list, computed before the swap for the same reason.
                boolean reallyIsPlayingCurrentPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio122562_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(playlist);
                    refreshList();
                    if (reallyIsPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no list.
                hideRefresh();
            } else if (!"com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has an effect; an unknown status name makes
                // valueOf throw.
                String typeName = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (typeName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(typeName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the service plays this list. The title is re-read only when
     * trackTitleView is null, which playTrack and onStop arrange; the time label is refreshed and,
     * while playing, progressUpdater runs a second later.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }

                int currentPosition = audioService.getPosition();
                // A position of -1 shows 0:00; any other value goes through TimeFormatter.format.
                String positionText = currentPosition != -1
                        ? TimeFormatter.format(currentPosition)
                        : "0:00";
                setTimeText(positionText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is handed to the manager through its static slot before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.action.SAVE",
                null, this, Radio122562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio122562_playlist.json");
        Radio122562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reads the player type, binds to AudioService unless a bind is done or under way, registers
     * each receiver once (the null checks pair with onStop's unregistering), then refreshes the
     * display.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Only bind if we're not already
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bound with a START action and PLAYER_TYPE 3, the value the rest of this class sets
            // on the service.
            Intent intent3 = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this,
                    AudioService.class);
            intent3.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent3, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter2.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter2.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter2.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter2);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter3.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter3);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter4 = new IntentFilter(
                    "com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter4.addAction("com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter4.addAction("com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter4.addAction("com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter4.addAction("com.mivorio.dev531981.app502656.Radio122562.PlaylistManager.broadcast.ERROR");
            filter4.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter4);
            }
        }
        updateNowPlaying();
    }

    /**
     * Mirrors onStart: saves an expandable list, cancels the sync task, unbinds, unregisters the
     * three receivers, drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // No save is started while the manager reports one in progress.
        if (playlistExpandable && !Radio122562_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Called for an in-flight bind too, which withdraws the pending connection before it
            // arrives.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forgetting these views makes the next updateNowPlaying re-read the title and the Stopped
        // branch look up the seek bar again.
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that reconciles the cache service's record for each row with the files on
     * disk and with playback. It reads the activity through radio and returns whether anything
     * changed, so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio122562 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Wi-Fi state and download permission are read once for the whole pass.
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean currPlay = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row matches it.
                    AudioItem currentItem = currPlay ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A row marked cached stays so only on Wi-Fi with its file
                                // present; a DOWNLOADED row is promoted to cached under the same
                                // test or reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(isWifi && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify the file is still there
                                    if (isWifi && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Online, a QUEUED downloadable non-live row is queued again; a
                                // PLAYING or STREAMING mark on a row that is not the service's
                                // current item becomes STOPPED.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING) &&
                                        (!currPlay || !isCurrent)) {
                                    radio.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (currPlay && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run and no playback marks change.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(isWifi && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify the file is still there
                                    if (isWifi && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Redraws only when the pass finished uncancelled and changed something.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * An rgb of -1 means no swatch color, so the controls background only changes for a real one;
     * average goes to applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int average) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(average);
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view; before the menu
     * exists the request is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshStartPending = false;
        } else {
            refreshStartPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any remembered request.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshStartPending = false;
    }
}
