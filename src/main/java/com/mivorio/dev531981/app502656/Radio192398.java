/*
 * Shows one fixed radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, stop, previous and next controls, shuffle and repeat modes, a
 * per-row context menu (set as ringtone, notification or alarm sound, share, track info, download
 * and cache actions) and two track-info dialogs. onCreate either builds the playlist straight from
 * resource arrays or asks Radio192398_PlaylistManager to load or expand it. onStart binds the
 * service and registers local broadcast receivers, and onStop unbinds and unregisters them. The
 * service connection and the receivers reconcile the shared `playlist`, `audioService` and
 * `cacheService` fields, and they update the title, time, seek bar and buttons. A ringtone request
 * is carried across the permission prompts in `pendingRingtoneType` and `pendingTrackIndex`.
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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the AudioListAdapter rows, so all user actions come back to the
 * methods below.
 */
public class Radio192398 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Stop handling
     * compares it with R.string.no_track to decide whether to blank the title, and it is saved and
     * restored with the instance state.
     */
    private String statusText;
    private static boolean startupFlag = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * One toast is reused by showToast, so quick repeated messages replace the text of the toast
     * already on screen instead of queueing new ones.
     */
    private Toast statusToast = null;
    /**
     * True while the track-info dialog (id 2) should be on screen. It is set just before
     * showDialog(2), cleared by the dialog's OK button or cancel, and saved with the instance
     * state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures
     * it and onPrepareDialog re-applies it after layout. Each new lookup result resets it to 0 so
     * a new track is shown from the top.
     */
    int trackInfoScrollY;
    /**
     * Together with the next five fields, this holds the text sections of dialog 2. setTrackInfo
     * or the metadata callback fills them, onPrepareDialog reads them, and they are saved and
     * restored so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Overwritten by applyThemeColors; primaryTint colours the play, pause and stop buttons and
     * the title and time text, and secondaryTint is derived from the theme with primaryTint as its
     * input.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. bindPending marks that bindService was
     * called, so onStart does not bind twice and onStop still unbinds when the connection has not
     * arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with the next three flags, this gates the ringtone, notification, alarm and share
     * context-menu entries. onContextItemSelected checks the same flag again before acting on an
     * entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item (shown as an action with its icon)
     * or removes it.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Flipped by each blinker tick, so the time text alternates between visible and invisible
     * while the blinker runs.
     */
    private boolean timeVisible = false;
    /**
     * Refresh menu item whose expanded action view serves as the refresh animation. It is null
     * before the menu exists and when the refresh item is removed.
     */
    private MenuItem refreshAction;
    /**
     * Remembers a request to start the refresh animation made before the menu existed.
     * onCreateOptionsMenu starts it, and stopRefreshAnimation clears it. It is saved with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * Lookup callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Display rotation recorded in onCreate; -1 means it has not been read.
     */
    private int lastRotation = -1;
    /**
     * True when the playlist comes from Radio192398_PlaylistManager (load, expand, save) instead
     * of being built directly from resources. It makes onStop save the list and onRestart reload
     * or re-expand it.
     */
    private boolean playlistIsExpandable;
    /**
     * Row to auto-play, from the launching intent's "AutoPlayTrack" extra; -1 means none. The
     * service connection or refreshPlaylistView consumes it and resets it to -1, so it is acted on
     * at most once.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Fetched lazily from AppUtils.getStationId; -1 means not fetched yet. It names the app in the
     * fallback share text.
     */
    int appNameResId = -1;
    /**
     * True on a fresh launch that did not come from a notification. It makes track 0 auto-play
     * once, after both the playlist and the service are available.
     */
    private boolean firstLaunch;

    /**
     * Indicates whether the activity instance is being retained across a configuration change.
     */
    private boolean retainInstance;

    /**
     * The list shown in the RecyclerView. Loads and expansions replace it, and after the service
     * connects it may be the very object the service holds.
     */
    private Playlist playlist;
    /**
     * Together with the next two fields, this holds the broadcast receivers. Each is created and
     * registered in onStart only when null, and unregistered and set back to null in onStop, so
     * one registration exists at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; the receivers are registered through it, so they hear only broadcasts
     * sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    private AdLoader activeDialog;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's text and scroll views.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched or about to be fetched. onPrepareDialog(3) reads it to
     * start the lookup, and it is saved as a parcelable so a lookup in progress is restarted after
     * recreation.
     */
    AudioItem infoItem;
    /**
     * The running lookup task; it is cancelled in onDestroy and when the progress dialog is
     * cancelled, and set to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri for which a live-stream lookup is skipped: when a stream's uri equals it, empty stream
     * info is shown instead of starting RemoteInfoTask. It is volatile, so each read sees the
     * latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The cached views below are looked up lazily by id. onStop drops seekBar and trackTitleView
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy, so callers check it for
     * null before every use.
     */
    private AudioService audioService;

    /**
     * On connect the activity adopts the service, refreshes the now-playing display, reconciles
     * its playlist with the service's, and then may auto-play a pending or first track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws. The value read from
            // serviceRef may be null, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isProgressDisplayEnabled();
            updateNowPlaying();
            // A service paused on this playlist keeps the time text steady instead of blinking.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopProgressBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service already holding a non-empty list keeps it. If it is this same
                // playlist, the activity adopts the service's instance so both share the current
                // index and state, and it points the adapter at it. A service with no list or an
                // empty list is given this one instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // The && binds tighter than ||, so auto-play is allowed when the service is
                // stopped, or paused on another playlist. A service playing anything is never
                // interrupted.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist();
                // A pending track from the intent wins over the first-launch rule. The early
                // return keeps track 0 from also being played, and both markers are cleared
                // whether or not anything played.
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    firstLaunch = false;
                    return;
                }
                if (firstLaunch) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    firstLaunch = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the service's playback broadcasts. Every broadcast is ignored unless the service is
     * playing this activity's playlist, so playback started from another list leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a constant,
                // and NullPointerException when the extra is missing.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing shows the pause button, rewinds the seek bar and time to the
                    // start, and makes the time blink until playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startProgressBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop the seek bar and time return to zero and the play button is shown.
                    // The title is blanked unless it already shows the no-track message.
                    case Stopped:
                        resetTimeDisplay();
                        updatePlayButtons(false);
                        startProgressBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // On Playing, updateNowPlaying reads the service's position and restarts the
                    // once-a-second progress loop.
                    case Playing:
                        isArtworkEnabled();
                        isProgressDisplayEnabled();
                        updateNowPlaying();
                        updatePlayButtons(true);
                        startProgressBlinker();
                        break;
                    // On Paused the blinker stops, so the time stays at the paused position.
                    case Paused:
                        updatePlayButtons(false);
                        stopProgressBlinker();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the adapter can show the new
                // state of each row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    isProgressDisplayEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String tag = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                if (tag != null && tag.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            tag = "";
                        }
                    }
                } else {
                    tag = getString(R.string.no_track);
                }
                setTrackTitle(tag);
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only while bound and the service's list counts as the same playlist by
     * Playlist.isSamePlaylist. It gates UI updates, and prev and next use it to choose between the
     * service and the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so it does not post dialogs to a destroyed activity, and the
        // blinker is stopped before the activity finishes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        infoItem = null;
        audioService = null;
        progressBlinker.stop();
        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Records the request in the pending fields and then either asks for storage permission or
     * applies the sound at once. The menu type (1, 2 or 3) doubles as the permission request code,
     * so onRequestPermissionsResult knows which sound to set. When the system asks for a
     * rationale, a dialog comes first and its negative button or cancel drops the request.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    // The positive button requests the permission with
                                    // pendingRingtoneType as request code, which still holds the
                                    // type stored above.
                                    case Dialog.BUTTON_POSITIVE:
                                        // We don't have permission so prompt the user.
                                        ActivityCompat.requestPermissions(
                                                Radio192398.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // We don't have permission yet, so request it.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu types map to sound types: 1 to 1 and 2 to 2, but 3 to 4, which getSoundTypeName
            // names as the alarm sound.
            switch (type) {
                case 1:
                    setSystemSound(position, 1);
                    break;
                case 2:
                    setSystemSound(position, 2);
                    break;
                case 3:
                    setSystemSound(position, 4);
                    break;
                default:
                    break;
            }
            // After a direct apply nothing is waiting, so both pending values go back to -1.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code is the menu type set by setRingtoneWithPermission and uses the same mapping
     * (3 becomes sound type 4). The row comes from pendingTrackIndex stored before the request,
     * and both pending values are cleared afterwards in every case, including codes handed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Brings the cache states of the playlist items in line with the audio service.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, audio service
         * and cache service from the background thread.
         */
        Radio192398 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Without a playlist or a cache service there is nothing to reconcile, and false tells
            // onPostExecute not to redraw.
            if (activity.playlist == null
                || activity.cacheService == null) {
                return Boolean.FALSE;
            }

            // Cached files count as usable only when NetworkState.isWifi() is true; `allowed`
            // separately decides whether queued downloads may start.
            boolean cachingAllowed = NetworkState.isWifi();
            boolean allowed = NetworkState.isDownloadAllowed();

            boolean changed = false;
            String uri;
            int size;
            // With a service present, the rows also get their live playback state; the branch
            // below handles the cache files alone.
            if (activity.audioService != null) {
                // The audio service is running so check it for cache updates.
                boolean currentPlaylist;
                currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, a placeholder item from AudioItem.empty()
                // stands in for the service's current item.
                AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                size = activity.playlist.size();
                // The loop ends early once the task is cancelled, and null items are skipped.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    boolean currentItemIsValid = item.isSameAs(currentItem);
                    // For downloaded items the cached flag is reconciled with the file on disk. A
                    // cached item whose file is missing or not usable loses the flag. A
                    // downloaded, uncached item gains it when its file exists and Wi-Fi is on, and
                    // otherwise is reset to NONE.
                    if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            boolean usable;
                            usable = cachingAllowed && activity.cacheFileExists(cacheItem.fileName);
                            if (!usable) {
                                activity.cacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheable;
                                cacheable = cachingAllowed && activity.cacheFileExists(cacheItem.fileName);
                                if (cacheable) {
                                    activity.cacheService.setItemCached(uri, true);
                                } else {
                                    // The downloaded file is gone, so reset the state.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading only when downloads are allowed and the
                        // item is downloadable and not a live stream.
                        if (allowed && state == CacheItem.CacheState.QUEUED) {
                            // Enqueue a download for this item.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.enqueueDownload(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                            // The service isn't playing this item, so mark it as stopped.
                            if (!currentPlaylist || !currentItemIsValid) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The service's current item gets STREAMING or PLAYING depending on
                    // isStreaming, or PAUSED when paused; any other service state leaves its row
                    // as it is.
                    if (currentPlaylist && currentItemIsValid) {
                        // Update the current item if present
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Check the cache service state only because there is no audio service.
                size = activity.playlist.size();
                // Only cache files are reconciled here. The continue statements skip the `changed
                // = true` below when nothing changed; for example, a cached item with a usable
                // file is left as it is.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;

                    if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            boolean usable;
                            usable = cachingAllowed && activity.cacheFileExists(cacheItem.fileName);
                            if (usable) {
                                continue;
                            }
                            activity.cacheService.setItemCached(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean cacheable;
                            cacheable = cachingAllowed && activity.cacheFileExists(cacheItem.fileName);
                            if (cacheable) {
                                activity.cacheService.setItemCached(uri, true);
                            } else {
                                // The downloaded file is gone, so reset the state.
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // The return value tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task's result is dropped; otherwise a true result redraws every row on
            // the main thread.
            if (isCancelled()) {
                return;
            }

            if (result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Null or empty text is ignored. The single toast is created once with empty text and then
     * given the new text, so back-to-back messages reuse it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * With -1 the primary colour comes from the toolbar theme; if that theme attribute does not
     * resolve (resId 0), primaryTint keeps its previous value. Any other value is used as is. The
     * secondary colour is derived from the same theme with primaryTint as input, and the controls
     * are then tinted. onCreate passes -1, and onToolbarSwatchReady passes the toolbar's colour.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                primaryTint = defaultColor;
            }
        } else {
            primaryTint = defaultColor;
        }
        secondaryTint = primaryTint;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryTint);
        }

        // Set play button tint color
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        // Set pause button tint color
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        // Set the title and time text colors
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Context-menu group for the track-info entry, apart from groups 1 to 4 and 11 to 19
     * dispatched in onContextItemSelected.
     */
    private static final int TRACK_INFO_CODE = 6;

    /**
     * The sound type and row of a ringtone request that waits on a permission prompt; -1 in both
     * means none. They are cleared whenever a prompt is refused, cancelled or completed.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * On connect it adopts the cache service, sets its current data file name and then merges in
     * data from this activity's own file. On disconnect it drops the bound flag and activeDialog.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Radio192398_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            activeDialog = null;
            isCachingEnabled();
        }
    };

    /**
     * The time view is looked up once and reused; a layout without it makes the call do nothing.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Each tick flips the time view's visibility, so the time flashes while the blinker runs.
     * Ticks do nothing until timeView has been looked up.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Reads the service's position, updates the seek bar and time, and reposts itself after 1000
     * ms only while the service is playing. The loop therefore ends by itself at a pause or stop.
     * A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
                    isProgressDisplayEnabled();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty, and adds a space and the uri for remote items. Without a title the uri
     * alone is used. The text is then placed in the listening_to string. Example: title "Song",
     * artist "Band", no album, year "Y" gives "Song (Band, Y)".
     */
    private String formatItemTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Set by cacheConnection and null while unbound. Several menu actions fall back to sending an
     * intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Play, pause and stop send action intents to the bound service and do nothing while it is
     * unbound. Previous and next go through the service when it plays this list; otherwise they
     * move the local list's current index and redraw, or show an error toast when there is no
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }
                // The service is given this playlist first, so the track index in the intent
                // refers to it; the index is the list's current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. The new mode is saved and announced in a toast.
                Playlist.ShuffleMode mode = getPlaybackMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // mode counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the results of Radio192398_PlaylistManager: a loaded or expanded list replaces the
     * shown one, an unsuccessful load falls back to expanding, and an expand error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced: the service takes the new list only if
                // it has no list or holds the old one, so a service playing another list keeps it.
                boolean syncPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Every loaded list starts with repeat OFF and with the shuffle mode from the
                // preferences.
                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaybackMode();
                Playlist list = Radio192398_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The current track is aligned with the service before the view is redrawn,
                    // and the merged list is then saved back through the manager.
                    synchronizePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isArtworkEnabled();
                    isProgressDisplayEnabled();
                    updateNowPlaying();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopProgressBlinker();
                    }
                    isCachingEnabled();
                }
            }
            else if ("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is expanded from the resource arrays; a
                // successful expansion arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving here (expandPlaylist already
                // asks the manager to save after expanding), and the refresh animation stops even
                // when no list came back.
                boolean syncPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaybackMode();
                Playlist list = Radio192398_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    synchronizePlaylist(playlist);
                    refreshPlaylistView();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed by PlaylistStatus.valueOf, which throws for an
                // unknown name; only ERROR_EXPANDING has an effect here.
                String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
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
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for ringtones (type 1) a phone-capable device. Each failed check shows a toast.
     * When all pass, SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void setSystemSound(int selectedTrackIndex, int type) {
        if (isExternalStorageMounted()) {
            Playlist selectedPlaylist = playlist;
            if (selectedPlaylist != null) {
                AudioItem trackItem = selectedPlaylist.isValidIndex(selectedTrackIndex) ? selectedPlaylist.getItem(selectedTrackIndex) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", selectedPlaylist.folder);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 have names, and any other value throws. setSystemSound, the only caller
     * here, receives only these values from this class.
     */
    private String getSoundTypeName(int type) {
        int sres;
        switch (type) {
            case 1:
                sres = R.string.ringtone;
                break;
            case 2:
                sres = R.string.notification_sound;
                break;
            case 4:
                sres = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(sres);
    }

    /**
     * Each entry's item id is the row position so onContextItemSelected can recover the row, and
     * the group id picks the action. An invalid position yields no entries at all, and the
     * track-info entry needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist selectedPlaylist = playlist;
        if (selectedPlaylist == null || !selectedPlaylist.isValidIndex(position)) {
            return;
        }
        AudioItem item = selectedPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(TRACK_INFO_CODE, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone-capable device, unlike notification and alarm.
        if (ringtoneAllowed && isPhoneCapable()) {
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

    /**
     * An item id of -1 means no row and goes to super. Groups 1 to 3 need the write-settings
     * permission first and then the storage permission through setRingtoneWithPermission. Every
     * group listed returns true even when its flag check fails.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share builds the message with formatItemTitle and sends it as text/plain through
            // ACTION_SEND.
            case 4:
                if (shareAllowed) {
                    Playlist selectedPlaylist = playlist;
                    if (selectedPlaylist != null) {
                        AudioItem selectedItem = selectedPlaylist.getItem(position);
                        if (selectedItem != null) {
                            String message = formatItemTitle(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            // Stores the row's item and shows progress dialog 3; onPrepareDialog(3) starts the
            // actual lookup.
            case TRACK_INFO_CODE: {
                Playlist selectedPlaylist = playlist;
                if (selectedPlaylist != null) {
                    AudioItem selectedItem = selectedPlaylist.getItem(position);
                    if (selectedItem != null) {
                        infoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads the row and plays it when the download is ready. The play intent carries
            // the row, the playlist id, the manager's action prefix, the title and a second
            // PendingIntent that reloads the saved playlist JSON. Each PendingIntent gets its own
            // RequestCodes.next() code, so neither replaces the other.
            case 11: {
                // Download the item and play it once it is ready.
                Playlist selectedPlaylist = playlist;
                if (selectedPlaylist != null) {
                    AudioItem selectedItem = selectedPlaylist.getItem(position);
                    if (selectedItem != null
                            && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        PendingIntent actionIntent;
                        int requestCode;
                        requestCode = RequestCodes.next();
                        Playlist list = selectedPlaylist;
                        String songTitle = selectedItem.title;
                        Intent radioIntent;
                        Intent playlistIntent;
                        Intent downloadIntent;
                        radioIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        radioIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                        radioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            radioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", list.id);
                        }
                        radioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192398_PlaylistManager.getActionPrefix());
                        if (songTitle != null && !songTitle.isEmpty()) {
                            radioIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", songTitle);
                        }
                        playlistIntent = Radio192398_PlaylistManager.createLoadIntent(this, "Radio192398_playlist.json");
                        radioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        actionIntent = PendingIntent.getService(this, requestCode, radioIntent, 0);
                        if (actionIntent != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same play intent.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, actionIntent);
                            } else {
                                downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", actionIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay, only for downloadable items that are not live
            // streams.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null
                            && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause (16) and stop (17) act only when the row is the service's current item on this
            // playlist; autoplay is turned off before the action is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;
            // Resets the saved progress to 0. For the service's current row the service position
            // is also reset. Other rows need the cache service. The rows are redrawn only when
            // something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(selectedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192398_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Together with the next three methods, this is a fixed feature switch: artwork off, progress
     * display on, now-playing text on, caching off.
     */
    private static boolean isArtworkEnabled() {
        return false;
    }

    private static boolean isProgressDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Hands the manager an empty playlist shell (folder, modes, and id set to this class name, as
     * in onCreate), then asks it to fill the shell from four resource arrays and save it to the
     * JSON file afterwards. The animation started here stops on PLAYLIST_EXPANDED or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Expand and save the playlist.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192398_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192398/radio_playlist_41";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Hand the playlist to the manager.
        Radio192398_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192398_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192398_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192398_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192398_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192398_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts.
     */
    private void savePlaylist() {
        // Save the playlist.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.action.SAVE", null, this, Radio192398_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192398_playlist.json");

        // Hand the playlist to the manager.
        Radio192398_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds: onCreate passes 86,400,000 (one day) or 0, and onRestart passes
     * one day. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.action.LOAD", null, this, Radio192398_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192398_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void startRefreshAnimation() {
        if (refreshAction != null) {
            // Start the animation.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshAction);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; the animation starts once it is created.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshAction != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshAction);
        }
        // Cleared in both cases so a later onCreateOptionsMenu does not restart a finished
        // animation.
        startProgressWhenReady = false;
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap the playlist in. The saved scroll position is then restored.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192398));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            // The && binds tighter than ||, so the pending track plays when the service is
            // stopped, or when it is paused on a different playlist. The pending index is cleared
            // whether or not it played, so it is honoured at most once.
            if (pendingAutoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (!firstLaunch) {
                return;
            } else {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only when the service is already bound; otherwise onServiceConnected does
            // the same auto-play check later.
            firstLaunch = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad layout once the delayed load fires.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the service with a START intent, and registers the playback, ringtone and playlist
     * receivers. The null checks keep a repeat onStart from registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            // Set before bindService so that onStop unbinds even if the connection never arrived.
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so after a restart the controls refresh from the
        // earlier reference before the new connection arrives; on the first start it is null and
        // nothing happens.
        updateNowPlaying();
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE is rejected.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistIsExpandable) {
            if (!Radio192398_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or merely pending, and resets both flags so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        // The dropped views are looked up afresh after a restart; updateNowPlaying sets the title
        // again only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the layout has no title view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Puts the seek bar and time back at zero, looking up the seek bar first if needed.
     */
    private void resetTimeDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startProgressBlinker() {
        // Nothing starts until timeView has been looked up; the time is made visible right after
        // the start.
        if (progressBlinker != null && timeView != null) {
            progressBlinker.start();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopProgressBlinker() {
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when playing and the service plays this list; otherwise play is
        // shown. For example, with another list playing, this screen still shows play.
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list (which may be the same object), stores
     * its name under "PLAYLIST_MODE" with a synchronous commit, and shows a toast only for a
     * non-empty message. The menu paths pass null, so they show no toast.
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
     * The service takes the mode through setRepeatMode and the list through its field. The name is
     * stored under "REPEAT_MODE", and the toast rule is the same as for shuffle.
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

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by `which`; dismissing
        // the dialog runs the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isNotLastBadHtml(String uri) {
        // False for a null uri, and false when the uri equals lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String filename) {
        // Needs the bound cache service and a non-empty name, and checks the file at the cache
        // path the service gives for that name.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    // Keeps the current track of the new playlist in line with the audio service.
    private void synchronizePlaylist(Playlist newPlaylist) {
        // Both callers assign `playlist = newPlaylist` first, so the matches test compares the
        // service's list with the new one. When it does not match: a different playlist leaves the
        // service untouched; otherwise the service's current index is taken, or the service's
        // current item is searched in the new list by item and then by uri, and a valid index
        // becomes current. Example: current uri at index 4 in the old list and at 2 in the new one
        // gives setCurrentIndex(2).
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state into the new list, and the service is then
                // handed the new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Stream info, when present and not the StreamInfo.empty() object (compared by reference),
        // adds the current song after a blank line and an online or offline, listener and bitrate
        // block. Otherwise only the item title is used. Artist, album and year are always blanked.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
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

    void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {
        // The task state is cleared at once, and the dialog work is posted to the handler:
        // progress dialog 3 is removed before dialog 2 is shown, starting at the top.
        trackInfoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    void clearTrackInfo() {
        // Both lookup markers are cleared without touching the dialogs.
        trackInfoTask = null;
        infoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the trackInfo
     * fields each time it is shown.
     */
    void refreshTrackInfo() {
    }

    /**
     * A new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        // The scroll offset goes back to the top.
        trackInfoScrollY = 0;
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is not checked and counts as granted.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then explains why the system settings are needed. OK opens the system
     * write-settings screen for this app with request code 50, and onActivityResult continues from
     * there; Cancel or dismissing drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens on
                        // this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }
        , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is waiting,
        // the storage-permission step follows; otherwise the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Remember the list position and the playback state.
    private void saveListPosition() {
        // Saves the first fully visible row, or 0 when none is fully visible, plus the list's
        // player state and current track; nothing is saved without a layout manager or
        // preferences.
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences.Editor edit;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings == null) {
                return;
            }
            edit = settings.edit();
            if (edit == null) {
                return;
            }
            edit.putInt("listIndex", position);

            if (playlist != null) {
                edit.putString("playerState", playlist.playerState.name());
                edit.putInt("currentTrack", playlist.getCurrentIndex());
            }
            edit.commit();
        }
    }

    // Scroll back to the saved list position.
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // The default is row 0 when nothing was saved.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // A saved mode wins; valueOf throws for a stored name that is not a constant. Without one,
        // the mode comes from the shown list, then the service, then SEQUENTIAL.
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

    private SharedPreferences getAudioPreferences() {
        // The same preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets up the controls and the list, restores the dialog state, reads the launch extras, and
     * then builds or requests the playlist before theming the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192398_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID leaves the inflated root with the id from its own layout. The
            // buttons are looked up after inflation, because they come from that layout.
            stub.setInflatedId(View.NO_ID);
            // When inflation returns null the stub itself is hidden.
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
        // The layout must contain the recycler view, or the next line throws; fixed size lets
        // RecyclerView skip re-measuring itself when the rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getStationId(this);
        }
        boolean trackInfoPending;
        // A lookup counts as pending when dialog 2 was showing or an item was waiting for info;
        // this later turns the playlist's max age to 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                trackInfoPending = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the extra is absent, meaning no row to auto-play.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Only a fresh start that did not come from a notification auto-plays; a recreation or a
        // notification launch keeps the current playback.
        firstLaunch = savedInstanceState == null && !fromNotification;
        // When the manager is idle: an expandable playlist is loaded from its saved JSON (max age
        // one day, or 0 while track info is pending), and any other playlist is built directly
        // from the four resource arrays and shown.
        if (!Radio192398_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192398_track_types,
                    R.array.Radio192398_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192398/radio_playlist_41";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio192398_track_files,
                        R.array.Radio192398_track_titles,
                        R.array.Radio192398_track_descriptions,
                        R.array.Radio192398_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaybackMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so no new request starts and its broadcast brings the result.
            // Only a fresh start computes the expandable flag; a recreated instance got it from
            // the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192398_track_types,
                        R.array.Radio192398_track_files);
            }
            if (Radio192398_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window's default display gives the starting rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info in the inflated view, and its OK button or cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * lookup and removes the dialog, so the next showDialog(3) builds a fresh one.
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
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            infoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream block, description) shows its heading, divider
        // and text only when its text is non-empty, and is hidden otherwise. An empty title falls
        // back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; it is restored only in this branch.
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        infoItem = item;
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(new Radio192398TrackResolveListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, StreamInfo.empty());
                    return;
                }
                infoItem = item;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result leaves all four values null: the title then falls back to
                        // the item's own, and onPrepareDialog hides the empty sections.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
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
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio192398/radio_playlist_41";
                        // The asset path is the playlist's audio folder joined to the uri. For
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; with a null
                        // or empty folder the uri is used as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            // Show what the item itself knows.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is simply removed.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup in progress is saved so onCreate can restart it; the scroll offset is captured
        // only while dialog 2 is meant to be showing.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    private void updateNowPlaying() {
        int index;

        // Acts only when the service plays this list. The title is set only while trackTitleView
        // is null, which playTrack and onStop arrange, and the progress loop starts when playing.
        if (audioService != null
                && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                index = audioService.getPosition();
                setTimeText( index != -1 ? TimeFormatter.format(index) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved each time the activity pauses, and retainInstance is reset.
        saveListPosition();
        retainInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change.
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed by its saved status: EXPANDED expands it again,
        // SAVED reloads it with a one-day max age, and other statuses do nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192398_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The current index moves even when nothing can play; the item comes from the adapter,
            // and a missing item or an unbound service stops here.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropping the title view makes updateNowPlaying set the title again; when unbound, the
        // same PLAY intent is used to bind.
        trackTitleView = null;
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    private int themeSwatch;
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        // -1 keeps the controls' background; the colours are applied in either case.
        if (swatch != -1) {
            themeSwatch = swatch;

            // Set the background color of the controls.
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(themeSwatch);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Removes the share item unless enabled, and keeps the refresh item only when the playlist is
     * expandable; a refresh animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // For later use.
            refreshAction = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshAction = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries leave `handled` false, so their result comes from super; the repeat entries
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        boolean handled = false;
        Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(currentShuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(currentShuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    currentRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(currentRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(currentRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(currentRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String message = "";
                // The service's now-playing text is used unless it is empty or the no-track
                // message, with the uri added for remote items. Without a track the current row is
                // formatted, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatItemTitle(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is expanded again.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
