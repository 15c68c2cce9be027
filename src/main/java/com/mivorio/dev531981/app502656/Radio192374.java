/*
 * Drives a radio station screen: a RecyclerView of stations taken from a Playlist, play, pause,
 * stop, previous and next controls, a context menu for each row, and two dialogs for track
 * details. The playlist is either built straight from resource arrays or obtained from the
 * Radio192374_PlaylistManager service. That service hands it back through its static
 * loaded-playlist slot plus a local broadcast, which PlaylistManagerReceiver turns into playlist,
 * adapter and service updates. Playback runs in AudioService, bound in onStart and unbound in
 * onStop; its broadcasts reach AudioServiceReceiver, which updates the title, time text, buttons
 * and blinking only while the service plays this activity's playlist. Setting a ringtone passes
 * through write-settings and storage permission steps, with permissionRequestCode and
 * pendingTrackIndex carrying the request across dialogs and result callbacks until
 * SetRingtoneService is started.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so both buttons and list rows route back into the methods below.
 */
public class Radio192374 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sPlaybackFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent can be reached under the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * Last toolbar background color from onToolbarSwatchReady, also painted behind the music
     * controls; it keeps its default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it and onCreate can restore it. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with R.string.no_track to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Set by audioServiceConnection once bound and nulled in onDestroy. Nearly every method checks
     * it for null, because broadcasts, menu picks and clicks can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true when the connection reports the service, while bindingRequested is
     * set as soon as bindService is called. Together they keep onStart from binding twice, and
     * they let onStop unbind even when the connection callback has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Filled by cacheServiceConnection. While audioCacheService is null, the cache actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Both receivers, like audioServiceReceiver, are created and registered in onStart and are
     * unregistered and nulled in onStop. The null checks in onStart keep a receiver from being
     * registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager obtained in onCreate; every receiver in this class registers and
     * unregisters through it, so only broadcasts sent inside this app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections,
     * and onSaveInstanceState reads the scroll position from its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved and restored so that a recreated
     * activity reopens the dialog at the same place, and it is reset to 0 whenever new info is
     * loaded.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track-info dialog (dialog 2). Each is written by a lookup result and
     * saved under its own key in onSaveInstanceState, and any section whose text is null or empty
     * is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) so onPrepareDialog
     * knows what to look up, and it is cleared when the lookup finishes, fails or is cancelled. It
     * is saved as "GettingTrackInfo", and restoring it makes onCreate force a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals it skips the remote lookup and
     * opens the dialog with no stream data. Being volatile, a write is seen by reads on any
     * thread. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the manager service.
     * In that case onStop saves it, onRestart reloads or re-expands it, and the menu offers the
     * refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play on a fresh start that did not come from a notification. It is
     * consumed by whichever of refreshPlaylistView and the service connection first has both a
     * playlist and a service.
     */
    private boolean initialAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expandable action view shows progress. It is null before the menu is
     * created or when the action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu existed, so that
     * onCreateOptionsMenu starts it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it only for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only in that case, and closing the dialog by OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. When the service connection or a load adopts the service's
     * copy, both may refer to the same object, which is why mode changes are written to both.
     */
    private Playlist playlist;
    private AdLoader trackInfoLoader;
    /**
     * Looked up only in the Stopped broadcast branch and dropped in onStop, so every user checks
     * it for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate replaces it with AppUtils.getStationId, and the value is
     * passed to AppUtils.getAppName when building fallback share text.
     */
    int themeColor = -1;
    /**
     * Holds 1, 2 or 3 for ringtone, notification sound or alarm sound while a permission flow is
     * pending, with pendingTrackIndex holding the row. Both at -1 means no flow is pending; they
     * are reset whenever a flow completes, is refused or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and text. applyToolbarColors recomputes it and derives
     * secondaryColor from it.
     */
    private int primaryColor = 0xDfffffff;
    private int secondaryColor = 0xDfffffff;
    /**
     * Switches for context-menu entries. onCreateItemContextMenu and onContextItemSelected both
     * check them, so a disabled entry is neither shown nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Whether onCreateOptionsMenu keeps the share action, pinned to the action bar with the share
     * icon.
     */
    private boolean showShareAction = false;
    /**
     * Phase of the blink: the blink runnable makes the time view visible when this is true and
     * invisible when false, then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so its posts run there. Lookup
     * callbacks use it to touch dialogs from background threads.
     */
    private final Handler handler = new Handler();
    /**
     * Drives the blink runnable. It is started when playback of this playlist pauses and stopped
     * on Preparing, Playing, Stopped and in onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Refreshes the seek bar and time text once per second while the service plays.
     */
    private Runnable progressUpdater;
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. It takes precedence over
     * initialAutoPlay and is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text for one item: the title, then a parenthesised, comma-separated list of
     * whichever of artist, album and year are non-empty, then the uri for remote items. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without a
     * title the uri is used alone, and with neither the empty string; the result always passes
     * through R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText;
        if (item != null && (item.title != null && item.title.length() > 0)) {
            nowPlayingText = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one detail exists, so a bare title
            // stays bare.
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasAlbum) {
                        nowPlayingText += (", " + album);
                        if (hasYear) {
                            nowPlayingText += (", " + year);
                        }
                    } else if (hasYear) {
                        nowPlayingText += (", " + year);
                    }
                } else if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasYear) {
                        nowPlayingText += (", " + year);
                    }
                } else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            // A remote item also carries its uri, separated from the title text by a space.
            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else if (item != null && (item.uri != null && item.uri.length() > 0)) {
            // Without a title the uri stands alone, even for a remote item, so it is not added
            // twice.
            nowPlayingText = item.uri;
        } else {
            nowPlayingText = "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access is available. It
     * records the pending request, then proceeds at once if external storage write permission is
     * already granted. Otherwise it asks for that permission, first showing an explanation when
     * the platform says a rationale should be shown. The request reuses permissionRequestCode as
     * its request code, so onRequestPermissionsResult can map 1, 2 and 3 back to a ringtone type.
     */
    private void setRingtoneAfterPermission(int permissionRequestCode, int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The dialog answers later, so the field is read rather
                                        // than the parameter; it still holds the code stored on
                                        // entry unless another flow replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Radio192374.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio192374.this.permissionRequestCode);
                                        break;
                                    // The same listener serves both buttons, so the negative
                                    // button and any other value abandon the pending request.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        Radio192374.this.permissionRequestCode = -1;
                                        Radio192374.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio192374.this.permissionRequestCode = -1;
                                Radio192374.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            }
        } else {
            // Maps request codes to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Any other code does nothing, but the
            // pending state is still cleared below.
            switch (permissionRequestCode) {
                case 1:
                    setRingtoneFromItem(pendingTrackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromItem(pendingTrackIndex, 2);
                    break;
                case 3:
                    setRingtoneFromItem(pendingTrackIndex, 4);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    {
        // On connect it takes the service from the binder, refreshes the controls, resumes
        // blinking when our playlist is paused, reconciles the two playlists and runs any pending
        // auto-play.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder exposes the service through serviceRef; the cast requires that only
                // AudioService binds through this connection.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updateNowPlayingState();
                // Restarts blinking when the service is already paused on our playlist at the
                // moment of binding.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty copy of the same playlist, the
                    // activity adopts the service's object, so both share one current index and
                    // state, and the adapter is pointed at it. A non-empty service playlist for
                    // some other list is left alone. A missing or empty one is replaced by ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // recyclerView is always set by onCreate before onStart can bind, so
                            // it is safe to read here.
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Auto-play only happens when it would not interrupt anything of ours: the
                    // service is stopped, or paused on a different playlist. Example: if the
                    // service is paused on this same list there is no auto-play, and because the
                    // flags are still cleared, nothing plays later either.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        // The flags are consumed whether or not playback started, so auto-play is
                        // attempted at most once per creation.
                        autoPlayTrack = -1;
                        initialAutoPlay = false;
                    } else if (initialAutoPlay) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        initialAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag changes here; audioService keeps its last value until onDestroy,
                // so a non-null audioService alone does not prove a live binding.
                serviceBound = false;
            }
        };
        // On connect it points the cache service at "audio_cache.dat" and has it load and merge
        // "Radio192374_cache.dat". From then on, cache actions call the service directly instead
        // of sending intents.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.setCurrentFilename("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio192374_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                trackInfoLoader = null;
            }
        };
        // Each tick flips the time view between visible and invisible; titleBlinkVisible holds the
        // phase so that consecutive ticks alternate.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
        // Reads the position from the service and shows it, with a position of -1 shown as "0:00".
        // It reschedules itself one second later only while the service is playing, so the loop
        // ends by itself on pause or stop. The post goes through the seek bar when there is one,
        // otherwise through the time view.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPos = audioService.getPosition();
                        if (seekPos != -1) {
                            seekBar.setProgress(seekPos);
                            // TimeFormatter turns the position into the clock text that replaces
                            // "0:00".
                            setTimeText(TimeFormatter.format(seekPos));
                        } else {
                            seekBar.setProgress(seekPos);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(Radio192374.this.progressUpdater, 1000L);
                        }
                    } else {
                        int seekPos = audioService.getPosition();
                        if (seekPos != -1) {
                            setTimeText(TimeFormatter.format(seekPos));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(Radio192374.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Asks the playlist manager service to load "Radio192374_playlist.json", passing maxAgeMillis
     * as the age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.action.LOAD", null, this, Radio192374_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192374_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shows details for a live stream item. It clears the lookup fields at once, then posts to the
     * main-thread handler because it can be called from a lookup callback. The posted step removes
     * progress dialog 3, fills the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo stream) {
        final Handler handler = this.handler;
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio192374.this.removeDialog(3);
                    String shoutcastText = "";
                    // StreamInfo.empty() is compared by reference, so only that shared instance
                    // counts as no data, and in that case the title is just the item title.
                    if (stream == null || stream == StreamInfo.empty()) {
                        Radio192374.this.trackInfoTitle = item.title;
                    } else {
                        // With stream data, the song title goes two line separators below the
                        // station title, as in "Station" + ls + ls + "Song". The status block
                        // lists online state, current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        String ls = System.getProperty("line.separator");
                        if (stream.getSongTitle().length() > 0) {
                            Radio192374.this.trackInfoTitle = item.title + ls + ls + stream.getSongTitle();
                        } else {
                            Radio192374.this.trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, and any other value as online.
                        shoutcastText = Radio192374.this.getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                ls + Radio192374.this.getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners) +
                                ls + Radio192374.this.getString(R.string.metadata_peak_listeners, stream.peakListeners) +
                                ls + Radio192374.this.getString(R.string.metadata_max_listeners, stream.maxListeners) +
                                ls + Radio192374.this.getString(R.string.metadata_bitrate, stream.bitrate);
                    }
                    Radio192374.this.trackInfoShoutcast = shoutcastText;
                    // A live stream has no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    Radio192374.this.trackInfoArtist = "";
                    Radio192374.this.trackInfoAlbum = "";
                    Radio192374.this.trackInfoYear = "";
                    Radio192374.this.trackInfoDescription = item.description;
                    Radio192374.this.trackInfoScrollY = 0;
                    Radio192374.this.showingTrackInfo = true;
                    Radio192374.this.showDialog(2);
                    Radio192374.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which are
     * often the same object. It stores the mode's name under PLAYLIST_MODE for getPlaylistMode and
     * toasts announceText when given. commit writes synchronously before returning.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String announceText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (announceText != null && announceText.length() > 0) {
            showToast(announceText);
        }
    }

    /**
     * Follows the same pattern for repeat mode, going through audioService.setRepeatMode and
     * storing the name under REPEAT_MODE. Loaded and expanded playlists are set to RepeatMode.OFF
     * by PlaylistManagerReceiver no matter what was stored here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announceText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (announceText != null && announceText.length() > 0) {
            showToast(announceText);
        }
    }

    /**
     * Resolves a cached file name to a path through the cache service and checks that the file
     * exists. It returns false when the service is not bound or the name is null or empty.
     */
    boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; onPrepareDialog uses it to
     * choose between a remote lookup and showing the stream with no data.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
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

    /**
     * Both buttons share okListener, which tells them apart by its which argument, while
     * cancelChecker handles dismissal by back press or touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelChecker) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelChecker).create().show();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service on the track it is
     * playing. Callers assign newPlaylist to playlist first, so the matches check compares the
     * service list with the new one. If they differ and the service holds a different list,
     * nothing is handed over. Otherwise the service's current index is carried across when that
     * slot still holds its current item; if not, the item is looked up in the new list, first as
     * an item and then by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePos = servicePlaylist.getCurrentIndex();
                    // Example: the service's current index is 4 but its current item X now sits at
                    // 6 in the new list, so the lookup finds 6 and the new list's current index
                    // becomes 6.
                    if (servicePos == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePos), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            servicePos = newPlaylist.indexOf(serviceCurrentItem);
                            if (servicePos == -1) {
                                servicePos = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            servicePos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePos)) {
                        newPlaylist.setCurrentIndex(servicePos);
                    }
                }
                // The new list also takes the service's playback state, so views built from it
                // show the right playing or paused row.
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service has no playlist at all, which simply installs
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Explains why system-settings write access is needed and, on OK, opens the system screen for
     * this package with request code 50. onActivityResult then checks access again and continues
     * with setRingtoneAfterPermission using the stored code and index.
     */
    private void showWriteSettingsDialog(final int permissionRequestCode, int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                Radio192374.this.startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Radio192374.this.permissionRequestCode = -1;
                                Radio192374.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio192374.this.permissionRequestCode = -1;
                        Radio192374.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime consent for writing system settings, so the
     * check passes; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device that reports PHONE_TYPE_NONE has no telephony, so a call ringtone is refused and
     * its menu entry is hidden. A missing TelephonyManager counts as having telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A single Toast is created lazily and reused, so quick repeated mode changes replace its text
     * instead of queueing several toasts.
     */
    private void showToast(String announceText) {
        if (announceText != null && announceText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(announceText);
                toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means there is no swatch: the primary color then comes from the theme
     * named by the toolbar_theme attribute, and stays unchanged if that attribute is unset. The
     * secondary color is derived from the primary one under that theme. Play, pause and stop icons
     * are tinted with SRC_IN, which keeps each icon's shape but replaces its color, and the title
     * and time text take the primary color.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int paletteAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (paletteAttr != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, paletteAttr));
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int paletteAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (paletteAttr != 0) {
            Context colorPaletteRes = ThemeUtils.getThemedContext(this, paletteAttr);
            secondaryColor = ThemeUtils.getSecondaryColor(colorPaletteRes, primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item exists, it is not a live stream, and a call ringtone has a phone, toasting
     * the first failure. Otherwise it starts SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type, and the outcome arrives on SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws for unknown types, so ringtoneType must be one of the
            // three RingtoneManager types used in this class.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up lazily and caches it, and does nothing while the layout has no such
     * view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the text survives recreation
     * even when the view is missing. trackTitleView is cached here, and clearing it elsewhere
     * makes updateNowPlayingState fetch the title again.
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
     * Makes trackIndex current on the activity's playlist, hands that playlist to the service and
     * sends a play intent carrying the index. The item is looked up through the adapter, so
     * nothing is sent before the list has an adapter, or for an index the adapter has no item for.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updateNowPlayingState pull the new
            // now-playing text from the service.
            trackTitleView = null;
            // startService keeps playback running apart from the binding. When not yet bound,
            // binding with the same intent lets the connection callback refresh the controls; when
            // bound, they are refreshed right away.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingState();
            }
        }
    }

    /**
     * Display name for a RingtoneManager type, used in toast messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Always returns "radio_event", since the lowercasing runs on a constant.
     */
    private static String getEventName() {
        String prefix = "Radio".toLowerCase();
        return prefix + "_" + "event";
    }

    /**
     * Names of the parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the manager service to build the playlist from the four resource arrays. An empty
     * playlist carrying the folder, the modes and the class name as id goes into the manager's
     * static slot first. The EXPAND intent names the arrays and the json file and asks for a save
     * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192374_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192374/radio_playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist expanded = builder.build();
        Radio192374_PlaylistManager.setLoadedPlaylist(expanded);
        expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192374_track_files);
        expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192374_track_titles);
        expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192374_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192374_track_types);
        expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192374_playlist.json");
        expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, then scrolls
     * back to the saved row. When both playlist and service exist, it runs any pending auto-play
     * with the same rule as the service connection: play only if the service is stopped or paused
     * on another list, then clear the flags. Example: AutoPlayTrack 2 with a stopped service plays
     * track 2, and a later call does nothing.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter genericAdapter = recyclerView.getAdapter();
            if (genericAdapter == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192374);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) genericAdapter;
                Playlist refreshedPlaylist = playlist;
                adapter.setPlaylist(refreshedPlaylist);
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                } else if (initialAutoPlay) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    initialAutoPlay = false;
                }
            }
        }
    }

    /**
     * Private preference file named after AudioActivity; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Tries the stored PLAYLIST_MODE first, then the activity's playlist, then the service, then
     * falls back to SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getAppPreferences();
        String savedName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedName != null) {
            savedMode = Playlist.ShuffleMode.valueOf(savedName);
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Scrolls to the row that saveListPosition stored in this activity's own preferences, or to
     * row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's own preferences. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, for example on an empty list, and that is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentPos = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentPos);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is set and holds the same playlist as the activity; broadcasts
     * and controls rely on it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean match;
        if (audioService == null || playlist == null) {
            match = false;
        } else {
            Playlist servicePlaylist = audioService.getPlaylist();
            match = playlist.isSamePlaylist(servicePlaylist);
        }
        return match;
    }

    /**
     * Expanding the refresh action shows its progress view. Before the menu exists there is no
     * item, so startProgressWhenReady is set instead and onCreateOptionsMenu starts the animation
     * once the item is found.
     */
    private void startRefreshAnimation() {
        boolean refreshMenuAvailable;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshMenuAvailable = false;
        } else {
            refreshMenuAvailable = true;
        }
        startProgressWhenReady = refreshMenuAvailable;
    }

    /**
     * Clears the pending request as well, so a later menu creation does not restart an animation
     * that has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Compares with the value of Environment.MEDIA_MOUNTED, so read-only, shared or removed
     * storage all count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Refreshes the title, time text, progress loop and play/pause buttons from the service, but
     * only while the service is on this activity's playlist. The title is fetched only when no
     * title view is cached, which is the case after onStop or playTrack cleared it. A position of
     * -1 shows "0:00".
     */
    private void updateNowPlayingState() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            String socalled;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    socalled = TimeFormatter.format(seekPos);
                } else {
                    socalled = "0:00";
                }
                setTimeText(socalled);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                socalled = "0:00";
                setTimeText(socalled);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause share one place and exactly one of them is visible. The pause button shows
     * only when isPlaying is true and the service is on our playlist, so playback of another list
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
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
     * Places the activity's playlist in the manager's static slot and then sends SAVE for
     * "Radio192374_playlist.json"; the slot has to be filled before the service handles the
     * intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.action.SAVE", null, this, Radio192374_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192374_playlist.json");
        Radio192374_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Keeps the share action only when showShareAction is set, pinned as an icon. Keeps refresh
     * only for expandable playlists and stores it so the refresh animation can target it, starting
     * an animation that was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that return false, including both shuffle choices after their mode is set, also reach
     * the base implementation. The repeat choices are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // There is no jump to the current row; this item always reports that there is no
                // current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll row first, so refreshPlaylistView can restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode;
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode;
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Share text prefers the service's now-playing text, skipping it when empty or equal
            // to R.string.no_track, and adds the uri of a remote current item. Without a track in
            // the service, the playlist's current item goes through getNowPlayingText. When
            // everything is empty, the app name is used as a last resort.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String socalled = audioService.getNowPlayingText();
                    if (socalled != null && socalled.length() > 0 && !socalled.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, socalled);
                    } else {
                        nowPlayingText = "";
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else if (playlist == null || playlist.getCurrentIndex() == -1) {
                    nowPlayingText = "";
                } else {
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(item1);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Anything not marked handled is passed to the base class.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * starts playback at that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id (6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share), and onContextItemSelected
     * decodes both. An invalid position gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The call ringtone entry also needs telephony, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. Besides the groups added in
     * onCreateItemContextMenu it handles 11 to 19: download and play, download, cancel download,
     * play (14 and 15), pause, stop, progress reset and cache delete. An item id of -1 and unknown
     * groups go to the base class. Every handled group returns true, even when a feature flag
     * blocked its action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // The ringtone groups first need system-settings write access. Without it, the
                    // write-settings dialog asks for access and the flow resumes in
                    // onActivityResult.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneAfterPermission(1, menuItemId);
                            } else {
                                showWriteSettingsDialog(1, menuItemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneAfterPermission(2, menuItemId);
                            } else {
                                showWriteSettingsDialog(2, menuItemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneAfterPermission(3, menuItemId);
                            } else {
                                showWriteSettingsDialog(3, menuItemId);
                            }
                        }
                        break;
                    // Shares one row's text built by getNowPlayingText, toasting instead when
                    // there is no playlist or no item at that position.
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(menuItemId);
                                if (item1 != null) {
                                    String nowPlayingText = getNowPlayingText(item1);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Queues a download for a downloadable, non-live row: through the bound cache
                    // service, or with autoplay off through an intent when unbound.
                    case 12:
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(menuItemId);
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item1.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(menuItemId);
                            if (item1 != null) {
                                // Cancelling needs the bound service; without it nothing is sent.
                                audioCacheService.cancelDownload(item1.uri);
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(menuItemId);
                            if (item1 != null) {
                                if (audioCacheService != null) {
                                    // Deletes the row's cached file, through the bound service or
                                    // through a DELETE intent when unbound.
                                    audioCacheService.deleteCache(item1.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    // Download then play: builds a play intent for this row that carries the
                    // playlist id, the manager's action prefix, the title and a pending intent
                    // that loads the saved playlist file. It then starts the download with that
                    // play intent attached, so playback can begin when the download allows.
                    case 11: {
                        AudioItem item1 = null;
                        if (playlist != null && (item1 = playlist.getItem(menuItemId)) != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(). With flag 0, a PendingIntent whose intent and
                            // request code match an existing one returns that existing token, and
                            // its old extras would be used.
                            int cacheRequestCode = RequestCodes.next();
                            Playlist playlistCopy = playlist;
                            String trackTitle = item1.title;
                            Intent invokeIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                            invokeIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", menuItemId);
                            invokeIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (playlistCopy != null) {
                                invokeIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            invokeIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192374_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                invokeIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio192374_PlaylistManager.buildLoadIntent(this, "Radio192374_playlist.json");
                            invokeIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // If no PendingIntent comes back, the user is told the audio service
                            // could not be started and nothing is downloaded.
                            PendingIntent pendingInvokeIntent = PendingIntent.getService(this, cacheRequestCode, invokeIntent, 0);
                            if (pendingInvokeIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item1.uri, false, true, pendingInvokeIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pendingInvokeIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15:
                        // Groups 14 and 15 both simply play the row.
                        playTrack(menuItemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing; any other row is ignored.
                    case 16: {
                        Intent invokeIntent = null;
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                            boolean hasTrack = samePlaylist && playlist.isCurrentIndex(menuItemId);
                            if (hasTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                invokeIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            }
                        }
                        if (invokeIntent != null) {
                            startService(invokeIntent);
                        }
                        break;
                    }
                    case 17: {
                        Intent invokeIntent = null;
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                            boolean hasTrack = samePlaylist && playlist.isCurrentIndex(menuItemId);
                            if (hasTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                invokeIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                        }
                        if (invokeIntent != null) {
                            startService(invokeIntent);
                        }
                        break;
                    }
                    // Resets the row's saved listening progress to 0, and for the current row of
                    // the playing list also resets the service's position. The list redraws only
                    // when something actually changed.
                    case 18: {
                        boolean changed = false;
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                            boolean hasTrack = samePlaylist && playlist.isCurrentIndex(menuItemId);
                            if (hasTrack) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                                }
                                changed = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info records the item and opens progress dialog 3, whose onPrepareDialog
                // starts the lookup.
                AudioItem item1 = playlist.getItem(menuItemId);
                if (item1 != null) {
                    trackInfoItem = item1;
                    showDialog(3);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the control bar. Previous and next go through the service when it is on our list;
     * otherwise they only move the list's current row and redraw it.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewID = v.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    // The service receives our playlist first, so the index sent with the play
                    // intent refers to it; without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without service playback only the current row moves and the adapter redraws;
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (viewID == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                setPlaylistMode(mode, getString(mode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
            } else if (viewID == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step;
                // a missing playlist or mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode newMode;
                switch (mode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Sets up the controls and the list, restores saved dialog and title state, and reads the
     * auto-play extras. It then obtains the playlist: built directly from resources when it needs
     * no expansion, or otherwise requested from the manager service unless that service is already
     * busy. It ends by loading the banner and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192374_activity_title);

        // Setup music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, so buttons from the controls
        // layout can be found.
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

        // Setup recycler list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize declares that item changes never resize the RecyclerView itself, which
        // lets it skip a full relayout on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getStationId(this);
        }

        boolean hasExtraData = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" has to stay identical to the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved lookup item or an open dialog later forces a fresh playlist load with an age
            // limit of 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasExtraData = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is pushed to the view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean dataExtractedFromIntent = false;
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack comes from the launching intent, with -1 meaning none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            dataExtractedFromIntent = fromNotification;
        }
        // Track 0 auto-plays only on a fresh launch that was not opened from a notification;
        // recreation and notification launches keep whatever the service is doing.
        initialAutoPlay = savedInstanceState == null && !dataExtractedFromIntent;

        // When the manager service is already loading, a broadcast will deliver the playlist, so
        // no new request is sent from here.
        if (!Radio192374_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192374_track_types,
                    R.array.Radio192374_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Pending or visible track info passes an age limit of 0; otherwise the limit is
                // one day, 24*60*60*1000 = 86,400,000 ms.
                boolean savedPresent = hasExtraData | showingTrackInfo;
                long maxAgeMillis = savedPresent ? 0 : 24 * 60 * 60 * 1000; // 1 day
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192374/radio_playlist_3";
                builder = builder.fromResources(this,
                        R.array.Radio192374_track_files,
                        R.array.Radio192374_track_titles,
                        R.array.Radio192374_track_descriptions,
                        R.array.Radio192374_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags are kept, while a fresh start recomputes them. An
            // expansion that is already running restarts the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192374_track_types,
                        R.array.Radio192374_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192374_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 applies the theme's color until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);

    }

    /**
     * Cancels a running lookup with interruption and stops blinking, so no task or timer touches
     * the destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each delayed ad load also reloads the banner into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a request is
     * pending, the ringtone flow continues with the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1, 2 and 3 are the ringtone, notification and alarm requests, and only the first grant
     * result decides. An empty result array, which the platform delivers when a request is
     * interrupted, sets nothing. Afterwards the pending state is cleared for every code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists coming back from the background, ads are refreshed. If the
     * manager's last status was EXPANDED the playlist is expanded again, and if it was SAVED the
     * file is loaded with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192374_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000); // If older than 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Saves the scroll row and playlist position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves everything onCreate restores: the lookup item, the dialog texts and scroll, the
     * refresh flags and the title. The scroll is read from the dialog's view only while the dialog
     * is shown; otherwise it is not written, and onCreate falls back to 0.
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

    /**
     * Dialog 2 shows track info from trackInfoView, and closing it by OK or cancel clears
     * showingTrackInfo so it is not refilled. Dialog 3 is an indeterminate progress dialog shown
     * during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only an active lookup is cancelled and the dialog removed, so the next
                        // lookup builds a fresh one; without a task, the cancel just dismisses the
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Runs before each showDialog. For dialog 2 it fills five sections: the title always, and
     * artist, album, year, stream status and description only when non-empty. For dialog 3 it
     * starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty title shows R.string.track_has_no_title rather than a blank
                        // line.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                TextView subtitleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, stream status and description sections shows or
                // hides its heading, rule and text together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setText(trackInfoArtist);
                        subtitleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                horizontalLine = trackInfoView.findViewById(R.id.album_line);
                subtitleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setText(trackInfoAlbum);
                        subtitleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                horizontalLine = trackInfoView.findViewById(R.id.year_line);
                subtitleText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setText(trackInfoYear);
                        subtitleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                subtitleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setText(trackInfoShoutcast);
                        subtitleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                horizontalLine = trackInfoView.findViewById(R.id.description_line);
                subtitleText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setText(trackInfoDescription);
                        subtitleText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout has measured the new
                            // text; ScrollView.scrollTo clamps to the content height, so scrolling
                            // earlier could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (subtitleText != null) {
                        subtitleText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // There are three kinds of lookup: live streams go to RemoteInfoTask unless their uri
            // equals lastBadHtml, assets read their tags through an AssetFileDescriptor, and other
            // items go through StreamInfoTask. Each keeps its task in trackInfoTask so the
            // progress dialog can cancel it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        final Radio192374ResolveListener callback = new Radio192374ResolveListener(this, item);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        // Called when the lookup finishes, possibly off the main thread, so the
                        // dialog work is posted to the handler. A null info gives empty fields,
                        // and an empty title falls back to the item's own title.
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            final String title = info != null ? info.title : "";
                            final String artist = info != null ? info.artist : "";
                            final String album = info != null ? info.album : "";
                            final String year = info != null ? info.year : "";
                            // The lookup fields are cleared at once on the callback's thread, so a
                            // cancel arriving before the post runs finds nothing to cancel.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            // Asset paths are relative to the playlist folder, which defaults to
                            // "Radio192374/radio_playlist_3", and an empty folder uses the uri as
                            // is. Example: folder "F" and uri "a.mp3" open "F/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : "Radio192374/radio_playlist_3";
                            if (assetFolder != null) {
                                if (!"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                            }
                            // openFd works only on assets stored uncompressed; a compressed asset
                            // throws an IOException and ends in the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // A failed open ends the lookup without a message: the fields are
                            // cleared and the progress dialog is removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        String uri = item.uri;
                        streamInfoTask.execute(new String[]{uri});
                    }
                }
            } else if (handler != null) {
                // With no item to look up, the progress dialog is removed on the next handler
                // turn, after showDialog has returned.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192374_activity_title);
    }

    /**
     * Binds to AudioService with the START action unless it is already bound or a bind is pending.
     * It then registers the three local receivers and brings the controls in line with whatever
     * the service is doing.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Setting bindingRequested before the bind keeps a second onStart from binding again and
        // lets onStop unbind even before the connection arrives.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent addIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            addIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(addIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateNowPlayingState();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192374_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called only after a bind, because unbinding a connection that was never
        // bound throws.
        if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped so that onStart and later updates look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch; any other color becomes the background of the music
     * controls. The foreground color tints the controls, and -1 falls back to the theme color in
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this activity's playlist, so
     * playback of another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or is not a PlaybackState name makes valueOf
                    // throw.
                    AudioService.PlaybackState as = AudioService.PlaybackState.valueOf(stateText);
                    switch (as) {
                        // Preparing shows the new title, switches to the pause button, steadies
                        // the time view and resets the progress to "0:00".
                        case Preparing: {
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
                        }
                        case Playing: {
                            updateNowPlayingState();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused starts the blinking of the time text; every other state stops it
                        // and leaves the text visible.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        // Stopped resets the progress to zero and clears the title, unless the
                        // title already shows R.string.no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                    }
                    // The rows redraw after any state change, so the list can mark the playing
                    // item.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                    // SEEK_POSITION defaults to 0 when absent, and TimeFormatter turns it into the
                    // time text.
                    String timeString;
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        timeString = TimeFormatter.format(seekPos);
                        setTimeText(timeString);
                    } else {
                        int seekPos = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                        timeString = TimeFormatter.format(seekPos);
                        setTimeText(timeString);
                    }
                } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes R.string.no_track. While the service is stopped, any
                    // other new text blanks the title unless the title already reads no_track,
                    // matching the Stopped handler.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                    // An ERROR broadcast without a message leaves the title unchanged.
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies results from the manager service. LOADED and EXPANDED install the playlist from the
     * manager's static slot, NOT_LOADED falls back to expanding from resources, and ERROR with an
     * ERROR_EXPANDING status ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist = false;
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is decided against the old activity playlist before it is replaced,
                // and is also true when the service has no playlist. It can only be true when
                // audioService is set, which guards the later dereference.
                if (audioService != null) {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if (loadedPlaylist == null || loadedPlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }

                // A loaded list always gets repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio192374_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the field is assigned before syncServicePlaylist, which
                    // compares the service list against it. The view refresh may then start
                    // auto-play, and savePlaylist writes the merged list back.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // When the service held this list or none, it takes the new object even if
                    // syncServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingState();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing was loaded, the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if (loadedPlaylist == null || loadedPlaylist.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio192374_PlaylistManager.getLoadedPlaylist();
                // Works like LOADED but without a save, because the EXPAND request already asked
                // the manager to save after expanding.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved
            } else if ("com.mivorio.dev531981.app502656.Radio192374.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local holds the manager's status name and hides the activity's statusText
                // field. A value that is not a PlaylistStatus name makes valueOf throw.
                String statusText = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache entry of every playlist row in line with files on disk
     * and with the service's playback. The activity field must be set before execute. It returns
     * whether any entry changed, and it stops early between rows once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192374 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean onMeteredNetwork = NetworkState.isWifi();
                boolean activeNetwork = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Drop cache entries whose files are no longer readable
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A row flagged as cached whose file is gone loses the flag. A
                                // DOWNLOADED row not yet flagged becomes cached if its file
                                // exists; otherwise its state goes back to NONE.
                                if (cacheItem.cached) {
                                    boolean fileExists = onMeteredNetwork && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = onMeteredNetwork && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (activeNetwork && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    // Queue the download again for items still waiting
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item in this list is marked STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING, PLAYING or PAUSED; when
                            // the service is neither playing nor paused, that row is skipped.
                            if (samePlaylist && isCurrentItem) {
                                String uriString;
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    uriString = uri;
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    uriString = uri;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue; // If neither playing nor paused, continue loop
                                }
                                activity.audioCacheService.setItemState(uriString, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = onMeteredNetwork && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = onMeteredNetwork && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Redraws once at the end rather than per row, and not at all after cancellation or when
         * nothing changed.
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

        @Override
        protected final void onCancelled() {
        }
    }

}
