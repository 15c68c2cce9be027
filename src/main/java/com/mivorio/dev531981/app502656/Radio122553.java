/*
 * Shows one station's track list, plays it through a bound AudioService and manages per-track
 * downloads through an AudioCacheService. The playlist comes either straight from resource arrays
 * or from Radio122553_PlaylistManager, which loads, expands and saves a JSON file and reports back
 * by local broadcast to PlaylistManagerReceiver. User actions (buttons, row taps, context and
 * options menus) become intents sent to the audio or cache service. The audio service answers with
 * broadcasts that AudioServiceReceiver turns into button, title, time and blink updates. The
 * shared state is `playlist`, `audioService`, the one-shot auto-play flags and the pending
 * ringtone request pair.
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

public class Radio122553 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean logging = true;

    /**
     * -1 means no colour chosen yet; onCreate replaces it with AppUtils.getStationId, and the
     * share actions pass it to AppUtils.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Set by onToolbarSwatchReady only when the swatch gives a real colour, and used there as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * Filled from the binder in audioConnection and cleared in onDestroy. Almost every control
     * path null-checks it, because it stays null until binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a running sync cannot touch the list after the activity
     * stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills it each time the dialog is shown,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved on recreation and re-applied in
     * onPrepareDialog by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. setTrackInfo fills these fields, and onCreate restores them from
     * saved state so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. Non-null while the fetch runs; it is saved in
     * instance state, which makes onCreate treat the dialog as pending.
     */
    AudioItem gettingTrackItem;

    /**
     * The running info fetch. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL compared by isNewHtml: a live stream whose URI equals it skips the remote fetch and gets
     * empty stream info instead. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expanding by the playlist manager. That makes onRestart
     * reload or re-expand and onStop save the playlist.
     */
    private boolean playlistExpandable;

    /**
     * One-shot request to play track 0. It is set only on a fresh launch not started from a
     * notification, and consumed by whichever of onServiceConnected or refreshList first has both
     * a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Records that showRefreshAction ran before the menu existed; onCreateOptionsMenu replays it
     * once refreshMenuItem is found. Saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it. It
     * is set whenever the playlist is expandable.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. When the service already holds the same playlist,
     * onServiceConnected swaps in the service's instance so both share the current index.
     */
    private Playlist playlist;
    private AdLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Pending set-sound request: type 1, 2 or 3 (ringtone, notification, alarm) and the track
     * index, with -1 meaning none. The type doubles as the permission request code read back in
     * onRequestPermissionsResult.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Reused so a new message replaces the text of the toast already showing instead of queueing
     * another one.
     */
    private Toast statusToast = null;
    /**
     * ARGB default: alpha 0xdf over white. Both colours are overwritten by applyToolbarColors
     * during onCreate.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound becomes true on connect. bindRequested blocks a second bindService between the
     * call and the connection. onStop unbinds when either flag is set and then resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The four feature flags gate the matching context menu entries and their handlers; while they
     * are false those entries are never added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Flipped on each blink tick, so currentTimeView alternates between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity, so posted runnables run on the activity's thread. showTrackInfo
     * and the asset error path rely on this to reach the UI from task callbacks.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent. It takes priority over
     * autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayIndex = -1;
    /**
     * On each connect: take the service reference, refresh the now-playing views, reconcile the
     * service's playlist with ours, then run any one-shot auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // A service already paused on this playlist gets the blinking time display right away,
            // matching what the Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink();

            if (playlist == null || audioService == null)
                return;

            Playlist serviceList = audioService.getPlaylist();
            // If the service holds the same playlist, adopt its instance so row highlighting
            // follows its current index. If it holds none, hand it ours. A different non-empty
            // list is left alone.
            if (serviceList != null && serviceList.size() != 0) {
                if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }

            // && binds tighter than ||, so this is stopped OR (paused on another playlist).
            // Example: a service paused on this playlist gives false, so a paused track is not
            // overridden by auto-play.
            boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
            // Both flags are cleared even when playback is not allowed, so auto-play is tried at
            // most once per launch.
            if (autoPlayIndex >= 0) {
                if (canAutoPlay)
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (canAutoPlay)
                    playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;

            // The current cache file name is set before merging, so loadAndMerge folds the
            // activity-specific cache file into the shared audio_cache.dat state.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio122553_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            // The cache observer is dropped together with the connection.
            cacheObserver = null;
        }
    };

    /**
     * Each tick toggles the time display; stopBlink stops the timer and forces the view visible,
     * so it never stays hidden after a pause ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState
                        ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Runs once a second while the service plays: it moves the seek bar and time text, then
     * reposts itself only if isPlaying is still true, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the text then reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" text. Example: title "Song", artist "A", year "1999" gives "Song
     * (A, 1999)"; with only album "B" it gives "Song (B)". Remote items get a space and the URI
     * appended. An untitled item falls back to its URI, and a null item gives an empty
     * description.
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
                // The bracket is added only when at least one of artist, album or year is present,
                // so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // A remote item with an empty title would get no leading space, but the title is
                // non-empty in this branch, so the URI always follows a space.
                description = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(com.mivorio.dev531981.app502656.R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. The outcome arrives later
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. Callers pass 86400000
     * (one day) or 0 as the age limit.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.action.LOAD", null,
                this, Radio122553_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122553_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from a fetch task's callback. The task state is cleared at once, and the
     * dialog work is posted to the handler so dialog 3 is removed and dialog 2 shown on the
     * activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A freshly fetched result always opens at the top; only a restored dialog
                    // reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on our playlist and on the service's (possibly the same object), then persists
     * it under PLAYLIST_MODE, where getPlaylistMode and new playlists read it. A null or empty
     * message shows no toast, which the menu path uses.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a playlist built right after this already sees
                // the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service goes through its setRepeatMode setter and
     * the value is stored under REPEAT_MODE.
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
     * Fills the dialog 2 fields. With stream info, the song title follows the item title after two
     * line separators ("Station", blank line, "Song"), and the shoutcast block gets five lines:
     * online status, current/unique listeners, peak, max and bitrate.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity, so an empty-info result from showTrackInfo
        // takes the plain branch.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? com.mivorio.dev531981.app502656.R.string.metadata_status_online
                    : com.mivorio.dev531981.app502656.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.mivorio.dev531981.app502656.R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(com.mivorio.dev531981.app502656.R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(com.mivorio.dev531981.app502656.R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(com.mivorio.dev531981.app502656.R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for every item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` argument. Dismissing
     * with back fires cancelListener instead, so callers reset pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing this playlist; playing another playlist
        // still shows play here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev531981.app502656.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev531981.app502656.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * service's cache path. CacheSyncTask uses it to check the cached flags.
     */
    boolean isCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the request first so onActivityResult can resume it. OK opens the system
     * write-settings screen for this package with request code 50; cancel or back clears the
     * pending pair.
     */
    private void requestWriteSettings(int whichType, int whichIndex) {
        pendingPermissionType = whichType;
        pendingItemId = whichIndex;
        showConfirmDialog(getString(com.mivorio.dev531981.app502656.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    // Carries the current track position over to a freshly loaded playlist before handing it to the service.
    private void mergePlaylist(Playlist newPlaylist) {
        // When the service's list is not the one being merged and is not the same playlist either,
        // the service is left untouched. When there is no service list, the new list is handed
        // over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // If the service's stored index no longer points at its current item, the item
                    // is looked up in the new list, first as an item and then by URI. Example: the
                    // service plays URI X while its index says 4, and the new list holds X at 6,
                    // so the index becomes 6.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                // Copies the live playback state so the saved playlist and the row display reflect
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * -1 means take the primary colour from the toolbar theme attribute; otherwise the given
     * swatch is used. Play, pause, stop, title and time views are all tinted with that primary
     * colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, com.mivorio.dev531981.app502656.R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, com.mivorio.dev531981.app502656.R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(com.mivorio.dev531981.app502656.R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.mivorio.dev531981.app502656.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.mivorio.dev531981.app502656.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(com.mivorio.dev531981.app502656.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(com.mivorio.dev531981.app502656.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and for
     * ringtones a phone-capable device. Only then does it start SetRingtoneService with the item,
     * its folder and the type. Each failure shows its own long toast.
     */
    private void startSetRingtone(int index, int ringtoneType) {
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
                                getString(com.mivorio.dev531981.app502656.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // isCellular is false only on a device whose telephony manager reports no
                    // phone type, so tablets without telephony cannot set a ringtone.
                    if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(com.mivorio.dev531981.app502656.R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and kept; onStop does not clear it, unlike the title and seek
     * bar.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev531981.app502656.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves our cursor, hands the list to the service and starts its play action with the index.
     * If the service is not bound yet, it binds with the same intent, and onServiceConnected
     * refreshes the views.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter must have an item at this index and the service must be present; otherwise
        // only the playlist cursor moves.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateNowPlaying look it up again and reload
            // the now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev531981.app502656.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = com.mivorio.dev531981.app502656.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = com.mivorio.dev531981.app502656.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = com.mivorio.dev531981.app502656.R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a freshly configured playlist (fixed folder, shuffle from preferences, repeat off,
     * class name as id) as the manager's current one before starting EXPAND. The order matters
     * because the manager works on that current playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio122553_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio122553/radio_playlist_14";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio122553_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev531981.app502656.R.array.Radio122553_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev531981.app502656.R.array.Radio122553_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev531981.app502656.R.array.Radio122553_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev531981.app502656.R.array.Radio122553_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122553_playlist.json");
        // Asks the manager to save after expanding, so a later onRestart or launch can load the
        // file instead of expanding again.
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner is collapsed again by PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // broadcast.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * scroll position. It then runs the same one-shot auto-play as onServiceConnected, and the
     * flags survive until both a playlist and a service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    com.mivorio.dev531981.app502656.R.layout.audio_list_row_radio122553));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play when the service is stopped, or paused
                // on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared by name with other audio screens, so shuffle and repeat modes carry
     * across them.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: saved preference, then our playlist, then the service, then SEQUENTIAL. valueOf
     * throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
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

    /**
     * Reads the activity-private preference written by saveScrollPosition; with nothing saved, the
     * list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Player state and current index are stored beside the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up, so an early stop cannot leave it
     * hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both exist and the service's list is the same playlist as ours; most UI
     * updates and receiver handling depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev531981.app502656.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as cellular; only PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is recorded in progressStartPending for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressStartPending = pending;
    }

    /**
     * Always clears the pending flag, so a spinner requested before the menu was built is not
     * shown later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Applies only when the service plays this playlist. The title is reloaded only when
     * trackTitleView was dropped (by playTrack or onStop). While playing, the one-second progress
     * updater is scheduled.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is registered as the manager's current one before SAVE is started, because the
     * manager saves that instance to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.action.SAVE", null,
                this, Radio122553_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122553_playlist.json");
        Radio122553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int which) {
        // Negative positions, such as no adapter position, are ignored.
        if (which < 0)
            return;
        playTrack(which);
        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev531981.app502656.R.string.Radio122553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The group id selects the action and the item id carries the track index set in
     * onCreateItemContextMenu. Any intent built by a case is started once at the end; share
     * returns early after starting its own activity.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int arg = item.getItemId();
        // An item id of -1 cannot be a track index, so the framework handles it.
        if (arg == -1)
            return super.onContextItemSelected(item);

        boolean handled = false;
        Intent intent = null;
        switch (item.getGroupId()) {
            default: return super.onContextItemSelected(item);
            // Dialog 3 is the progress dialog; its onPrepareDialog starts the info fetch for
            // gettingTrackItem.
            case 6 :
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(arg);
                    if (trackItem != null) {
                        gettingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 1 :
                // With write-settings access the storage permission step follows; otherwise the
                // system settings screen is requested first and onActivityResult resumes the
                // request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, arg);
                    } else {
                        requestWriteSettings(1, arg);
                    }
                }
                break;
            case 2 :
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, arg);
                    } else {
                        requestWriteSettings(2, arg);
                    }
                }
                break;
            case 3 :
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, arg);
                    } else {
                        requestWriteSettings(3, arg);
                    }
                }
                break;
            case 4 :
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(arg);
                        if (shareItem != null) {
                            String dataString = describeTrack(shareItem);
                            if (dataString.length() == 0)
                                dataString = getString(com.mivorio.dev531981.app502656.R.string.listening_to
                                        , AppUtils.getAppName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, dataString);
                        } else {
                            Toast.makeText(this, com.mivorio.dev531981.app502656
                                    .R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev531981.app502656
                                .R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Download then play: a PLAY intent for this track, with the playlist id and a pending
            // reload intent, is wrapped in a PendingIntent with a fresh request code. It is handed
            // to the cache service as the autoplay action, so playback starts from the cache
            // service rather than here.
            case 11 :
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(arg);
                    if (cacheItem != null
                            && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        int notifyId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", arg);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio122553_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio122553_PlaylistManager
                                .createLoadIntent(this, "Radio122553_playlist.json");
                        // Each PendingIntent gets a new request code from RequestCodes.next(), so
                        // one download's intent does not replace another's.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this
                                , RequestCodes.next()
                                , loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT"
                                , pendingLoadIntent);
                        PendingIntent pending = PendingIntent.getService(this, notifyId
                                , playIntent, 0);
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri, false, true, pending);
                            } else {
                                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                                // This branch already started the service, so intent is cleared to
                                // keep the common startService at the end from sending it twice.
                                intent = null;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.error_unable_to_start_audio_service
                                    , Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download, no autoplay. Without a bound cache service, the DOWNLOAD intent is
            // started by the common code after the switch.
            case 12 :
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(arg);
                    if (downloadItem != null
                            && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(downloadItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            // Cancel works only through a bound cache service; nothing is sent otherwise.
            case 13 :
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(arg);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14 :
            case 15 :
                playTrack(arg);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16 :
                // Pause and stop act only when the row is the service's current track in this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(arg)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                }
                break;
            case 17 :
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(arg)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                }
                break;
            // Rewind: for the current track the service position resets too. In both branches the
            // cached progress goes to 0, and the list redraws only if something changed.
            case 18 :
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(arg)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(arg), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(arg), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19 :
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(arg);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(deleteItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", deleteItem.uri);
                        }
                    }
                }
                break;
        }
        if (intent != null) {
            startService(intent);
        }
        return true;
    }

    /**
     * Each entry uses its group id as the action code and the track index as item id, which
     * onContextItemSelected reads back. The ringtone entry also needs a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int which) {
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem audioItem = playlist.getItem(which);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, which, 0, com.mivorio.dev531981
                        .app502656.R.string.audio_context_menu_track_info);
            } else {
                // A valid index with no item still gets a generic header, so the menu is never
                // headerless.
                menu.setHeaderTitle(com.mivorio.dev531981.app502656
                        .R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellular())
                menu.add(1, which, 0, com.mivorio.dev531981.app502656.R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, which, 0, com.mivorio.dev531981.app502656.R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, which, 0, com.mivorio.dev531981.app502656.R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, which, 0, com.mivorio.dev531981.app502656.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev531981.app502656.R.array.activity_000_classes);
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
     * Request code 50 comes from requestWriteSettings. If access is now granted, the stored
     * pending request continues into the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemId != -1)
                    setSoundWithPermission(pendingPermissionType, pendingItemId);
            } else {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play restarts the service on our list at its current index (0 without a
     * playlist). Prev and next go to the service only when it plays this playlist; otherwise they
     * just move our list's cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        Intent intent = null;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX"
                        , (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                // Play starts its own intent and returns; with no service bound, the tap does
                // nothing.
                return;
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null)
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
        } else if (viewId == R.id.stop) {
            if (audioService != null)
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            } else {
                Toast.makeText(this, com.mivorio.dev531981.app502656
                        .R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
                return;
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            } else {
                Toast.makeText(this, com.mivorio.dev531981.app502656
                        .R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE
                            , getString(com.mivorio.dev531981.app502656.R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
                            , getString(com.mivorio.dev531981.app502656.R.string.audio_shuffle_is_off));
                    break;
            }
            return;
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode counts
            // as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK
                            , getString(com.mivorio.dev531981.app502656.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
                            , getString(com.mivorio.dev531981.app502656.R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF
                            , getString(com.mivorio.dev531981.app502656.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
        if (intent != null) {
            startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled before teardown so its callback does not try to show a
        // dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the scroll position before expanding so the list returns
     * to the same place. Shuffle cases leave handled false, so super is still consulted for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat options do nothing without a playlist and then fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text: the service's now-playing text (unless it is the no_track
                // placeholder) plus the URI for remote items; otherwise describeTrack on our
                // current item; finally the app name.
                String dataString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        dataString = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (dataString.length() > 0)
                            dataString += " ";
                        dataString += audioItem.uri;
                    }
                } else if  (playlist != null && playlist.getCurrentIndex() != -1) {
                    dataString = describeTrack(playlist.getCurrentItem());
                }
                if (dataString.length() == 0)
                    dataString = getString(R.string.listening_to
                            , AppUtils.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, dataString);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are written on every pause, so a later refreshList
        // or launch restores them.
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Called before each showing of a managed dialog. For 2 it fills the info view; for 3 it
     * starts a new fetch every time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, shoutcast, description) shows
                // its heading, divider and text only when its field is non-empty, and hides all
                // three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoHeading != null)
                        infoHeading.setVisibility(View.VISIBLE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null)
                        infoHeading.setVisibility(View.GONE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.GONE);
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoHeading != null)
                        infoHeading.setVisibility(View.VISIBLE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null)
                        infoHeading.setVisibility(View.GONE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.GONE);
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoHeading != null)
                        infoHeading.setVisibility(View.VISIBLE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null)
                        infoHeading.setVisibility(View.GONE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.GONE);
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoHeading != null)
                        infoHeading.setVisibility(View.VISIBLE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null)
                        infoHeading.setVisibility(View.GONE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.GONE);
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoHeading != null)
                        infoHeading.setVisibility(View.VISIBLE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would be clamped to the old height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoHeading != null)
                        infoHeading.setVisibility(View.GONE);
                    if (infoLine != null)
                        infoLine.setVisibility(View.GONE);
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                // Live streams are fetched remotely unless their URI equals lastBadHtml, which
                // shows empty stream info at once. Assets use an AssetInfoTask on a file
                // descriptor; any other item uses StreamInfoTask on its URI.
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackItem = audioItem;
                        Radio122553RemoteTrackInfoCallback callback = new Radio122553RemoteTrackInfoCallback(this, audioItem);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    gettingTrackItem = audioItem;
                    Radio122553LocalTrackInfoCallback callback = new Radio122553LocalTrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = audioItem.uri;
                            // Asset paths are "folder/uri"; without a playlist the default folder
                            // is used, and an empty folder leaves the URI alone.
                            String folder = playlist != null ? playlist.folder : "Radio122553/radio_playlist_14";
                            if (folder != null && !"".equals(folder))
                                assetName = folder + "/" + assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                                handler.post(new Radio122553AssetErrorRunnable(this, audioItem));
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item to describe, for example after recreation lost it; a runnable is posted
                // to handle the empty case.
                if (handler != null)
                    handler.post(new Radio122553NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by setSoundWithPermission. A grant
     * continues with the stored index; every outcome clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synced. EXPANDED status re-runs the expansion, and
        // SAVED reloads the file with a limit of 60*60*24*1000 = 86400000 ms, one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio122553_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000);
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
        // Marks a configuration change in progress; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so a fetch interrupted by rotation makes onCreate treat the dialog as pending.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read from the dialog view only while it is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with the START action unless already bound or binding, and
     * registers the three local receivers. Each receiver is created only when null, so repeated
     * starts do not register twice; onStop unregisters them and nulls them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // broadcastManager must already be set, which onCreate does first, since the registrations
        // below use it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes immediately from a service that is still bound from before; a fresh bind
        // refreshes in onServiceConnected.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so two writes of the
        // file do not overlap.
        if (playlistExpandable && !Radio122553_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags reset so the next onStart
        // binds again.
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
        // Cached views are dropped so the next start looks them up again and reloads the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        // -1 means no toolbar colour; then only the icon tint is updated.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev531981.app502656.R.layout.audio_main);
    }


    /**
     * Order matters: the broadcast manager is set before onStart registers receivers, the controls
     * stub is inflated before buttons are looked up, and saved state is restored before the
     * playlist source is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev531981.app502656.R.string.Radio122553_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(com.mivorio.dev531981.app502656.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.mivorio.dev531981.app502656.R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own ids, so the play, pause and stop buttons can
            // be found by id.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(com.mivorio.dev531981.app502656.R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.mivorio.dev531981.app502656.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(com.mivorio.dev531981.app502656.R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        boolean fromNotification = false;

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev531981.app502656.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppUtils.getStationId(this);

        // true while the track info dialog is showing or being fetched
        boolean trackInfoPending = false;
        // A showing dialog or an unfinished fetch both count as pending track info; that changes
        // the load age limit below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a first launch; recreation or a notification tap must not restart
        // playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is idle: an expandable playlist is loaded from file (age limit 0 when
        // track info is pending, otherwise one day); otherwise it is built straight from
        // resources. If a load is already running, its broadcast will deliver the list.
        if (!Radio122553_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.Radio122553_track_types
                    , R.array.Radio122553_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((!showingTrackInfo && !trackInfoPending)
                        ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio122553/radio_playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio122553_track_files
                        , R.array.Radio122553_track_titles
                        , R.array.Radio122553_track_descriptions
                        , R.array.Radio122553_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // During an ongoing load, only a fresh launch recomputes expandability; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this
                        , R.array.Radio122553_track_types
                        , R.array.Radio122553_track_files);
            }
            // An expansion already running re-shows the refresh spinner.
            if (Radio122553_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.mivorio.dev531981.app502656.R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded at creation time.
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs. 2 is the track info view, whose OK or cancel clears showingTrackInfo so it
     * is not restored. 3 is an indeterminate progress dialog whose cancel aborts the fetch and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2 :
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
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
                break;
            case 3 :
                dialog = new ProgressDialog(this);
                final ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; removeDialog(3) ensures a new
                        // ProgressDialog next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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

    /**
     * Share stays only if showShareAction is set. Refresh stays only when needRefresh; then its
     * item is kept for showRefreshAction, and a spinner requested earlier is started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev531981.app502656.R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.mivorio.dev531981.app502656.R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED install the new list, reapply repeat
     * OFF and the saved shuffle mode, merge position into the service and redraw. NOT_LOADED falls
     * back to expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; a service with no list also counts.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio122553.this.getPlaylistMode();
                Playlist newPlaylist = Radio122553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    // A list just loaded from file is saved again at once, so the merged state is
                    // written back.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            } else if ("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio122553.this.getPlaylistMode();
                Playlist newPlaylist = Radio122553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is collapsed even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio122553.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusName);
                    switch (errorStatus) {
                        case ERROR_EXPANDING :
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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

    /**
     * Translates audio service broadcasts into UI updates, but only while the service plays this
     * playlist; broadcasts about other playlists are dropped at the start.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter;
                switch (playbackState) {
                    // Preparing shows pause early, stops any blink and zeroes the progress before
                    // audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Clears the title on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing row's look follows the state.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
                String trackTitle = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A real title arriving while
                // stopped is blanked, unless the placeholder is showing, to match the Stopped
                // handling.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    private final boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions always allow it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then checks storage permission. If granted, it starts the sound change
     * at once. Otherwise it explains first when Android suggests a rationale, and requests the
     * permission with the type as request code, which onRequestPermissionsResult maps back.
     */
    private final void setSoundWithPermission(final int whichType, final int whichIndex) {
        pendingPermissionType = whichType;
        pendingItemId = whichIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int checkResult = ContextCompat.checkSelfPermission(this, permission);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio122553.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        whichType);
            }
        } else {
            switch (whichType) {
                case 1:
                    startSetRingtone(whichIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(whichIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(whichIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Background pass over the playlist that brings cache flags in line with files on disk and
     * with the audio service, returning whether anything changed. It reads state through
     * `activity`, which must be set before execute, and checks isCancelled on every item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio122553 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isWifi = NetworkState.isWifi();
                boolean offline = NetworkState.isDownloadAllowed();
                // With a service, the service's current item (only when it plays this playlist) is
                // the one whose state gets PLAYING, STREAMING or PAUSED; AudioItem.empty() stands
                // in otherwise.
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem desiredItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i1 = 0; i1 < size && !isCancelled(); i1++) {
                        AudioItem checkItem = activity.playlist.getItem(i1);
                        if (checkItem != null) {
                            String cacheMapKey = checkItem.uri;
                            boolean isDesired = checkItem.isSameAs(desiredItem);
                            if (activity.audioCacheService.isDownloaded(cacheMapKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheMapKey);
                                if (cacheItem.cached) {
                                    // A cached flag survives only on Wi-Fi with the file present;
                                    // otherwise it is cleared. A plain DOWNLOADED item becomes
                                    // cached under the same test, or resets to NONE.
                                    if (!(isWifi && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(cacheMapKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(cacheMapKey, true);
                                    } else {
                                        activity.audioCacheService.setItemState(cacheMapKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are re-enqueued when downloads are allowed. PLAYING
                                // or STREAMING on any item other than the service's current one
                                // becomes STOPPED.
                                if (offline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (checkItem.isDownloadable() && !checkItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(checkItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isDesired)) {
                                    activity.audioCacheService.setItemState(cacheMapKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isSamePlaylist && isDesired) {
                                CacheItem.CacheState downloadState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        downloadState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        downloadState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped service leaves the current item's state alone
                                        // and does not mark the pass as changed.
                                        continue;
                                    }
                                    downloadState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(cacheMapKey, downloadState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached and DOWNLOADED checks run; play states
                    // are not touched.
                    int size = activity.playlist.size();
                    for (int i1 = 0; i1 < size && !isCancelled(); i1++) {
                        AudioItem checkItem = activity.playlist.getItem(i1);
                        if (checkItem != null) {
                            String cacheMapKey = checkItem.uri;
                            if (activity.audioCacheService.isDownloaded(cacheMapKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheMapKey);
                                if (cacheItem.cached) {
                                    if (isWifi && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(cacheMapKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(cacheMapKey, true);
                                    } else {
                                        activity.audioCacheService.setItemState(cacheMapKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // A cancelled task never redraws, so a task cancelled in onStop cannot touch the list.
            if (isCancelled())
                return;

            if ((Boolean)changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
