/*
 * Runs one radio station's screen: it lists the station's playlist in a RecyclerView, shows play,
 * pause and stop controls, and drives a bound AudioService through direct calls and intents. The
 * UI follows the service's state through local broadcasts. The playlist is either built at once
 * from resource arrays or loaded and expanded by Radio192409_PlaylistManager, which answers with
 * broadcasts that replace the activity's playlist and pass it on to the service. onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so
 * service-driven updates arrive only between those two calls. The screen also shows track-info
 * dialogs filled by background tasks, shares what is playing, and sets a track as ringtone,
 * notification or alarm sound after the write-settings and storage permission steps.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the playback buttons. refreshPlaylistView also passes
 * it to AudioListAdapter three times, so list taps and row context menus come back to onItemClick
 * and onCreateItemContextMenu.
 */
public class Radio192409 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * A single static checker is shared by all instances; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The playlist shown in the list. It is null until it is built in onCreate or arrives from the
     * playlist manager. onServiceConnected may replace it with the service's own instance, and the
     * manager receivers replace it outright.
     */
    private Playlist playlist;
    /**
     * Decided by Playlist.isExpandable from the track type and file arrays. When true, the
     * playlist comes from the manager, the refresh action is offered, onStop saves the playlist
     * and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, saved as
     * "StatusText", and compared with the no_track string by the receiver.
     */
    private String statusText;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;
    /**
     * Gates the share entry (group 4) of a row's context menu and its handler in
     * onContextItemSelected.
     */
    private boolean shareAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar or removes it from
     * the menu.
     */
    private boolean shareInToolbar = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Filled in from the binder in onServiceConnected. It is cleared only in onDestroy, so after
     * onStop it still holds the last connected service.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. playTrack binds again
     * when this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call and cleared only in onStop. Together with serviceBound, it
     * keeps onStart from binding twice and tells onStop that an unbind is owed.
     */
    private boolean serviceBinding = false;
    /**
     * On connect, it adopts the service and updates the controls. It then reconciles the
     * activity's and the service's playlists and runs any pending auto-play from the launch
     * intent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService; get the service object from the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it changes the controls only when the
            // service already holds this playlist (isPlayingPlaylist).
            syncPlaybackState();

            // A service that is paused on this playlist makes the elapsed time start flashing at
            // once, as the Paused broadcast would.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // If the service holds a non-empty playlist that isSamePlaylist matches, the activity
            // takes the service's instance so both share one current index and state. If the
            // service holds none or an empty one, ours is handed over. A non-empty, different
            // service playlist is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // The service already holds a matching playlist; use its instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type value 3 that the START and PLAY intents carry in
                        // their PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Points the rows at the service's instance, so the list draws the
                        // service's current track and state.
                        AudioListAdapter adapter =
                                (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Send the playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index from the launch intent wins over the plain
                // auto-play of track 0. Either starts only if the service is stopped, or paused on
                // another playlist. Both flags are cleared so a later rebind does not start
                // playback again.
                boolean playIt = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: a fresh launch with AutoPlayTrack 4 while the service is stopped calls
                // playTrack(4) and clears both flags. A launch with no extra and not from a
                // notification has autoPlayPending true and plays track 0. If the service is
                // paused on this same playlist, nothing starts and the flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (playIt) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (playIt) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference, so later calls still
            // reach the old object until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Created in onCreate and used without null checks by playTrack, onClick and the receivers, so
     * those paths need onCreate to have run.
     */
    protected RecyclerView recycler;
    /**
     * Used to save and restore the first visible row through the activity's private preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Captured in onCreateOptionsMenu only when refreshAvailable is true; otherwise it is null and
     * the spinner methods skip the menu.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before the menu item existed. onCreateOptionsMenu then
     * starts it, and the value is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable and restored from the instance state.
     */
    private boolean refreshAvailable;
    /**
     * These three flags gate the ringtone, notification and alarm entries (groups 1, 2, 3) of a
     * row's context menu and their handlers.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager.
     * onStart registers only when the field is null and onStop unregisters and nulls it, so no
     * receiver is registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * True while the track-info dialog (id 2) should be shown. It is saved across recreation and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Found lazily by the Stopped branch of the receiver and nulled in onStop. While it is null,
     * progressRunnable and POSITION_CHANGED update only the time text.
     */
    private SeekBar progressBar;
    /**
     * Found lazily by setElapsedText. The blinker toggles its visibility to make the time flash
     * while playback is paused.
     */
    private TextView elapsedText;
    /**
     * syncPlaybackState writes the now-playing title only while this is null. Nulling it, as
     * playTrack and onStop do, forces the next sync to refresh the title.
     */
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * cacheBound and cacheService are filled in by cacheConnection. While cacheService is null,
     * the download and delete context actions send intents to AudioCacheService instead of calling
     * it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * On connect, it sets the cache's current file name and merges this station's cache file into
     * it. On disconnect, it also drops loaderTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService; get the service object from the binder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Radio192409_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loaderTask = null;
        }
    };
    /**
     * Each tick of the timer flips the elapsed-time view between visible and invisible. The Paused
     * state starts it; Playing, Preparing and Stopped stop it and force the view visible, so the
     * time never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (elapsedText != null) {
                // blinkState true shows the view and false hides it, then the value flips, so
                // ticks alternate visible, hidden, visible.
                if (blinkState) {
                    elapsedText.setVisibility(View.VISIBLE);
                } else {
                    elapsedText.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * The trackInfo strings are the text of the track-info dialog. showTrackInfo fills them, they
     * are saved and restored with the instance state, and a null or empty value hides that section
     * in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its views and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * One Toast is reused, so each showToast call updates the same toast instead of making a new
     * one.
     */
    private Toast toast = null;
    /**
     * This starting value stays unless applyToolbarTheme finds a toolbar theme or receives a
     * swatch color. It tints the play, pause and stop icons and the title and time text.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean blinkState = false;
    /**
     * -1 means no request is pending. Otherwise the type is the key 1 (ringtone), 2 (notification)
     * or 3 (alarm), the same numbers as the context-menu groups and the permission request codes,
     * and the item is a playlist index. Every path that ends a request resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * The scroll offset of dialog 2's scroll view. It is read on save, applied by a posted
     * scrollTo when the dialog is prepared, and reset to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * A stream uri that isNewHtml treats as already seen. A live stream whose uri equals it is
     * shown without a remote lookup. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose info the progress dialog (id 3) is loading. It is saved across recreation,
     * and its presence makes onCreate treat the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared when showTrackInfo or clearTrackInfo ends the lookup.
     */
    TrackInfoTask pendingTask;
    /**
     * Built when the activity is constructed. Code that must wait for the current dialog or frame
     * to finish posts its work here.
     */
    final private Handler handler = new Handler();
    private AdLoader loaderTask;
    /**
     * True only on a fresh launch that did not come from a notification. The first path that has
     * both a playlist and a connected service consumes it: onServiceConnected or
     * refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * Stays -1 until onCreate asks AppUtils.getStationId. It names the app in share text when no
     * track text is available.
     */
    int stationIndex = -1;
    /**
     * The default display's rotation at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * The track index from the launch intent's AutoPlayTrack extra, or -1. It takes priority over
     * auto-playing track 0 and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the network
     * settings and the service's play state. It returns a Boolean "changed", and onPostExecute
     * redraws the list when that is true. Everything is read through the activity field, which
     * must refer to a live activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio192409 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is updated, so the list is redrawn only when
            // something actually moved.
            boolean changed = false;
            // Bring the cache state of every playlist item in line with the current settings.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Get settings that we'll need during sync
                boolean networkAllowsSaving = NetworkState.isWifi();
                boolean allowDownloads = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another playlist, currentAudioItem falls back to
                    // AudioItem.empty(). Every use of isCurrentAudioItem also requires
                    // playlistHasCurrentTrack, so the fallback never marks an item as current.
                    boolean playlistHasCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem =
                            playlistHasCurrentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Set all items in playlist to expected cache state
                    int trackCount = activity.playlist.size();
                    // The loop ends early once the task is cancelled; onStop cancels it.
                    for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);
                            // Only items the cache service reports as downloaded have their cached
                            // flag and queue state reconciled.
                            if (activity.cacheService.isDownloaded(audioUri)) {
                                // Get current cache state
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                                // A cached item stays cached only on Wi-Fi, with a non-empty file
                                // name whose file exists under the cache path. Example: a
                                // downloaded file that was removed from disk gets cached set to
                                // false, and changed becomes true.
                                if (cacheItem.cached) {
                                    boolean allowedToKeep = networkAllowsSaving && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!allowedToKeep) {
                                        activity.cacheService.setItemCached(audioUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record that is not flagged cached goes the
                                    // other way. It is re-flagged as cached when the same keep
                                    // test passes, and reset to NONE when it fails.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean deleteFiles = !(networkAllowsSaving && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()));
                                        if (deleteFiles) {
                                            activity.cacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setItemCached(audioUri, true);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items go to the download queue only when downloads are
                                // allowed and the item is downloadable and not a live stream. A
                                // PLAYING or STREAMING record on an item that is not the service's
                                // current track is reset to STOPPED.
                                if (allowDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    // Add to queue
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playlistHasCurrentTrack || !isCurrentAudioItem)) {
                                    // Stop playing/streaming
                                    activity.cacheService.setItemState(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current item, even one that is not downloaded, the
                            // record is forced to STREAMING, PLAYING or PAUSED from the service.
                            // When the service is neither playing nor paused, continue skips it
                            // without marking a change.
                            if (playlistHasCurrentTrack && isCurrentAudioItem) {
                                // Make sure state is correct
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(audioUri, CacheItem.CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service connected, only the keep or clear rules apply. continue
                    // skips items already correct, so changed is set only when a record was
                    // updated.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.cacheService.isDownloaded(audioUri)) {
                                // Get current cache state
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                                if (cacheItem.cached) {
                                    boolean allowedToKeep = networkAllowsSaving && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!allowedToKeep) {
                                        activity.cacheService.setItemCached(audioUri, false);
                                    } else {
                                        continue;
                                    }

                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean deleteFiles = !(networkAllowsSaving && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (deleteFiles) {
                                        activity.cacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemCached(audioUri, true);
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

            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only for a task that was not cancelled, reported a change and still has a
            // recycler.
            if (!isCancelled() && changed && (activity.recycler != null)) {
                // Redraw items
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * onStop cancels and nulls this task.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds share text for one item. Example: title "Song", album "A", artist "B", empty year
     * gives "Song (A, B)". A remote item adds a space and its uri. An empty title falls back to
     * the uri alone. Whatever results, even an empty string, is passed through the listening_to
     * format.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && audioItem.title.length() > 0) {
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // present. Order is album, artist, year, joined by ", ".
                if (haveAlbum || haveArtist || haveYear) {
                    // Found a good set of tags
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                listeningTo = title;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                listeningTo = audioItem.uri;
            }
        }

        listeningTo = getString(R.string.listening_to, listeningTo);

        return listeningTo;
    }

    /**
     * The primary color from the toolbar swatch. onToolbarSwatchReady applies it as the background
     * of the music controls.
     */
    private int toolbarColor;


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Is the parent reachable?
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192409_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Stays true from a configuration-change retain until the next onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private static String getEventName() {
        // Always gives "radio_event": "Radio" lowercased plus "_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192409_activity_title);

        // Add the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button routes to onClick, which dispatches on the view id. A missing button is
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio192409.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio192409.this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio192409.this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Get the station index of the station we should play
        if (stationIndex == -1) {
            stationIndex = AppUtils.getStationId(this);
        }

        // Restore instance state
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            // Track info from savedInstanceState
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text from before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the spinner request and refresh availability; onCreateOptionsMenu acts on
            // them.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // We check for autoplay requests unless we're being recreated.
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh creation, so a rotation does not replay
        // auto-play. A launch from a notification never auto-plays track 0.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the PlaylistManager is not working on a playlist, create one if we need to
        if (!Radio192409_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192409_track_types, R.array.Radio192409_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, or 0 when track
                // info was showing.
                loadPlaylist(showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Create the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192409/radio_playlist_51";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Radio192409_track_files, R.array.Radio192409_track_titles, R.array.Radio192409_track_descriptions, R.array.Radio192409_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.shuffleMode = getPlaylistMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the fully qualified class name of this activity.
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();

                // Creates the adapter. The service is usually not connected yet, so auto-play is
                // left to onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast delivers the playlist later. Only a fresh
            // start recomputes the flags; a recreation keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192409_track_types, R.array.Radio192409_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Radio192409_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Lets the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the accent from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info
        // loads. Other ids go to the superclass.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int i) {
                                // Cleared so a recreated activity does not reopen the info dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup. removeDialog discards
                        // the managed dialog, so the next showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Manage the share button
        if (shareInToolbar) {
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

        // Manage the refresh icon
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Runs each time dialog 2 is shown. Each section's heading, divider and text are
                // visible only when the value is non-empty. The title falls back to
                // track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {

                    // Set track data
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // post applies the saved offset after the pending layout pass,
                                // once the description text is in place.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Showing dialog 3 is what starts the lookup for pendingItem. A live stream gets a
                // RemoteInfoTask unless its uri matches lastBadHtml. An asset gets an
                // AssetInfoTask on its file descriptor, and any other item a StreamInfoTask on its
                // uri.
                if (pendingItem != null) {
                    final AudioItem audio = pendingItem;
                    if (audio.type.isLiveStream()) {
                        // Live stream: fetch the station info unless this page failed to parse last time.
                        if (isNewHtml(audio.uri)) {
                            pendingItem = audio;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Radio192409TrackResolveListener(this, audio));
                            pendingTask = remoteTask;
                            // Let the task handle the next step.
                            remoteTask.execute(new String[]{audio.uri});

                        } else {
                            // Same page as before, no changes.
                            showTrackInfo(audio, StreamInfo.empty());
                        }
                    } else {
                        this.pendingItem = audio;
                        TrackInfoCallback client = new Radio192409TrackInfoLoadedCallback(this, audio);
                        if (audio.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(client);
                            pendingTask = assetTask;
                            AssetManager am = getAssets();
                            try {
                                AssetFileDescriptor afd;
                                String trackUri = audio.uri;
                                // The asset path is folder + "/" + uri. Example: uri "a.mp3" in
                                // "Radio192409/radio_playlist_51" opens
                                // "Radio192409/radio_playlist_51/a.mp3". A null or empty folder
                                // opens the uri from the assets root.
                                String folder = playlist != null ? playlist.folder : "Radio192409/radio_playlist_51";
                                if ((folder == null) || ("".equals(folder))) {
                                    afd = am.openFd(trackUri);
                                } else {
                                    afd = am.openFd(folder + "/" + trackUri);
                                }
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The audio file doesn't exist. Post an error in the next frame.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audio, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(client);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{audio.uri});
                        }
                    }
                } else {
                    // Nothing to load. Close the progress dialog in the next frame.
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

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handledIt = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Format is "Listening to TRACK[ URL]"
                String listeningTo = "";
                // Share text comes from the service's now-playing text, unless it is empty or the
                // no_track string, plus a remote item's uri. When the text is skipped but the item
                // is remote, the share holds the bare uri. Without a service track, the playlist's
                // current item is used.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += item1.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // We don't know what's playing, just what the user clicked on last.
                    listeningTo = buildListeningToText(playlist.getCurrentItem());
                }

                // The fallback names the app from stationIndex.
                if (listeningTo.length() == 0) {
                    // Provide a non-track-specific message
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

                startActivity(shareIntent);

                handledIt = true;
                break;

            case R.id.refresh:
                // Saves the scroll position so refreshPlaylistView can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handledIt = true;
                break;

            case R.id.goto_current_track:
                // The only effect is a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handledIt = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handledIt = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                // Left false on purpose, so the shuffle items also pass to the superclass after
                // the mode change.
                handledIt = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handledIt = false;
                break;

            case R.id.repeat_mode_off:
                // With no playlist the repeat items are not handled here and fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handledIt = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handledIt = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handledIt = true;
                }
                break;
        }
        return handledIt || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row and the playlist's state and index for restoreListPosition.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track whose info is being loaded
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // The track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view only while the dialog shows. Otherwise no
        // value is written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Progress spinner and refresh icon
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action and player type 3. BIND_AUTO_CREATE creates
        // the service if it is not running. onServiceConnected fills audioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Listens for service state, now-playing text, position, track and error broadcasts.
            // LocalBroadcastManager delivers only broadcasts sent within this process.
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

        // Ringtone results are routed through SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager results reach PlaylistManagerReceiver, which replaces the playlist on LOADED or
        // EXPANDED and expands on NOT_LOADED.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connection audioService is null and this does nothing. On a restart it
        // uses the reference kept from the earlier connection.
        syncPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio192409_PlaylistManager.isSavingOrExpanding(this)) {
                // Update the PlaylistManager
                savePlaylist();
            }
        }

        // Cancel any background work
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from Services and Receivers
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Nulled so they are looked up again and the title is refreshed on the next sync.
        titleText = null;
        progressBar = null;

        // Also clears refreshSpinning, so a spin is not replayed after a stop.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled before the activity goes away, so its result does not post
        // dialogs onto a dead activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        // Stops the timer so its runnable stops toggling the time view.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor2) {
        // -1 means no primary color was found; the controls keep their background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // -1 for the accent makes applyToolbarTheme take it from the toolbar theme.
        applyToolbarTheme(accentColor2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and a request is pending, the storage-permission step
        // follows; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Check to see if we've been granted the permission we requested
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean canWrite = Settings.System.canWrite(this);
                if (canWrite) {
                    if (pendingPermissionType != -1) {
                        if (pendingPermissionItem != -1) {
                            setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                        }
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            } else {
                // Below M canWriteSettings always returns true, so a pending request always
                // proceeds.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1) {
                        if (pendingPermissionItem != -1) {
                            setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                        }
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 are the key passed to requestPermissions in
        // setRingtoneWithPermission. A grant sets the pending item as ringtone, notification or
        // alarm sound.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, the manager's status chooses the reload. EXPANDED
        // re-expands, SAVED reloads with a one-day max age (86,400,000 ms), and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio192409_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }

    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Start playback.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // While the service holds this playlist, prev and next go to the service.
                    // Otherwise only the playlist's own cursor moves and the rows are redrawn.
                    // isPlayingPlaylist also guarantees audioService is non-null here.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, with a toast naming the new mode.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist, the mode counts
                    // as OFF, so the first tap sets ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }


                    break;

            }
        }
    }

    @Override
    public final void onItemClick(int itemPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemPosition < 0) {
            return;
        }

        playTrack(itemPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemPosition)) {
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    // The ringtone entry also needs a telephony-capable device.
                    if (isPhoneCapable()) {
                        menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        // The item id carries the playlist index. An id of -1 is left to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {

            switch (item.getGroupId()) {
                case 1:
                    // Groups 1–3 first need write-settings access. If it is granted, the storage
                    // step runs at once; otherwise the system screen is requested. The group
                    // number is passed as the key.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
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

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;

                case 4:
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        // Do the share
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String listeningTo = buildListeningToText(audioItem);

                                if (listeningTo.length() == 0) {
                                    // Provide a non-track-specific message
                                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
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

                case 6:
                    // Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts the
                    // lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download, then play. A PLAY PendingIntent carries the index, player type,
                // playlist id, manager prefix, the title when present, and a second PendingIntent
                // that reloads the playlist file. Each PendingIntent gets its own request code
                // from RequestCodes.next. The download is started with the play intent attached.
                case 11:            // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String audioTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192409_PlaylistManager.getActionPrefix());
                            if ((audioTitle != null) && !audioTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", audioTitle);
                            }
                            Intent loadIntent = Radio192409_PlaylistManager.createLoadIntent(this, "Radio192409_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayPendingIntent =
                                    PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    // Without a bound cache service, the same download goes out as
                                    // a DOWNLOAD intent with AUTOPLAY true and the play intent
                                    // attached.
                                    Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:    // Download.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent downloadIntent = null;
                            // A plain download: queued directly when the cache service is bound,
                            // otherwise sent as a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            }

                            if (downloadIntent != null) {
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:            // Cancel download.
                    // Cancelling works only through a bound cache service; otherwise nothing
                    // happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:            // Play.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:            // Pause the current track.
                    // Pause and stop act only when the index is the service's current track on
                    // this same playlist.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:            // Stop the current track.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:            // Remove the item from the cache.
                    // Resets the item's saved progress to 0. For the service's current track it
                    // also resets the service's position. The rows are redrawn only when something
                    // changed; for example, a track that is not current, with no cache service,
                    // changes nothing.
                    if ((audioService != null) && (playlist != null)) {
                        boolean valueChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            valueChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                valueChanged = true;
                            }
                        }

                        if (valueChanged) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:            // Delete.
                    // Deletes through the bound cache service, or else sends a DELETE intent
                    // carrying the item's uri.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            Intent deleteIntent = null;
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                deleteIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            }

                            if (deleteIntent != null) {
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    processed = false;
            }
        } else {
            processed = false;
        }
        // Unhandled groups and items fall back to the superclass.
        if (!processed) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the same layout onCreate used.
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    /*----------------------------------------------------------------------------*
     *                                                                            *
     *  Helper methods.                                                           *
     *                                                                            *
     *----------------------------------------------------------------------------*/

    private void setPlaylistMode(Playlist.ShuffleMode mode, String s) {
        // The mode is set on both the activity's and the service's playlist, which may be the same
        // object. It is stored by enum name under PLAYLIST_MODE so getPlaylistMode can read it
        // back. commit writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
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

        if ((s != null) && (s.length() > 0)) {
            showToast(s);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String s) {
        // The service gets the mode through setRepeatMode, the local playlist directly, and the
        // name is stored under REPEAT_MODE.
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

        if ((s != null) && (s.length() > 0)) {
            showToast(s);
        }
    }

    private void refreshPlaylistView() {
        // Does nothing before onCreate has set up the recycler.
        if (recycler == null)
            return;

        // Create the list adapter or hand it the new playlist
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192409));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        // Auto-play runs only once a service is connected. Example: autoPlayTrack 2 with the
        // service stopped plays track 2, and then both flags are cleared. With no request pending,
        // the method returns and leaves the flags alone.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistHasCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playIt = audioService.isStopped() || (audioService.isPaused() && !playlistHasCurrentTrack);
                if (playIt) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistHasCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playIt = audioService.isStopped() || (audioService.isPaused() && !playlistHasCurrentTrack);
                if (playIt) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist while keeping its place. If the service holds a
        // different playlist that matches neither the old nor the new one, it returns without
        // handing anything over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist takes on the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead. maxAge is in milliseconds.
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.action.LOAD",
                null,
                this,
                Radio192409_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192409_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Kicks off the chain of events that expands a playlist.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio192409_PlaylistManager.class);

        // Create a playlist builder
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio192409/radio_playlist_51";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio192409_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandPlaylistIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192409_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192409_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192409_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192409_track_types);

        expandPlaylistIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192409_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshSpinner();
    }

    void showTrackInfo(final AudioItem sender, final StreamInfo streamInfo) {
        // The lookup ends at once. The dialog work is posted to the handler, so the task callbacks
        // do not touch dialogs directly.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastTrackInfo = "";
                    // With no stream info, the title is the item's own. With info, a non-empty
                    // song title is added after two line separators, and a status block lists
                    // online or offline, listeners, peak, maximum and bitrate.
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        // No stream info available
                        trackInfoTitle = sender.title;
                    } else {
                        String outputText = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = sender.title + outputText + outputText + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = sender.title;
                        }

                        shoutcastTrackInfo = getString(
                                (streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + outputText + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + outputText + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + outputText + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + outputText + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Album, artist and year are cleared, so those sections stay hidden in dialog
                    // 2. The dialog opens scrolled to the top.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = sender.description;
                    trackInfoScrollY = 0;
                    trackInfoShoutcast = shoutcastTrackInfo;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(sender.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // False for a null uri, so a live stream with no uri is shown with empty info and never
        // fetched.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is
     * left to cancel and no item waits for its info.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    void notifyTrackInfoChanged() {
    }

    /**
     * A new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences, separate from getPrefs. Defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row. NO_POSITION, as for an empty list or no fully visible
            // row, is stored as 0. The playlist's state name and current index are stored
            // alongside.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        // A saved name wins. valueOf throws IllegalArgumentException if the stored text is not a
        // ShuffleMode constant. Without a saved name, the playlist's mode is used, then the
        // service's, then SEQUENTIAL.
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            // The toast is created once with empty text and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service's playlist isSamePlaylist as ours. This does not mean audio is
        // playing.
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void applyToolbarTheme(int accentColor2) {
        int stationTheme;
        // -1 takes the accent from the toolbar theme's primary color; any other value is used as
        // given. The secondary color starts as the accent and is replaced by the theme's secondary
        // color when a theme is found.
        if (accentColor2 == -1) {
            stationTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (stationTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, stationTheme));
            }
        } else {
            accentColor = accentColor2;
        }

        // Use accent color as fallback secondary color
        secondaryColor = accentColor;
        stationTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (stationTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, stationTheme), accentColor);
        }

        // Apply the accent color to the playback controls
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Only M and later have the write-settings grant; earlier versions always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        // See if we're on a WiFi-only tablet; assume a phone if the service is unavailable
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks to see if external storage is mounted
     *
     * @return - Boolean of whether external storage is mounted or not
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // With no menu item yet, it only records the request; onCreateOptionsMenu replays it.
        refreshSpinning = refreshItem == null;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    private void updatePlayPauseButtons(boolean playPause) {
        // The pause button shows only when the caller reports playing and the service holds this
        // playlist. Example: the service playing another station's playlist leaves the play button
        // visible.
        boolean mediaIsPlaying = playPause;
        boolean isPlaying = isPlayingPlaylist();
        mediaIsPlaying = mediaIsPlaying && isPlaying;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mediaIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mediaIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.action.SAVE",
                null,
                this,
                Radio192409_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192409_playlist.json");

        // The playlist is handed to the manager before the SAVE intent, so the manager has it when
        // the intent is handled.
        Radio192409_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void syncPlaybackState() {
        // Works only while the service holds this playlist. A position of -1 shows "0:00". While
        // playing, progressRunnable is posted one second (1000 ms) ahead to keep the time moving.
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setElapsedText(TimeFormatter.format(currentPosition));
                    } else {
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (elapsedText != null) {
                            elapsedText.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setElapsedText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the seek bar and time every 1000 ms while the service plays, reposting itself on
     * whichever view exists. The chain ends once the service stops playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        String elapsedTimeText = TimeFormatter.format(currentPosition);
                        setElapsedText(elapsedTimeText);
                    } else {
                        progressBar.setProgress(currentPosition);
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String elapsedTimeText = TimeFormatter.format(currentPosition);
                        setElapsedText(elapsedTimeText);
                    } else {
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        elapsedText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String s) {
        // statusText is kept even when the title view is missing, so it can be saved and restored.
        statusText = s;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(s);
        }
    }

    private void setElapsedText(String s) {
        // The view is looked up on first use and reused afterwards.
        if (elapsedText == null) {
            elapsedText = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedText != null) {
            elapsedText.setText(s);
        }
    }

    private void playTrack(int trackIndex) {
        // The adapter's item at trackIndex must exist for playback to start; the playlist's index
        // is set first either way. Needs recycler, so it requires onCreate to have run.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter =
                (AudioListAdapter) recycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so the next sync picks up the new title.
                titleText = null;
                // If the service dropped the connection, it binds again with the same PLAY intent;
                // otherwise the controls are synced at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackState();
                }
            }
        }
    }

    private void requestWriteSettingsPermission(final int key, final int index) {
        // The request is stored before the dialog opens, so onActivityResult can resume it after
        // the system screen returns with code 50. Declining or cancelling drops it.
        pendingPermissionType = key;
        pendingPermissionItem = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open "Can Write Settings" permission screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showPermissionDialog(final String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // OK and Cancel share one listener, which tells them apart by the which argument.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void setRingtoneWithPermission(final int key, final int index) {
        // The second step needs storage write access. When it is missing, a rationale dialog or a
        // direct request is shown with request code key (1, 2 or 3), and the pending fields stay
        // set for onRequestPermissionsResult.
        pendingPermissionType = key;
        pendingPermissionItem = index;

        int permissionStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192409.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    key);
            return;
        }

        // With access granted, the key maps to a RingtoneManager type and the pending request is
        // cleared.
        switch (key) {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private void setTrackAsSound(int index, int type) {
        // Needs mounted external storage, a playlist and a valid index. Live streams are refused,
        // and a ringtone is refused on devices without telephony. Otherwise SetRingtoneService
        // gets the item, the playlist folder and the type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Do the set
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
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

    private String getSoundTypeName(int type) {
        int soundResId;

        // Only the three RingtoneManager types used here have names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                soundResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(soundResId);
    }

    /*----------------------------------------------------------------------------*
     *                                                                            *
     *  Receivers.                                                                *
     *                                                                            *
     *----------------------------------------------------------------------------*/
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {

                String val = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(val);
                switch (state) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows the play button and stops
                        // the flashing. It blanks the title unless the title already reads
                        // no_track.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setElapsedText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (elapsedText != null) {
                                blinker.stop();
                                elapsedText.setVisibility(View.VISIBLE);
                            }
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts the time flashing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    case Playing:
                        // Playing re-syncs the time and title, shows pause and makes the time
                        // steadily visible.
                        syncPlaybackState();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (elapsedText != null) {
                                blinker.stop();
                                elapsedText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets the seek bar and time.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (elapsedText != null) {
                                blinker.stop();
                                elapsedText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows, so their play state follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    String elapsedTimeText = TimeFormatter.format(progress);
                    setElapsedText(elapsedTimeText);
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    String elapsedTimeText = TimeFormatter.format(progress);
                    setElapsedText(elapsedTimeText);
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingTitle = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. With the service stopped, other text is
                // blanked unless the title already reads no_track.
                if ((nowPlayingTitle == null) || (nowPlayingTitle.length() == 0)) {
                    nowPlayingTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingTitle = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingTitle);

            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title; a broadcast without a message changes
                // nothing.
                String errorText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one. If they were the same, or the service had none, the
                // service is switched to the new playlist.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192409_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist always restarts with repeat OFF and the saved shuffle
                    // mode. It is then synced to the service, shown, saved back, and the controls
                    // and flashing are refreshed.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file makes the activity expand the playlist from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192409_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Same hand-over as for a load, but not saved again, since expandPlaylist
                    // already asks the manager to save after expanding.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev531981.app502656.Radio192409.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check the status, take action if needed
                String statusText = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                // A status extra must be a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect: it stops the spinner.
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
