/*
 * Shows a radio playlist in a RecyclerView and drives a separately running AudioService that plays
 * it. The playlist either comes from Radio122552_PlaylistManager, which loads a saved JSON file or
 * expands the resource arrays, or is built directly from those arrays in onCreate. Results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and
 * registers three broadcast receivers, and onStop undoes both; until the binding completes,
 * audioService is null and most UI updates are skipped. Row taps, transport buttons and
 * context-menu picks are turned into start intents for the service, ringtone requests, share
 * intents or a two-step track-info dialog. In that dialog flow,
 * showDialog(DIALOG_GETTING_TRACK_INFO) makes onPrepareDialog start a fetch task, and
 * showTrackInfo then opens DIALOG_TRACK_INFO.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as its own click listener for the transport buttons and as the row and context-menu
 * listener passed to AudioListAdapter in refreshPlaylistView. Many fields are declared further
 * down, after the methods that use them.
 */
public class Radio122552 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the audio service's state, position, now-playing text, track and
     * error broadcasts, and unregistered in onStop, so it only updates the UI while the activity
     * is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is dropped unless the bound service currently holds this activity's
            // playlist, so playback started from another playlist cannot overwrite this screen's
            // title, time or buttons.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the extra does not name a
                // PlaybackState, and NullPointerException when the extra is missing, so the sender
                // must always include a valid state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateExtra);
                switch (newState) {
                    // Preparing fetches the title straight from the service, shows the pause
                    // button and resets the progress and time to zero before any position
                    // broadcast arrives.
                    case Preparing:

                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // isPlayingPlaylist was already checked on entry, so passing true here
                        // makes the pause button visible and hides the play button.
                        updatePlayPauseButtons(true);

                        // Stopping the blink alone could leave the time text in its invisible
                        // phase, so visibility is forced back on each time the blink is stopped.
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        // onStop sets progressBar to null, so after a restart the seek bar is
                        // looked up again before it is reset.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it is not already the "no track"
                        // placeholder, so that placeholder text survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                    {
                        // syncPlaybackUi refreshes the time text and posts progressUpdater, which
                        // keeps the position ticking once a second while the service reports
                        // playing.
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:

                        updatePlayPauseButtons(false);

                        // Paused makes the elapsed time blink through blinkHelper; Playing,
                        // Preparing and Stopped all stop it again.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows show per-track state, so the whole adapter is redrawn after any state
                // change. This line reads recyclerView directly, which onCreate assigns before any
                // receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is used both as the seek bar progress and, through
                // TimeFormatter, as the elapsed-time text. Without a seek bar, only the text is
                // updated.
                if (progressBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the "no track" placeholder. A real title that
                // arrives while the service is stopped is blanked, unless the screen already shows
                // the placeholder.
                if (title == null || title.length() == 0) {
                   title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title in place. Otherwise the message is
                // shown in the title line.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Its
     * handler only compares the action and changes no activity state.
     */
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
     * Completes the load and expand requests made by loadPlaylist and expandPlaylist. LOADED and
     * EXPANDED install the manager's current playlist, NOT_LOADED falls back to expanding from
     * resources, and ERROR_EXPANDING ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean wasPlayingPlaylist;

            if ("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist must
                // compare against the list shown so far. It is also true when the service has no
                // list yet, so a first load is handed to an idle service.
                wasPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is reset to OFF on every load, while the shuffle mode is taken from
                // the saved preference through getPlaylistMode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist theList = Radio122552_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service gets the new list with its current index
                    // carried over, the adapter is pointed at it, and the list is then written
                    // back through the manager's SAVE action.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // Reached only when audioService is non-null, because wasPlayingPlaylist
                    // requires it. The list is handed over again and the player type is set to 3,
                    // the value used for this screen throughout the file.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A freshly installed list gets the same blinking time that a Paused broadcast
                    // would start, when the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist()) {

                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the playlist is expanded from the resource
                // arrays. That result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as PLAYLIST_LOADED, but without savePlaylist, since
                // expandPlaylist already asks the manager to save after expanding.
                wasPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist theList = Radio122552_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager had no current playlist, so the refresh action never
                // stays in its spinning state after an expand finishes.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus, or valueOf throws. Only
                // ERROR_EXPANDING has an effect here: it stops the spinner that expandPlaylist
                // started.
                String statusExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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
     * Brings the cache state of the playlist's items in line with the files on disk
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * All playlist, service and file lookups go through this reference, so it must be set
         * before the task executes, or doInBackground throws NullPointerException.
         */
        Radio122552 activity;

        /**
         * @param changed True if anything in the current playlist was changed.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread after the background pass. A cancelled task, which onStop
            // produces, never touches the list, and an unchanged pass skips the redraw.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;
            // Nothing is reconciled without both a playlist and a bound cache service, so the task
            // then reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both network flags are read once per pass, so every item in one pass is judged
                // against the same Wi-Fi and download-allowed snapshot.
                boolean hasWifi = NetworkState.isWifi();
                boolean hasNetwork = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    Playlist list = activity.audioService.getPlaylist();
                    // currentItem is the service's item only when the service holds this playlist,
                    // and AudioItem.empty() otherwise, so match can mark the playing row only for
                    // this list.
                    boolean playingList = activity.playlist.isSamePlaylist(list);
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // between items instead of after the whole list.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean match = item.isSameAs(currentItem);

                            // Only items the cache service reports as downloaded have their cached
                            // flag and state checked against the files on disk.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Validity needs both NetworkState.isWifi() and the file
                                    // on disk; if either is false the cached flag is cleared.
                                    boolean isValid = hasWifi && activity.hasCachedFile(cacheItem.fileName);

                                    if (!isValid) {
                                        // Cached file has disappeared since last cached
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = hasWifi && activity.hasCachedFile(cacheItem.fileName);

                                    if (isValid) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        // Cached file has disappeared since last cached
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are handed back to the download queue only when
                                // downloads are allowed. Non-downloadable items and live streams
                                // are skipped.
                                if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingList || !match)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This applies whether or not the
                            // item was downloaded.
                            if (playingList && match) {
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
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isValid = hasWifi && activity.hasCachedFile(cacheItem.fileName);

                                    if (!isValid) {
                                        // Cached file has disappeared since last cached
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isValid = hasWifi && activity.hasCachedFile(cacheItem.fileName);

                                    if (isValid) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        // Cached file has disappeared since last cached
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when any cache entry was changed in this pass, which makes onPostExecute redraw
            // the list.
            return changed;
        }
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. 3 is the
     * progress dialog shown while info is fetched, and 2 shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance. It is used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Builds the share text for an item. For title "Song", artist "A", no album and year "1999",
     * this gives "Song (A, 1999)". With only album "LP" it gives "Song (LP)". A remote item also
     * gets " " plus its uri appended. Without a title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem tag) {
        String title = "";
        if (tag != null) {
            String name = tag.title;
            if (name != null && name.length() > 0) {
                String artist = tag.artist;
                String album = tag.album;
                String year = tag.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // Remote items get their uri appended after a space, so the shared text points at
                // the stream itself.
                if (tag.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += tag.uri;
                }
                title = name;
            } else {
                String uri = tag.uri;
                if (uri != null && uri.length() > 0) {
                    title = tag.uri;
                }
            }
        }

        // The result is always passed through the listening_to format string, so callers receive
        // the formatted sentence and not the bare title.
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState saves it, and onPrepareDialog
     * restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of the track-info dialog, so onPrepareDialog can
     * rebuild it after a configuration change. onCreate restores them from the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved under "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task. Cancelling the progress dialog or destroying the activity cancels it,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Saved and restored under "LastBad7Html". isNewBadHtml compares a live stream's uri against
     * it to choose between fetching remote info and showing empty info.
     */
    volatile String lastBadHtml;

    /**
     * Ringtone request waiting on a permission: the context-menu type (1 to 3) and the row index.
     * Both are -1 when nothing is pending, and each permission path resets them once it finishes.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of the ringtone flow, after write-settings access. It needs
     * WRITE_EXTERNAL_STORAGE. The type is also used as the permission request code, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm requests apart.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any result other than PackageManager.PERMISSION_GRANTED means the storage permission
        // is still missing.
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is deferred behind a confirm
            // dialog. OK asks for the permission again, and Cancel or back drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then ask again once the user agrees
                String fileSavePermissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionType as the request code,
                                // because this runs later from the dialog and not with the
                                // method's own arguments.
                                ActivityCompat.requestPermissions(Radio122552.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(fileSavePermissionRequest, listener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt is shown directly. Its result
                // arrives in onRequestPermissionsResult under request code type.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The pending fields are left set on this return, because the permission callbacks
            // still need the type and index.
            return;
        }

        // All necessary permissions have been granted
        switch(type) {
            case 1:
                setAudioAsRingtone(index, 1);
                break;

            case 2:
                setAudioAsRingtone(index, 2);
                break;

            case 3:
                setAudioAsRingtone(index, 4);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
     * The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.action.LOAD", null, this,
                Radio122552_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122552_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result handler for the track-info fetch. It clears the task and the pending item at once,
     * then does the dialog work in a Runnable posted to handler, which was created with the
     * activity on the main thread.
     */
    void showTrackInfo(final AudioItem tag, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Null info, or the shared empty StreamInfo instance (compared by reference),
                    // means no stream metadata, so only the item's title is shown.
                    if (info == null || info == StreamInfo.empty()) {
                        Radio122552.this.trackInfoTitle = tag.title;
                    } else {
                        String crLf = System.getProperty("line.separator");

                        // With a song title, it goes below the item title after a blank line. For
                        // example, "Station" and song "Tune" become "Station", an empty line, then
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Radio122552.this.trackInfoTitle = tag.title + crLf + crLf + info.getSongTitle();
                        } else {
                            Radio122552.this.trackInfoTitle = tag.title;
                        }

                        // Builds the metadata block line by line: online or offline from a
                        // non-zero status, then current and unique listeners, peak, maximum and
                        // bitrate, each on its own line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += crLf + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += crLf + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += crLf + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += crLf + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Radio122552.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those rows for stream info.
                    Radio122552.this.trackInfoArtist = "";
                    Radio122552.this.trackInfoAlbum = "";
                    Radio122552.this.trackInfoYear = "";
                    Radio122552.this.trackInfoDescription = tag.description;

                    // onPrepareDialog fills the dialog only while showingTrackInfo is true, so the
                    // flag must be set before showDialog. The scroll is reset for a new item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Radio122552.this.isNewBadHtml(tag.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be a different
     * object, then saves its name under PLAYLIST_MODE, where getPlaylistMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioList = audioService != null ? audioService.getPlaylist(): null;
        if (audioList != null) {
            audioList.shuffleMode = mode;
        }

        // Save the current value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through its own setter, not through a field, and the local list is
     * updated too. The mode name is then saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the current value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Callers pass a cache item's file name, which the cache service turns into a path. The result
     * is false when the cache service is unbound or the name is null or empty. CacheSyncTask calls
     * this from its background thread.
     */
    private boolean hasCachedFile(String httpSource) {
        boolean hasFile = false;

        if (cacheService != null && httpSource != null && httpSource.length() > 0) {
            File file = new File(cacheService.getCachePath(httpSource));
            hasFile = file.exists();
        }
        return hasFile;
    }


    /**
     * True for any non-null uri that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream's info is fetched or shown as empty.
     */
    private boolean isNewBadHtml(String newBadHtml) {
        return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
    }

    /**
     * The same click listener handles both buttons, telling them apart by the button constant. The
     * cancel listener covers back and outside taps, which fire no button.
     */
    private void showConfirmDialog(String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The argument alone never shows the pause button: isPlayingPlaylist must also hold. A service
     * playing some other playlist leaves the play button visible here. Exactly one of play and
     * pause is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isVisible) {
        boolean isPlaying = isVisible && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of the ringtone flow on devices where canWriteSettings is false. OK opens the
     * system write-settings screen for this app, and onActivityResult then continues with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        String writeSettingsPermissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        // The screen's result returns under REQUEST_CODE_WRITE_SETTINGS. The
                        // pending type and index stay set so that onActivityResult can resume.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(writeSettingsPermissionRequest, listener, cancelListener);
    }

    /**
     * Hands a new list to the service while keeping its current track. When the service's list is
     * compatible, the current index is recomputed for the new list, which keeps its own index when
     * no match is found. The service's player state is always copied onto the new list.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.prepare();
                // Both receivers assign the playlist field before calling, so the field and
                // newPlaylist are then the same list. A service list that matches it needs no
                // index carry-over.
                if (!audioList.matches((Object) playlist)) {
                    // A service list from a different playlist is left untouched, and the method
                    // returns without calling setPlaylist.
                    if (!audioList.isSamePlaylist(newPlaylist)) {
                        // Only update the contents for compatible lists
                        return;
                    }

                    // Carry the service's current item over into the new list
                    int currentIndex = audioList.getCurrentIndex();
                    // The service list's own index is kept while it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by uri. For example, an item moved to row 5 yields index 5.
                    if (currentIndex == -1 || !AudioItem.areSame(audioList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, is not applied, and the new
                    // list keeps whatever current index it had.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so quick successive messages replace the visible text instead of
     * queueing one toast after another.
     */
    private Toast toast = null;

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
     * -1 until onCreate fills it from AppUtils. It is used to get the app name for the fallback
     * share text.
     */
    int stationId = -1;

    /**
     * Both colors start as white with alpha 0xDF until applyThemeColor replaces them with theme
     * colors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * Color.WHITE is the "no color" value. The accent then comes from the toolbar theme's primary
     * color when that theme resolves, and stays at its previous value otherwise. The accent tints
     * the play, pause and stop icons, the title and the time text.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == Color.WHITE) {
            // No color given, use the primary color of the toolbar theme
            int parentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (parentTheme != 0) {
                int swatchInt = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, parentTheme));
                accentColor = swatchInt;
            }
        } else {
            accentColor = themeColor;
        }
        secondaryColor = accentColor;

        int parentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (parentTheme != 0) {
            // The secondary color is derived from the themed context and the chosen accent, and
            // stays equal to the accent when the toolbar theme does not resolve.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, parentTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, each ending with a toast: storage mounted, a playlist exists, the index
     * is valid, the item is not a live stream, and ringtone (type 1) needs telephony. Only then is
     * SetRingtoneService started with the item, the folder and the type.
     */
    private void setAudioAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws for types other than 1, 2 and 4, so callers must pass the
            // mapped service type, not the context-menu group id.
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // Live streams can't be used as a ringtone, notification or alarm sound
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Devices without a phone radio cannot take a ringtone, but notification and alarm
                // sounds continue past this check.
                if (!hasTelephony()) {
                    if (type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found lazily and cached. onStop does not clear this field, unlike the title and
     * seek bar.
     */
    private void setCurrentTimeText(String displayTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(displayTime);
        }
    }


    /**
     * The receivers double as registration markers: non-null means registered. onStart registers
     * only when null, and onStop sets them back to null after unregistering.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The cache task, when set, is cancelled and cleared in onStop so it cannot redraw a stopped
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;

    /**
     * Starts a row: the list's current index is set, the item comes from the adapter, the service
     * gets this list, and a play intent with the index is sent. autoPlay is turned off first.
     * Nothing happens without an adapter item or a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);

            startService(intent);

            // syncPlaybackUi sets the title only while trackTitleView is null, so clearing it here
            // makes the next sync fetch the new track's title.
            trackTitleView = null;

            // Without a binding, the same play intent is used to bind. onServiceConnected later
            // runs syncPlaybackUi itself; otherwise the UI is synced right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    private TextView trackTitleView;
    /**
     * statusText keeps the last shown title for the receivers' placeholder checks and for
     * onSaveInstanceState, even when the view is missing.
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
     * Accepts only the ringtone-service types: 1 ringtone, 2 notification, 4 alarm. Any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int messageResId;

        switch(type) {
            case 1:
                messageResId = R.string.ringtone;
                break;

            case 2:
                messageResId = R.string.notification_sound;
                break;

            case 4:
                messageResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageResId);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * For Analytics
     *
     * @return event string
     */
    private static String getEventName() {
        // Evaluates to "radio_event". The callers discard the result.
        String uri = "Radio".toLowerCase() + "_event";

        return uri;
    }

    /**
     * Creates an empty playlist with this screen's folder, modes and id, stores it as the
     * manager's current playlist, and asks the manager to fill it from the resource arrays and
     * save it. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio122552_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            builder.folder = "Radio122552/radio_playlist_13";

            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            // The id is the activity's class name, the same id the directly built list gets in
            // onCreate.
            builder.id = getClass().getName();
        Radio122552_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio122552_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio122552_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio122552_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio122552_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122552_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll row. It also consumes a pending auto-play once a service is bound, with a
     * launch-requested track taking precedence over starting track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio122552));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        boolean isPlayingCurrent = false;

        // With no service bound yet, autoPlayTrack and autoPlayOnStart stay set, and
        // onServiceConnected uses them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on some other list.
                // A service already busy with this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returning early here skips the reset below, but autoPlayOnStart is already false
                // in that case.
                if (!autoPlayOnStart) {
                    return;
                }
                isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A fixed-name preference file for the shuffle and repeat modes, separate from getPreferences,
     * which holds this activity's scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved under "listIndex" by savePlaybackState, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Picks the shuffle mode in this order: the saved PLAYLIST_MODE, the current playlist's mode,
     * the service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row (NO_POSITION becomes 0) and, when there is a playlist, its
     * player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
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
     * True only when a service is bound, this activity has a playlist, and the service's list is
     * the same playlist. Most receiver and UI paths depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Before API 23 there is no user-controlled write-settings permission, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
     * disables the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Before the options menu exists there is no refresh item, so progressPending records the
     * request. onCreateOptionsMenu starts the spinner once the item appears.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu, so a later onCreateOptionsMenu will not
     * restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is refreshed only after
     * trackTitleView was cleared, a position of -1 shows "0:00", and the ticking updater is posted
     * only while playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ?
                                TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            // Passes the service's playing flag, so the pause button appears only while it is
            // actually playing this list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager's current playlist must be set before the SAVE intent starts, because the save
     * reads the list from there and not from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.action.SAVE", null, this,
                Radio122552_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122552_playlist.json");
        Radio122552_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        // Analytics event hooks
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each action is a menu group (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share),
     * and the item id carries the row index, which onContextItemSelected reads back. Apart from
     * track info, entries appear only when their can... flag is set.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio. setAudioAsRingtone repeats this
            // check.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu. -1 skips every custom
        // action and goes to the superclass.
        int index = item.getItemId();

        if (index != -1) {
            /*
             * When using context menus, the code for the group is stored in item.getGroupID()
             * and the code for the item within the group is stored in item.getItemId().
             */
            Intent intent;
            switch (item.getGroupId()) {
                case 11: // download, then play when ready
                {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play intent and the playlist-load intent
                            // do not replace each other or earlier ones.
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String title = trackItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", list.id);
                            }
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio122552_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }

                            // The play intent carries a PendingIntent that reloads this screen's
                            // saved playlist, along with the list id and the manager prefix, for
                            // use when the download finishes.
                            Intent loadIntent = Radio122552_PlaylistManager.createLoadIntent(this,
                                    "Radio122552_playlist.json");
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playWhenReady = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playWhenReady != null) {
                                // A bound cache service takes the download and the play-when-ready
                                // intent directly. Otherwise the same request goes to
                                // AudioCacheService as a DOWNLOAD intent with the auto-play
                                // extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(trackItem.uri, false, true, playWhenReady);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                            playWhenReady);
                                    startService(intent);
                                }
                                // Analytics event hooks
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }


                case 12: // download
                {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Live streams and non-downloadable items are skipped. The download is
                        // queued without auto-play, through the bound cache service or through a
                        // start intent.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: // keep offline
                {
                    // Needs a bound cache service; without one this entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                case 14: // play
                case 15:
                    playTrack(index);
                    // Analytics event hooks
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                {
                    // Only when the current playlist is playing this track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: // stop
                {
                    // Only when the current playlist is playing this track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: // stop download
                {
                    // For the service's current row the play position is reset too. For any row,
                    // the cache progress goes back to zero when a cache service is bound, and the
                    // list is redrawn.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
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
                }

                case 19: // delete download
                {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Without a bound cache service, deletion goes through a DELETE start
                            // intent for the same uri.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(trackItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 6: // track info
                    AudioItem trackItem;

                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Only records the item and shows the progress dialog. onPrepareDialog
                            // then starts the actual fetch based on pendingItem.
                            pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 1: // ringtone
                    // Ringtone, notification and alarm share one flow: write-settings access first
                    // (requestWriteSettingsPermission), then storage permission in
                    // setRingtoneWithPermission, with the group id carried along.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4: // share
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem tag = playlist.getItem(index);
                            if (tag != null) {
                                String shareText = buildNowPlayingText(tag);
                                // The fallback names the app through stationId when the built text
                                // is empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, stationId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * On connect, the binder's service reference becomes audioService and the UI is synced. Then
     * the two playlists are reconciled and any pending auto-play runs, once per launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // The reference can yield null, so every later step here checks audioService again.
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();
                // Give the service our playlist, or take over the one it already has
                if (audioList == null || audioList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(audioList)) {
                        playlist = audioList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioList);
                        }
                    }
                }

                // Computed after the playlist exchange, so adopting the service's list counts as
                // this list playing and blocks auto-play while paused on it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared whether or not a track started, so auto-play is tried
                    // only once per launch.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared cache file and merges in this screen's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Radio122552_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the connection also drops the pending task reference.
            pendingRadioTask = null;
        }
    };

    private AdLoader pendingRadioTask;
    boolean showingTrackInfo;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * autoPlayOnStart is true only for a fresh launch not started from a notification.
     * autoPlayTrack is a launch-requested row, or -1.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * These flags gate the context-menu entries and their handlers. All four start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean showShareItem = false;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    /**
     * Set while the activity is being retained across a configuration change, and reset in
     * onPause.
     */
    private boolean retainingConfig;
    private MenuItem refreshItem;
    /**
     * Set when the spinner is requested before the menu exists. It is saved across recreation
     * under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    private String statusText;
    private PlayerType playerMode = PlayerType.STREAM;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean blinkState = false;

    /**
     * Each tick flips the elapsed-time text between visible and invisible. blinkState holds the
     * next visibility to apply.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }});

    /**
     * Created with the activity on the main thread, so Runnables posted from other threads run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time text from the service's position, with -1 showing "0:00". It
     * re-posts itself after one second only while the service reports playing, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Request code for the write-settings screen, handled in onActivityResult, separate from the
     * permission request codes 1 to 3.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122552_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int displayRotation = -1;

    /**
     * Override if the parent hierarchy won't take us back to this activity
     * If it's not, show the back arrow instead of the hamburger
     *
     * @return true if this top level activity is reachable from the parent activity.
     */
    @Override
    protected boolean isParentReachable() {
        // Decides between the back arrow and the drawer icon through the shared helper, using the
        // "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls and wires the buttons and list, restores any saved dialog and spinner
     * state, and reads auto-play extras on a fresh start only. It then either waits for the
     * playlist manager, asks it to load, or builds the playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio122552_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the ids from their own layout, so the
            // findViewById calls below can find the buttons.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                // Just not showing the controls if we don't have any to show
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppUtils.getStationId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track-info dialog being shown counts as track info in progress, which later
            // shortens the load age to zero.
            gettingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        // Launch extras are read only when there is no saved state, so a recreated activity does
        // not replay the launch auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        boolean loading = Radio122552_PlaylistManager.isLoadingOrExpanding(this);

        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio122552_track_types,
                    R.array.Radio122552_track_files);
            if (playlistExpandable) {
                // Wait for the PlaylistManager to finish loading
                needsRefresh = true;
                // The age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when a track-info
                // dialog is being restored.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
            else {
                // Init immediately
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                    builder.folder = "Radio122552/radio_playlist_13";
                    Playlist.PlaylistBuilder tracks =
                    builder.fromResources(
                    this,
                                R.array.Radio122552_track_files,
                                R.array.Radio122552_track_titles,
                                R.array.Radio122552_track_descriptions,
                                R.array.Radio122552_track_types);

                    tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    tracks.shuffleMode = getPlaylistMode();
                    tracks.repeatMode = Playlist.RepeatMode.OFF;
                    tracks.id = getClass().getName();
                    // A non-expandable playlist is complete as built, so the view is filled at
                    // once without the manager.
                    playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The PlaylistManager initializes the playlist, just show the progress
            if (savedInstanceState == null) {
                // The manager is already busy, and its result reaches the receiver registered in
                // onStart. Only a fresh start recomputes whether the refresh action is needed,
                // since recreation restores it from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio122552_track_types,
                        R.array.Radio122552_track_files);
                    needsRefresh = playlistExpandable;
            }

            // If we are already expanding, show the progress spinner
            if (Radio122552_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Default to the primary color in case we don't get a theme color passed
        applyThemeColor(Color.WHITE);
    }

    /**
     * A non-white dark color paints the controls bar. The theme color is then applied as the
     * accent, where white again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int themeColor) {
        if (primaryDarkColor != Color.WHITE) {
            swatchColor = primaryDarkColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(themeColor);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Context context = Radio122552.this;

        Intent intent;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and starts its current index, or index 0
                // when there is no playlist. Pause and stop below send only the service's own
                // actions.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                String action = audioService.getPlayAction();
                Class componentClass = audioService.getClass();
                intent = new Intent(action, null, context, componentClass);
                int index = playlist != null ? playlist.getCurrentIndex(): 0;
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(intent);

                // Analytics event hooks
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Class componentClass = audioService.getClass();
                intent = new Intent(action, null, context, componentClass);
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Class componentClass = audioService.getClass();
                intent = new Intent(action, null, context, componentClass);
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service when it plays this list. Otherwise they only
            // move the local list's cursor and redraw, without starting playback.
            if (isPlayingPlaylist()) {
                String action = audioService.getPreviousAction();
                Class componentClass = audioService.getClass();
                intent = new Intent(action, null, context, componentClass);
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                String action = audioService.getNextAction();
                Class componentClass = audioService.getClass();
                intent = new Intent(action, null, context, componentClass);
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, and shows which way
            // it switched.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. A missing playlist or
            // mode counts as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode nextMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (nextMode) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The share item stays only when showShareItem is set. The refresh item stays only when
     * needsRefresh is set, and is remembered so a deferred spinner request can start now. Other
     * items are removed from the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items never set this flag, so they are also passed on to the superclass.
        boolean isTouchHandled = false;

        int itemId = item.getItemId();


        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isTouchHandled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll row is saved before expanding, so restoreScrollPosition returns to the
            // same place once PLAYLIST_EXPANDED refreshes the list.
            savePlaybackState();
            expandPlaylist();
            // Analytics event hooks
            getEventName();
            getActivityTitleForAnalytics();
            isTouchHandled = true;
        } else if(itemId == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Class componentClass = audioService.getClass();
                Intent intent = new Intent(action, null, this, componentClass);
                startService(intent);
            }
            isTouchHandled = true;
        }
        else if(itemId == R.id.share) {
            String songTitle = "";
            // A service with a track provides the text, ignoring the placeholder title, plus the
            // uri for remote items. Otherwise the playlist's current item is used. Failing both,
            // the app name is used.
            if (audioService != null && audioService.hasTrack()) {
                String audioTitle = audioService.getNowPlayingText();
                if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                    songTitle = getString(R.string.listening_to, audioTitle);
                }

                AudioItem tag = audioService.getCurrentItem();
                if (tag != null && tag.isRemote()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += tag.uri;
                }
            }
            else
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                songTitle = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (songTitle.length() == 0) {
                songTitle = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, songTitle);
            startActivity(intent);
            isTouchHandled = true;
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isTouchHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isTouchHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isTouchHandled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }

        return isTouchHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service unless bound or binding, registers the three local receivers that
     * are not already registered, and syncs the UI for a service that is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            String action = "com.mivorio.dev531981.app502656.audio.action.START";
            Class componentClass = AudioService.class;
            Intent intent = new Intent(action, null, this, componentClass);
            // Player type 3 is the same value this screen sets on the service everywhere else.
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev531981.app502656.Radio122552.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers, clears cached views, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio122552_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds while a bind is still in progress, because bindService was already called
        // and must be matched by unbindService.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        // Clearing these makes the next sync look the views up again and set the title afresh
        // after a restart.
        trackTitleView = null;

        progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A fetch still running could deliver to a destroyed activity, so it is cancelled and the
        // pending item dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved state is passed to onCreate if the process is killed and restarted
        super.onSaveInstanceState(outState);

        // Keys must match the ones read in onCreate. A pending fetch is saved as the item itself,
        // so onCreate can restart it after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored value is saved.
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


        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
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
    public void onPause() {
        super.onPause();

        // The scroll row and playback state are saved on every pause, so restoreScrollPosition has
        // a recent value.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a stop, an expandable playlist is refreshed according to the manager's status:
        // EXPANDED expands again, and SAVED reloads with a 24-hour age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio122552_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private View trackInfoView;

    /**
     * The managed-dialog framework creates each dialog once per id until removeDialog. The
     * track-info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdia = new ProgressDialog(this);
                dialog = pdia;
                pdia.setMessage(getString(R.string.getting_track_info));
                pdia.setIndeterminate(true);
                pdia.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                             @Override
                                             public void onCancel(DialogInterface dialog) {
                                                 // Cancelling the progress dialog stops the fetch and
                                                 // removes the dialog, so the next request builds a
                                                 // fresh one.
                                                 if (infoTask != null) {
                                                     infoTask.cancel(true);
                                                     infoTask = null;
                                                     pendingItem = null;
                                                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                 }
                                             }
                                         }
                );
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Closing the info dialog clears showingTrackInfo, so a recreation
                                // does not reopen it.
                                showingTrackInfo = false;
                            }
                        };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };

                dialog =
                        new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each show. For track info it fills the rows and hides every empty section with
     * its heading and divider. For the progress dialog it starts the fetch that matches
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Without showingTrackInfo or the inflated view, the dialog keeps its previous
                // contents.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView view;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the scroll applies after the new text is laid out. A
                            // direct scrollTo before layout would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // With nothing pending there is nothing to fetch. Removal is posted, so it happens
                // after the dialog is prepared.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to do
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                else {
                    // A live stream with a new uri fetches remote stream info. An unchanged uri
                    // goes straight to showTrackInfo with empty info.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            final AudioItem tag = pendingItem;
                            this.pendingItem = tag;
                            Radio122552TrackResolveListener listener = new Radio122552TrackResolveListener(this, tag);
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(tag.uri);
                        } else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }

                    } else {
                        final AudioItem tag = pendingItem;
                        this.pendingItem = tag;
                        TrackInfoCallback listener = new TrackInfoLoadListener(this, tag);
                        // Asset items are read through an asset file descriptor. Other items are
                        // fetched by uri through StreamInfoTask.
                        if (tag.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                // Read the info from the asset file, inside the playlist's folder if any
                                String fileName = tag.uri;
                                // The asset path is the folder plus the uri. For folder
                                // "Radio122552/radio_playlist_13" and uri "a.mp3" this gives
                                // "Radio122552/radio_playlist_13/a.mp3". An empty folder leaves
                                // the uri alone.
                                String folderName = playlist != null ? playlist.folder : "Radio122552/radio_playlist_13";
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog is removed, instead of spinning with no task
                                // behind it.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(tag.uri);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returning from the write-settings screen, a granted permission moves the pending request on
     * to the storage-permission step. A denial drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the context-menu types passed by setRingtoneWithPermission. Type 3
     * becomes service type 4, and an empty or denied result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

}
