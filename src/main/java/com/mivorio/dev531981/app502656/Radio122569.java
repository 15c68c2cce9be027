/*
 * Runs a radio playlist screen: a RecyclerView of stations with play, pause, stop, previous and
 * next controls, a track-info dialog, and per-item context actions for sharing, downloading, cache
 * handling and setting phone sounds. Playback is handed to a bound AudioService and download state
 * to AudioCacheService. Commands go out as startService intents, and state comes back as local
 * broadcasts caught by inner receivers; the player receiver acts only while the service holds this
 * screen's list. The list is either built straight from resource arrays or, when expandable,
 * loaded and expanded through Radio122569_PlaylistManager, which hands its result back through its
 * static last playlist plus a broadcast. Most methods work from the shared playlist and
 * audioService fields, and onStart binds and registers what onStop later unbinds and unregisters.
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

public class Radio122569 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Obtained in onCreate. Every receiver below is registered with it in onStart and unregistered
     * in onStop, so the screen only hears these broadcasts while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null,
     * giving one registration per start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Turns the player service's local broadcasts into changes to the title, time, seek bar,
     * play/pause buttons and list rows. Every action is dropped unless isPlaylistCurrent() reports
     * that the service holds this screen's playlist, so playback of another list leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
            final String action = intent.getAction();
            // Only handle broadcasts that belong to this list's playlist.
            if (!isPlaylistCurrent()) {
                return;
            }
            // The state extra goes through PlaybackState.valueOf, so it must hold the exact name
            // of a PlaybackState constant; Enum.valueOf throws on a null or unknown name.
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE",
                        0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the time and title from the service, shows the pause
                    // button and starts the time view blinking.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    }
                    // Paused shows the play button and stops the blink timer; stopBlink does not
                    // itself set the time view's visibility, so it stays as the last blink tick
                    // left it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;
                    }
                    // Preparing already shows the pause button and zeroes the progress before any
                    // position arrives, and takes the title from the service when one is bound.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped zeroes the seek bar and time text. The title is cleared unless the
                    // status text is the no-track string, which is left showing.
                    case Stopped: {
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // After any state change the whole adapter is rebound, so rows drawn from the
                // playlist's state reflect the new one.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when missing and is formatted by TimeFormatter for
            // the time text.
            if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {

                // seekBar stays null until resetProgressDisplay looks it up, so before the first
                // Stopped broadcast only the time text follows the position.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local statusText shadows the field of the same name, so the field is
                // reached below as Radio122569.this.statusText.
                String statusText = intent
                        .getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string instead of a blank title.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    // A non-empty text is blanked while the service is stopped and the screen does
                    // not already show the no-track string, matching the Stopped case of
                    // STATE_CHANGED.
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (Radio122569.this.statusText != null && !Radio122569.this.statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                }
                setTrackTitle(statusText);
                return;
            }
            // Accepted by the filter but handled as a no-op.
            if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // The error message replaces the track title; an error broadcast without a message
            // changes nothing.
            if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent
                        .getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
	}
	/**
	 * Its onReceive does nothing with any broadcast it gets.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    }
    }
	/**
	 * Listens for the success and error actions of the ringtone service; both branches ignore the
	 * broadcast, so neither outcome changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        final String action = intent.getAction();
	        if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
	            // ignore
	        } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
	            // ignore
	        }
	    }
	}
	/**
	 * Handles the results of LOAD and EXPAND requests sent to Radio122569_PlaylistManager. The
	 * list itself is not in the intent: it is read from the manager's static getLastPlaylist(),
	 * and a null there leaves the current list in place.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Computed before the playlist field is replaced: the service should follow the
	            // new list only if it holds no playlist at all or the same playlist as the old
	            // local one.
	            boolean playlistIsActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
	            // A list arriving from the manager always restarts with repeat OFF, while shuffle
	            // comes from the saved preference through getPlaybackOrder().
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
	            Playlist playlistFromManager = Radio122569_PlaylistManager.getLastPlaylist();
                if (playlistFromManager != null)
                {
                    // The order is: adopt the list and its modes, reconcile its current track and
                    // player state with the service in syncPlaylist, rebind the adapter and
                    // restore the scroll position, then save the list back through the manager.
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // Only the LOADED branch saves here; the EXPAND request already asks the
                    // manager to save afterwards through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes title, time and buttons; if the service is paused on this list the
                    // blink timer is stopped, as in the Paused handling of AudioServiceReceiver.
                    updateNowPlaying();
                    if (audioService != null && isPlaylistCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
	            return;
	        }
	        // No saved list could be used, so an expansion from the resource arrays is started,
	        // which also shows refresh progress.
	        if ("com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
	        }
	        // Same adoption as PLAYLIST_LOADED, without the save and the now-playing refresh.
	        if ("com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist playlistFromManager = Radio122569_PlaylistManager
                        .getLastPlaylist();
                if (playlistFromManager != null)
                {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Refresh progress ends whether or not the manager returned a list.
                collapseRefreshAction();
	            return;
	        }
	        if ("com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
	        }
	        // The status extra is read under a key whose prefix differs from the action string
	        // and, when present, must hold a PlaylistStatus constant name for valueOf.
	        if ("com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only ERROR_EXPANDING collapses the refresh progress; other statuses
                        // leave it as it is.
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
	        }
	    }
	}

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getStationId, and it is passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int themeId = -1;

    /**
     * The list the adapter shows. It can be swapped for the service's copy in onServiceConnected
     * or for the manager's copy in PlaylistManagerReceiver, and comparisons with the service's
     * list go through isSamePlaylist.
     */
    private Playlist playlist;

    private AdLoader cacheHandle;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily by resetProgressDisplay and set to null in onStop; every use checks it for
     * null.
     */
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Sound request waiting on a permission: pendingRingtoneType holds 1 (ringtone), 2
     * (notification) or 3 (alarm), as mapped in setAudioWithPermission, and pendingTrackIndex the
     * playlist index. Both are -1 when nothing is pending and are set and cleared together.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Text for the track-info dialog: fillTrackInfo writes these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView: captured in onSaveInstanceState while the dialog
     * shows, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 for each new
     * lookup.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null while a lookup runs. It is saved as a parcelable,
     * and a restored value makes onCreate treat track info as present.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, saved across recreation and compared with the no-track
     * string by the receivers.
     */
    private String statusText;

    /**
     * Created on first use by showToast and reused, so a new message replaces the text of the
     * previous toast.
     */
    private Toast toast = null;
    
    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Compared by isHtmlChanged with a live stream's URI: when they are equal the remote lookup is
     * skipped. Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Overwritten by applyToolbarColors, which tints the controls with accentColor.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Cancelled and cleared in onStop; onPostExecute of a cancelled task does nothing.
     */
    private CacheSyncTask cacheTask;
    /**
     * serviceBinding is set when bindService is requested and serviceBound when onServiceConnected
     * runs. onStart binds only when both are false and onStop unbinds when either is true, so each
     * bind is paired with one unbind; both are cleared only in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the item context menu, and the
     * same groups are checked again in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Decides whether the share action stays in the toolbar or is removed in onCreateOptionsMenu.
     */
    private boolean shareActionVisible = false;
    /**
     * Flipped on every blink tick; false means the next tick hides the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Handler() binds to the looper of the thread that creates the activity; dialog changes after
     * a lookup are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Lookup started by onPrepareDialog for dialog 3; cancelled with interruption when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when Playlist.isExpandable reports that the resource arrays go through the manager; it
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean cacheServiceBound;
    /**
     * Set on a fresh start that did not come from the notification. The first time service and
     * list are both ready, track 0 is played if the service is stopped or paused on another list,
     * and the flag is cleared.
     */
    private boolean initialPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    /**
     * The refresh menu item; null until the menu is created and whenever needRefreshAction removed
     * it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; cleared by its OK and cancel handlers and
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by whichever of
     * refreshList or onServiceConnected first sees both the list and the service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds sharing text for one item, wrapped in the listening_to string. A null item, or one
     * with neither title nor URI, gives listening_to with an empty argument; an item without a
     * title uses its URI alone.
     */
    private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the non-empty parts go in the parentheses, comma-separated in artist,
                // album, year order; for example title "Morning", no artist, album "Live", year
                // "1999" gives "Morning (Live, 1999)", and with none of the three the title stays
                // bare.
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
                // A remote item gets its URI appended after a space, so the shared text carries
                // the stream address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
	}

    /**
     * Request code 50 is the system settings screen opened by requestWriteSettingsPermission.
     * resultCode is not consulted; the grant is read again with Settings.System.canWrite, which
     * exists from API 23 (M), and older versions count as granted.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the system screen for modifying system settings.
		if (requestCode == 50) {
			boolean granted;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				granted = Settings.System.canWrite(this);
			} else {
				granted = true;
			}
			// On a grant the pending request moves on to the storage permission check; on a
			// refusal it is dropped.
			if (granted) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
			} else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Second permission step for a sound request, after write-settings: setting the sound needs
     * WRITE_EXTERNAL_STORAGE. The request is stored first, because the permission answer arrives
     * later in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void setAudioWithPermission(int ringtoneType, int trackIndex) {
        // Remember the request so it can be completed once permission is granted.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // If the user has not granted the external storage write permission
        // yet...
        int r = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (r != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is true when the user has refused before; the reason is then
            // shown first, and the negative button or cancelling the dialog clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The ringtone type (1 to 3) is passed as the request code, so
                            // onRequestPermissionsResult knows which RingtoneManager type to set;
                            // here it is read from the field, which still holds the type stored at
                            // the top of the method.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Attempt to obtain permission.
                                ActivityCompat.requestPermissions(Radio122569.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request), ocl, ocl2);
            } else {
                // Attempt to obtain permission.
                ActivityCompat.requestPermissions(Radio122569.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        } else {
            // With storage permission already granted the type maps straight to a RingtoneManager
            // constant; types outside 1 to 3 set nothing but still clear the pending request.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the Radio122569_PlaylistManager service to load the saved list from
     * Radio122569_playlist.json, passing maxAgeMS as the maximum age in milliseconds. The outcome
     * is handled by PlaylistManagerReceiver's LOADED and NOT_LOADED branches, not returned here.
     */
    private void loadPlaylist(long maxAgeMS) {
		Intent i = new Intent("com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.action.LOAD", null, this, Radio122569_PlaylistManager.class);
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122569_playlist.json");
		i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(i);
    }

    /**
     * Used by the track-info helper classes: ends a lookup, so no task is left to cancel and no
     * item waits for its info.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Used by the track-info helper classes. Nothing to do ahead of showDialog: onPrepareDialog
     * fills dialog 2's views from the trackInfo fields each time it is shown.
     */
    void initTrackInfo() {
    }

    /**
     * Used by the track-info helper classes: a new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a lookup's result. The task and item fields are cleared at once, and the dialog
     * change is posted to handler so it runs on the handler's looper.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog, so its next showDialog
                    // creates a new one through onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Each new result's dialog opens scrolled to the top, unlike a restore after
                    // recreation, which uses the saved offset.
                    isHtmlChanged(item.uri);
                }
            });
        }
	}

    /**
     * Applies the mode to the local list and to the service's list, which may be separate objects,
     * then stores its name under PLAYLIST_MODE, where getPlaybackOrder reads it for later lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        String prefsName = "PLAYLIST_MODE";
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        // commit() writes synchronously, so the saved mode is on disk when the method returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsName, shuffleMode.name());
                editor.commit();
            }
        }
        // A null or empty msg shows no toast; the menu items pass null and the shuffle button
        // passes a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the repeat mode through audioService.setRepeatMode and to the local list, and stores
     * it under REPEAT_MODE. Lists built in this class still start with RepeatMode.OFF regardless
     * of the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

    /**
     * Fills the dialog fields from an item and optional stream info. Artist, album and year are
     * always blanked, so their sections stay hidden, and the description comes from the item.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// tab holds the system line separator, so each part built below ends its own line.
		String tab = System.getProperty("line.separator");
		// A StreamInfo that is the very object returned by StreamInfo.empty() is treated the same
		// as null: title only and no statistics text.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			if (streamInfo.getSongTitle().length() > 0) {
                // The stream's song title goes below the item title after a blank line; an empty
                // song title leaves the item title alone.
                trackInfoTitle = item.title + tab + tab + streamInfo.getSongTitle();
			} else {
                trackInfoTitle = item.title;
			}
			
			// Online, offline, etc.
			String shoutcast = "";
			// A status of 0 reads as offline and any other value as online; listener counts and
			// bitrate follow, one per line, with the bitrate line ending without a separator.
			shoutcast += getString((streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + tab;
			
			// Current listeners
			shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + tab;
			
			// Peak listeners
			shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + tab;
			
			// Max listeners
			shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + tab;
			
			// Bitrate
			shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
			
			trackInfoShoutcast = shoutcast;
		} else {
            trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

    /**
     * OK and Cancel share ocl, which tells them apart by its which argument (BUTTON_POSITIVE or
     * not); occl runs when the dialog is cancelled by back or an outside touch.
     */
    private void showChoiceDialog(String msg, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener occl) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio122569.this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, ocl).setNegativeButton(android.R.string.cancel, ocl).setOnCancelListener(occl).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is visible only when playing is true and the
     * service plays this list; for example, a service playing another list leaves play visible
     * here. Buttons are looked up lazily, since they come from the inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistCurrent();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; a null URI counts as unchanged, so
     * a live stream with no URI skips the remote lookup.
     */
    private boolean isHtmlChanged(String html)
	{
        return html != null && !html.equals(lastBadHtml);
	}

    /**
     * True only when the cache service is bound, url is non-empty and a file exists at the cache
     * path the service gives for it. It touches the file system and is called from CacheSyncTask's
     * worker thread.
     */
    private boolean isCachedFile(String url) {
        boolean result = false;
        if (audioCacheService != null && url != null && url.length() > 0) {
            File cachedFile = new File(audioCacheService.getCachePath(url));
            if (cachedFile.exists()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each item's cache record with the files on
     * disk and with what the player service is doing. It returns true when any record changed, and
     * onPostExecute then rebinds the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Set by whoever creates the task, before execute; doInBackground dereferences it without
		 * a null check.
		 */
		Radio122569 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;
		    // Without a playlist or a bound cache service nothing is reconciled and the result is
		    // false.
		    if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
		    } else {
                // Caching follows NetworkState.isWifi(): while it is false every cached flag is
                // cleared. Queued downloads are enqueued only when
                // NetworkState.isDownloadAllowed() is true.
                boolean cacheEnabled = NetworkState.isWifi();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // currentItem is AudioItem.empty() when the service plays another list, so no
                    // item of this list matches it as current.
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int t = 0; t < count; t++) {
                        // Checked per item so a task cancelled in onStop stops early; records
                        // already changed stay changed.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(t);
                        if (item == null) {
                            continue;
                        }
                        String msfile = item.uri;
                        boolean currentEpisode = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isDownloaded(msfile)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(msfile);
                            // A cached record stays cached only while caching is on and its file
                            // exists. A DOWNLOADED record that is not yet cached becomes cached if
                            // its file exists, otherwise it falls back to NONE; both outcomes
                            // count as a change.
                            if (cacheItem.cached) {
                                if (!cacheEnabled || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(msfile, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!cacheEnabled || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemState(msfile, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemCached(msfile, true);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items are handed to enqueueDownload when downloads are
                            // allowed and the item is downloadable and not a live stream.
                            // Otherwise a record left PLAYING or STREAMING for an item that is not
                            // the service's current one becomes STOPPED.
                            if (!downloadEnabled || state != CacheItem.CacheState.QUEUED) {
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !currentEpisode)) {
                                    activity.audioCacheService.setItemState(msfile, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.enqueueDownload(item.uri);
                            }
                        }
                        // The service's current item gets its live state whether or not it was
                        // downloaded: STREAMING or PLAYING while playing, PAUSED while paused; a
                        // stopped service leaves it as it is.
                        if (playlistIsCurrent && currentEpisode) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(msfile, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(msfile, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(msfile, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached/DOWNLOADED reconciliation runs;
                    // play states stay as they are.
                    int count = activity.playlist.size();
                    for (int t = 0; t < count; t++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(t);
                        if (item == null) {
                            continue;
                        }
                        String msfile = item.uri;
                        if (activity.audioCacheService.isDownloaded(msfile)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(msfile);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                    // no change.
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(msfile, false);
                            } else {
                                // Records that are neither cached nor DOWNLOADED need no
                                // reconciliation without a player, so the loop moves on without
                                // flagging a change.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (!cacheEnabled || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemState(msfile, CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setItemCached(msfile, true);
                                }
                            }
                            changed = true;
                        }
                    }
                }
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task leaves the adapter alone even if it produced a result.
			if (isCancelled()) {
				return;
			}
            if (result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Managed dialog ids: 3 is the indeterminate progress dialog whose preparation starts the info
     * lookup, 2 shows the result.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Service instance taken from the binder's serviceRef; null before the first connection and
     * after onDestroy, and most methods check it for null before use.
     */
    private AudioService audioService;

    /**
     * Connection for AudioService. On connect it reconciles the two playlists and then performs
     * any pending auto-play; on disconnect only the bound flag drops.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName className,
	                                   IBinder binder) {
	        // The binder is cast to ServiceBinder; serviceRef.get() may yield null, and the later
	        // steps check audioService before using it.
	        final ServiceBinder playerBinder = (ServiceBinder) binder;
	        audioService = (AudioService) playerBinder.serviceRef
	                .get();
	        serviceBound = true;
	        updateNowPlaying();
	        if (audioService != null) {
                if (isPlaylistCurrent()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
	                stopBlink();
	            }
	        }
	        // Sync the service's playlist with the local one.
            if (playlist != null && audioService != null) {
	            Playlist serviceList = audioService.getPlaylist();
	            // A non-empty service list of the same playlist replaces the local object, so
	            // screen, adapter and service share one instance. A non-empty list of another
	            // playlist is left alone; an empty or missing one is replaced by this screen's
	            // list.
	            if (serviceList != null && serviceList.size() != 0) {
	                // If it is the same playlist, use the service's copy.
	                if (playlist.isSamePlaylist(serviceList)) {
	                    playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
	                }
	            } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
	            }
	            // Auto-play takes over only a stopped service, or one paused on another playlist,
	            // so a service that is playing is not interrupted. autoPlayTrack wins over
	            // initialPlayPending, and both are cleared whether or not playback started.
	            boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !isPlaylistCurrent());
	            if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
	                autoPlayTrack = -1;
	                initialPlayPending = false;
	                return;
	            }
	            if (initialPlayPending) {
	                if (canAutoPlay) {
	                    playTrack(0);
	                }
	                initialPlayPending = false;
	            }
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        serviceBound = false;
	    }
	};

    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName className,
	                                   IBinder binder) {
	        final ServiceBinder cacheBinder = (ServiceBinder) binder;
	        // The cast and the calls below assume the binder carries a live AudioCacheService; a
	        // null reference here would throw on the next line.
	        audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
	        cacheServiceBound = true;
            // The service is pointed at audio_cache.dat and then merges in this screen's
            // Radio122569_cache.dat.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio122569_cache.dat");
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // cacheHandle is only cleared here.
	        cacheServiceBound = false;
	        cacheHandle = null;
		}
	};
    /**
     * Each tick flips the time view between visible and invisible; timing and thread are up to
     * BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
	    @Override
	    public void run() {
	        if (timeCurrentView != null) {
	            if (!blinkVisible) {
	                timeCurrentView.setVisibility(View.INVISIBLE);
	            } else {
	                timeCurrentView.setVisibility(View.VISIBLE);
	            }
	            blinkVisible = !blinkVisible;
	        }
	    }
    });

	/**
	 * Refreshes title, time and buttons from the service, but only while it plays this list;
	 * otherwise the display is left untouched.
	 */
	private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlaylistCurrent()) {
                // The title is read from the service only while trackTitleView is still null;
                // playTrack and onStop null that field so the next call loads the title again.
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // While playing, progressUpdater is posted one second later to start its
                    // self-repeating tick.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater,
                                    1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
	}

    /**
     * One-second tick: copies the service position into the seek bar and time text and posts
     * itself again only while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
	{
	    @Override
	    public void run() {
	        if (audioService != null) {
	            if (seekBar != null) {
	                int position = audioService.getPosition();
	                // A position of -1 still goes to the seek bar, but the text shows 0:00.
	                if (position != -1) {
	                    seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
	                } else {
	                    seekBar.setProgress(position);
	                    setTimeText("0:00");
	                }
	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(progressUpdater,
	                            1000L);
	                }
	            } else {
	                int position = audioService.getPosition();
	                if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
	                } else {
	                    setTimeText("0:00");
	                }
	                if (audioService.isPlaying()) {
	                    timeCurrentView.postDelayed(progressUpdater,
	                            1000L);
	                }
	            }
	        }
	    }
	};
    
	/**
	 * True only with a bound service and a local list whose isSamePlaylist accepts the service's
	 * list, which may be null when passed.
	 */
	private boolean isPlaylistCurrent() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
    /**
     * Below API 23 (M) there is no canWrite check, and true is returned.
     */
    private boolean canWriteSettings() {
		// Does this app have permission to modify system settings?
		final boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Builds the controls, the list and the playlist, restores saved dialog and refresh state, and
     * decides whether the service should auto-play once it connects. The playlist either comes
     * from resource arrays at once or is requested from Radio122569_PlaylistManager and arrives
     * later by broadcast.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio122569_activity_title);

        // The controls come from a ViewStub replaced by radio_controls; the button lookups below
        // only find them after this inflate.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop are wired to onClick here; prev, next and the indicators are
        // handled in onClick if they are wired elsewhere.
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

        // The recycler is used without a null check here and in other methods, so audio_main must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// The -1 check keeps a value already set; themeId is initialised to -1, so a fresh
		// instance always resolves it.
		if (themeId == -1) {
			themeId = AppUtils.getStationId(this);
		}
		
		boolean haveTrackInfo;
        // Restores the dialog and refresh state saved by onSaveInstanceState. A saved
        // trackInfoItem means a lookup was running and counts as having track info, which selects
        // a max age of 0 for the playlist load below.
        if (savedInstanceState != null) {
            haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text is shown at once, before the service reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // playlistExpandable is restored too, but the branch below recomputes it whenever the
            // manager is not loading.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            haveTrackInfo = false;
        }

        boolean fromNotification;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack names an index to play once service and list are ready;
            // fromNotification suppresses the automatic start of track 0.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // This local shadows the static firstRun field: only a start without saved state counts as
        // first.
        boolean firstRun = savedInstanceState == null;
        initialPlayPending = firstRun && !fromNotification;

        // If there is no current playlist in the PlaylistManager...
        if (!Radio122569_PlaylistManager.isLoading(this)) {
            // Is it possible to expand the playlist?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio122569_track_types, R.array.Radio122569_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long lastSaveTime;
                // Max age is 0 when track info was pending or showing, otherwise 86400000 ms (24
                // hours).
                if (haveTrackInfo || showingTrackInfo){
                    lastSaveTime = 0;
                } else {
                    lastSaveTime = 86400000L;
                }
                loadPlaylist(lastSaveTime);
            } else {
                // A non-expandable list is built from the files, titles, descriptions and types
                // arrays and shown at once; expandPlaylist's builder uses the same folder, modes
                // and class-name id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio122569/radio_playlist_25";
                builder = builder.fromResources(this, R.array.Radio122569_track_files, R.array.Radio122569_track_titles, R.array.Radio122569_track_descriptions, R.array.Radio122569_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is still loading, the expandable flag is only recomputed on a
            // fresh start, since saved state already restored it, and a running expansion shows
            // refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio122569_track_types, R.array.Radio122569_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio122569_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

        // The rotation is recorded into lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 asks applyToolbarColors for the theme's toolbar color; onToolbarSwatchReady may later
        // repaint with a swatch color.
        applyToolbarColors(-1);
	}

    /**
     * Tints play, pause and stop and colors the title and time text with accentColor.
     */
    private void applyToolbarColors(int color) {
        // -1 means take the primary color of the toolbar_theme attribute; if that attribute is
        // missing, accentColor keeps its previous value.
        if (color == -1) {
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // secondaryColor is derived from the accent and stored, but only accentColor is applied to
        // views here.
        secondaryColor = accentColor;
        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), accentColor);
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
	 * Creates each managed dialog once; later showDialog calls reuse it and onPrepareDialog
	 * refills it. Unknown ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
                // onSaveInstanceState reads the scroll offset from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
                    @Override
					public void onClick(DialogInterface dialog, int which)
					{
                        // Leaving by OK or by cancel both clear showingTrackInfo, so a recreated
                        // activity does not reopen the dialog.
                        showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
                    @Override
					public void onCancel(DialogInterface dialog)
					{
                        showingTrackInfo = false;
					}
				})
				.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				dialog = new ProgressDialog(this);
				ProgressDialog pDialog = (ProgressDialog) dialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling interrupts the running lookup and removes the dialog so it is
                        // rebuilt for the next lookup; with no task running nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * The share action is forced into the toolbar only when shareActionVisible; otherwise it is
     * removed. The refresh item is kept for expandable lists and, if progress was requested before
     * the menu existed, shown now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater supa = getMenuInflater();
		supa.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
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
            if (startProgressPending) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		// The inflater and menu go to MivorioActivity's three-argument onCreateOptionsMenu, whose
		// result is returned.
		return super.onCreateOptionsMenu(supa, menu, false);
	}

    /**
     * Items handled here return true; anything else falls to the superclass. The shuffle items
     * apply their mode but leave processed false, so the superclass also receives them.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshList, which runs
                // when the expanded list arrives, can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // Repeat items need a local list; without one they are left unhandled for the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share:
				// Text order: the service's now-playing text (unless it is the no-track string)
				// plus the URI of a remote current item; otherwise this list's current item
				// through getNowPlayingText; finally listening_to with the app name. The service
				// branch applies whenever it has a track, even one from another list.
				String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
					String sTrack = audioService.getNowPlayingText();
					if (sTrack != null && sTrack.length() > 0 && !sTrack.equals(getString(R.string.no_track))) {
						sTrack = getString(R.string.listening_to, sTrack);
					} else {
						sTrack = "";
					}
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
						if (sTrack.length() > 0) {
							sTrack += " ";
						}
                        sTrack += current.uri;
					}
					nowPlaying = sTrack; 
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			    startActivity(shareIntent);
				processed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes to the service as an intent with its stop action; without a service the
            // item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

    /**
     * For dialog 2, copies each trackInfo field into its section, hiding heading, divider and text
     * when the field is empty. For dialog 3, it starts the lookup, so showing the progress dialog
     * is what begins fetching info for trackInfoItem.
     */
    @Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
	    super.onPrepareDialog(dialogId, dialog);
	    if (dialogId == DIALOG_TRACK_INFO) {
	        // Only filled while showingTrackInfo is set and the view exists; otherwise the dialog
	        // keeps its previous contents.
	        if (showingTrackInfo && trackInfoView != null) {
		        // title...
		        TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (tvTitle != null) {
		    	    // A missing or empty title shows track_has_no_title instead.
		    	    tvTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
		    	            : getString(R.string.track_has_no_title));
		        }
		        // artist...
	            View vArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View vArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vArtistHeading != null) {
                        vArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (vArtistLine != null) {
                        vArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setText(trackInfoArtist);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vArtistHeading != null) {
                        vArtistHeading.setVisibility(View.GONE);
                    }
                    if (vArtistLine != null) {
                        vArtistLine.setVisibility(View.GONE);
                    }
                    if (tvArtist != null) {
                        tvArtist.setVisibility(View.GONE);
                    }
                }
		        // album...
                View vAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View vAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vAlbumHeading != null) {
                        vAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (vAlbumLine != null) {
                        vAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (tvAlbum != null) {
                        tvAlbum.setText(trackInfoAlbum);
                        tvAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vAlbumHeading != null) {
                        vAlbumHeading.setVisibility(View.GONE);
                    }
                    if (vAlbumLine != null) {
                        vAlbumLine.setVisibility(View.GONE);
                    }
                    if (tvAlbum != null) {
                        tvAlbum.setVisibility(View.GONE);
                    }
                }
				// year...
                View vYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View vYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vYearHeading != null) {
                        vYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (vYearLine != null) {
                        vYearLine.setVisibility(View.VISIBLE);
                    }
                    if (tvYear != null) {
                        tvYear.setText(trackInfoYear);
                        tvYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vYearHeading != null) {
                        vYearHeading.setVisibility(View.GONE);
                    }
                    if (vYearLine != null) {
                        vYearLine.setVisibility(View.GONE);
                    }
                    if (tvYear != null) {
                        tvYear.setVisibility(View.GONE);
                    }
                }
	            // shoutcast...
                View vShouitcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View vShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vShouitcastHeading != null) {
                        vShouitcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (vShoutcastLine != null) {
                        vShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tvShoutcast != null) {
                        tvShoutcast.setText(trackInfoShoutcast);
                        tvShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vShouitcastHeading != null) {
                        vShouitcastHeading.setVisibility(View.GONE);
                    }
                    if (vShoutcastLine != null) {
                        vShoutcastLine.setVisibility(View.GONE);
                    }
                    if (tvShoutcast != null) {
                        tvShoutcast.setVisibility(View.GONE);
                    }
		        }
		        // description...
                View vDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View vDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vDescriptionHeading != null) {
                        vDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (vDescriptionLine != null) {
                        vDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tvDescription != null) {
                        tvDescription.setText(trackInfoDescription);
                        tvDescription.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text is laid out;
                        // it is only attempted when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (vDescriptionHeading != null) {
                        vDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (vDescriptionLine != null) {
                        vDescriptionLine.setVisibility(View.GONE);
                    }
                    if (tvDescription != null) {
                        tvDescription.setVisibility(View.GONE);
                    }
		        }
	        }
		} else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
			// Try to get track data for a specific item
			final AudioItem audioItem = trackInfoItem;
            // Without an item the progress dialog is removed at the end of this branch.
            if (audioItem != null) {
                // Live streams use RemoteInfoTask on the URI unless isHtmlChanged rejects it; a
                // rejected URI shows the dialog with StreamInfo.empty(), meaning no statistics.
                if (audioItem.type.isLiveStream()) {
                    if (isHtmlChanged(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        RemoteInfoTask streamTask = new RemoteInfoTask(
                                new RemoteInfoListener(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                // For other items, asset files are read through an AssetFileDescriptor by
                // AssetInfoTask, and everything else by URI through StreamInfoTask; both report to
                // the same ShowTrackInfoCallback.
                trackInfoItem = audioItem;
                final ShowTrackInfoCallback callback = new ShowTrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String filename = audioItem.uri;
                        // Path example: folder "Radio122569/radio_playlist_25" and URI "a.mp3"
                        // give "Radio122569/radio_playlist_25/a.mp3"; a null or empty folder
                        // leaves the bare file name.
                        String subfolder = playlist != null ? playlist.folder : "Radio122569/radio_playlist_25";
                        String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    fillTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask fileTask = new StreamInfoTask(callback);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
			}
			// Removal is posted so it happens after the current showDialog call finishes preparing
			// this dialog.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		}
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu); 
	}

    @Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122569_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
        return "Radio";
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	public void onBackPressed() {
        super.onBackPressed();
	}

    /**
     * Negative positions are ignored; any other goes to playTrack, which checks it against the
     * adapter.
     */
    @Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

    private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Display name of a RingtoneManager type, used in the refusal toasts of setRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				// Any value other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws, so
				// callers must pass one of these.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return typeName;
	}

    /**
     * Each entry carries the list position as its item id and the action as its group id: 6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes both. An invalid
     * position leaves the menu empty.
     */
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
                // Track info is only offered when the item exists; a null item gets the generic
                // menu title instead.
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An id of -1 is not a list position, so the item goes to the superclass.
		if (index == -1) {
            return super.onContextItemSelected(item);
        }
		int groupId = item.getGroupId();
		// Stores the item and opens progress dialog 3; onPrepareDialog then starts the lookup for
		// it.
		if (groupId == 6) {
			// Track info
            if (playlist != null) {
                AudioItem item_ = playlist.getItem(index);
                if (item_ != null) {
                    trackInfoItem = item_;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
			}
			return true;
		}
		// Groups 1 to 3 set a sound in up to two permission steps: write-settings through the
		// system screen, then external storage at runtime, with the pending type and index kept in
		// fields between them.
		switch (groupId) {
			case 1: {
				if (!ringtoneMenuEnabled) {
					break;
				}
				// Setting a ringtone requires permission to modify system settings.
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, index);
                } else {
                    setAudioWithPermission(1, index);
                }
                break;
            }
			case 2: {
				if (!notificationMenuEnabled) {
					break;
				}
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, index);
                } else {
                    setAudioWithPermission(2, index);
                }
                break;
            }
			case 3: {
				if (!alarmMenuEnabled) {
					break;
				}
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, index);
                } else {
                    setAudioWithPermission(3, index);
                }
                break;
            }
			// Shares the item's text as text/plain through ACTION_SEND; a missing item or list
			// shows an error toast instead.
			case 4: {
				if (!shareMenuEnabled) {
					break;
				}
				Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(index);
                    if (item_ != null) {
                        String nowPlaying = getNowPlayingText(item_);
                        // getNowPlayingText wraps its text in listening_to, so this fallback only
                        // runs if that formatted string is empty.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(
                                this,
                          R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
				} else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
				if (shareIntent != null) {
			        startActivity(shareIntent);
				}
                break;
            }
			// Downloads the item and plays it when done: a PendingIntent for AudioService's PLAY
			// action with this index, player type 3, the playlist id, the manager's prefs name and
			// a PendingIntent to reload the saved list travels with the download request.
			case 11: {
				// Download the item, then play it.
		        if (playlist != null) {
                    AudioItem item_ = playlist.getItem(index);
                    if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
                        // Fresh codes from RequestCodes.next() keep these PendingIntents apart
                        // from earlier ones, since differing extras alone do not make
                        // PendingIntents distinct.
                        final int requestCode = RequestCodes.next();
                        Playlist episodePlaylist = playlist;
                        String title = item_.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (episodePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID",
                                    episodePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio122569_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        }
                        Intent intentPlaylistLoad = Radio122569_PlaylistManager.buildLoadIntent(this, "Radio122569_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intentPlaylistLoad, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        item_.uri, false,
                                        true, pendingIntent);
                            } else {
                                Intent downloadIntent;
                                downloadIntent = new Intent(
                                        "com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev531981.app502656.extra.FROM_URI",
                                        item_.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
				break;
			}
			// Download without playing: enqueued on a bound cache service, or sent as a DOWNLOAD
			// intent with autoplay off. Live streams and items that are not downloadable are
			// skipped without a message.
			case 12: {
				// Download the item.
		        if (playlist != null) {
                    AudioItem item_ = playlist.getItem(
                            index);
                    if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent;
                            downloadIntent = new Intent(
                                    "com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev531981.app502656.extra.FROM_URI",
                                    item_.uri);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev531981.app502656.extra.AUTOPLAY",
                              false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.enqueueDownload(item_.uri);
                        }
                    }
                }
			   	break;
			}
			// Cancelling a download needs a bound cache service; otherwise nothing happens.
			case 13: {
		        if (playlist != null) {
					if (audioCacheService != null) {
                        AudioItem item_ = playlist.getItem(index);
                        if (item_ != null) {
                            audioCacheService.cancelDownload(item_.uri);
						}
					}
		        }
			     break;
			}
			// Groups 14 and 15 both simply play the item.
			case 14:
			case 15: {
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause acts only when the item is the current track of the list the service is
			// playing; for other items nothing happens.
			case 16: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(index)) {
				        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
		        break;
		    }
			// Stop follows the same current-track rule as pause.
			case 17: {
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(index)) {
				        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
		       	break;
		    }
			case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService
                            .getPlaylist());
                    // For the current track the player resets its position before its progress is
                    // reset to 0. For any other track, only the stored progress is reset, and only when the
                    // cache service is bound.
                    if (currentPlaylist && playlist.isCurrentIndex(index)) {
			            audioService.playerType = 3;
			            audioService.setAutoPlay(false);
			            audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null)
			        {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
					}
                    // The list is rebound only when a position was actually reset.
                    if (changed) {
			        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        	if (adapter != null) {
			        		adapter.notifyDataSetChanged();
			        	}
                    }
                }
		        break;
		    }
			case 19: {
				// Delete the cached item.
		        if (playlist != null) {
                    AudioItem item_ = playlist.getItem(
                            index);
					if (item_ != null) {
						Intent intent;
                        // Without a bound cache service, deletion is requested by a DELETE intent
                        // instead.
                        if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev531981.app502656.extra.FROM_URI",
                                    item_.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(item_.uri);
                        }
					}
		        }
			    break;
    		}
			// Unknown groups go to the superclass; every handled group returns true, even when its
			// menu flag is off.
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

    /**
     * Used to hide the ringtone entry and to refuse TYPE_RINGTONE in setRingtone.
     */
    private boolean hasTelephony() {
		boolean hasTelephony;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means
		// no.
		if (tm == null) {
			hasTelephony = true;
		} else {
			int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

    /**
     * Loads the banner again into the same layout as onCreate.
     */
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

    /**
     * Needs timeCurrentView already looked up, which setTimeText does; before that nothing starts.
     * The view is made visible at the start so the blink begins from shown.
     */
    private void startBlink()
	{
        if (blinkTimer != null && timeCurrentView != null) {
		    blinkTimer.start();
		    timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Only stops the timer; the time view's visibility is not reset.
     */
    private void stopBlink()
	{
        if (blinkTimer != null) {
		    blinkTimer.stop();
		}
	}

    /**
     * Cancels a running lookup, drops the service reference and stops blinking before super;
     * unbinding and receivers are handled in onStop.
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
	public void onClick(View view)
	{
        if (view != null) {
			int id = view.getId();
            // Play hands this list to the service and plays its current index, or 0 without a
            // list; without a bound service the click does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra(
                          "com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                            (playlist != null ? playlist
                                    .getCurrentIndex() : 0));
                    playIntent.putExtra(
                            "com.mivorio.dev531981.app502656.extra.PLAYER_TYPE",
                            3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
			} else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
				// When the service plays this list, previous and next go to the service; otherwise
				// only the local list's index moves and the rows are rebound, without starting
				// playback.
				if (isPlaylistCurrent()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
				    startService(i);
				} else {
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
				if (isPlaylistCurrent()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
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
				// Switch modes
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
				} else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
				}
            } else if (id == R.id.indicator_repeat) {
				// Switch modes
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
     * text.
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
     * The only place seekBar is looked up.
     */
    private void resetProgressDisplay() {
		if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
        setTimeText("0:00");
	}

    /**
     * Also the first lookup of timeCurrentView, which startBlink and the blink timer depend on.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    @Override
	public void onResume() {
		super.onResume();
	}

    @Override
	public void onPause() {
		super.onPause();
        // Save the currently-viewed item's position.
        saveListPosition();
        // Any earlier retain request no longer applies once the screen has paused.
        retainingConfig = false;
	}

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Last step of a sound request, reached after both permissions. It requires mounted storage, a
     * list, a valid index, a non-live item and, for TYPE_RINGTONE, telephony; each failed check
     * shows a toast, and otherwise SetRingtoneService receives the item, the list's folder and the
     * type.
     */
    private void setRingtone(int index, int ringtoneType)
	{
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(
                                this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM",
                                item);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
					}
		    	} else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
		    	}
		    } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
			}
		} else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Moves the local current index, then asks the service to play position. The item is taken
     * from the adapter, so a position the adapter cannot supply starts nothing, although the local
     * index has already moved.
     */
    private void playTrack(int position) {
        final Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();
        final AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            // The service is handed this list on every play, so it starts following this screen's
            // list even if it held another.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference makes the next updateNowPlaying read the title again.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind and the connection callback
            // refreshes the display; otherwise updateNowPlaying runs at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

	/**
	 * Makes app the service's list, first carrying over the service's current track and player
	 * state. A service list of another playlist ends the method without handing app over.
	 */
	private void syncPlaylist(Playlist app) {
        if (audioService != null && app != null) {
            final Playlist service = audioService.getPlaylist();
            if (service != null) {
                Playlist.prepare();
                // When the service's list is not already matched to the local playlist, the index
                // is taken from it if it still points at the item being played; otherwise the item
                // is looked up in app by item, then by URI.
                if (!service.matches((Object) playlist)) {
                    // Only sync when the service plays the same playlist.
                    if (!service.isSamePlaylist(app)) {
                        return;
                    }
                    int currentTrack = service.getCurrentIndex();
                    // Example: the service's index is 4 but its item 4 differs from
                    // getCurrentItem(); indexOf finds that item at 7 in app, so app's index
                    // becomes 7. If neither lookup finds it, app keeps its index unless
                    // isValidIndex accepts the result.
                    if (currentTrack == -1
                            || !AudioItem.areSame(service.getItem(currentTrack), audioService.getCurrentItem())) {
                        final AudioItem currentItemApp = audioService.getCurrentItem();
                        if (currentItemApp != null) {
                            currentTrack = app.indexOf(currentItemApp);
                            if (currentTrack == -1) {
                                currentTrack = app.indexOfUri(currentItemApp.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (app.isValidIndex(currentTrack)) {
                        app.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied even when the lists already match, so the list
                // mirrors the service.
                app.playerState = audioService.getState();
            }
            audioService.setPlaylist(app);
            audioService.playerType = 3;
        }
    }

    /**
     * Preference file for the shuffle and repeat modes; the list position uses getPreferences, a
     * separate file private to this activity.
     */
    private SharedPreferences getPrefs()
	{
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity",
                MODE_PRIVATE);
	}

    /**
     * A saved PLAYLIST_MODE wins; otherwise the local list's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf never returns null and throws on a saved name that is not a ShuffleMode
        // constant, so the fallbacks below only apply when nothing was saved.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
	
    // Save the current playlist through the PlaylistManager.
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.action.SAVE", null,
                this, Radio122569_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio122569_playlist.json");
        // The list travels through the static setLastPlaylist, as the intent carries only the file
        // name, so it is set before the service is started.
        Radio122569_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
	}
	
    /**
     * Requests a rebuild of the list from the four resource arrays and shows refresh progress; the
     * outcome arrives at PlaylistManagerReceiver as EXPANDED or ERROR.
     */
    void expandPlaylist()
	{
        final Intent i = new Intent(
                "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.action.EXPAND",
                null,
            getApplicationContext(),
            Radio122569_PlaylistManager.class);
        // Configure playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A list built without fromResources but with the same folder, modes and class-name id is
        // stored as the manager's last playlist before the request is sent.
        builder.folder = "Radio122569/radio_playlist_25";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio122569_PlaylistManager.setLastPlaylist(
                builder.build());
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122569_track_files);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122569_track_titles);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122569_track_descriptions);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122569_track_types);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio122569_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);
        expandRefreshAction();
	}

    /**
     * Before the menu exists the request is kept in startProgressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so an old request is not replayed later.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels cacheTask, unbinds
     * the player and unregisters all three receivers. Views cached in fields are dropped and
     * looked up again after a restart.
     */
    @Override
	public void onStop() {
		super.onStop();
        if (playlistExpandable) {
            if (!Radio122569_PlaylistManager
                    .isSaving(this)) {
                savePlaylist();
            }
        }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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

		// clean-up
		trackTitleView = null;
		seekBar = null;
        // Refresh progress is collapsed; onRestart starts a new expansion or load when the
        // manager's status calls for one.
        collapseRefreshAction();
	}

    /**
     * For expandable lists, reads the manager's last status: EXPANDED starts a new expansion and
     * SAVED a load with a 24-hour max age; other statuses do nothing. onStart, which follows,
     * registers the receivers that handle the results.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus
                    = Radio122569_PlaylistManager
                    .readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}

    @Override
	protected void onUserLeaveHint() {
	}
	
    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();    
	}

    /**
     * Binds to AudioService with a START action and player type 3 unless a bind is already
     * requested, then registers the player, ringtone and playlist-manager receivers.
     */
    @Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Only bind if not already bound or binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE",
                    3);
            bindService(startIntent, playerConnection,
                    BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter(
                    "com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            // Each filter carries CATEGORY_DEFAULT, so only broadcasts in that category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter(
                    "com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter
                    = new IntentFilter(
                    "com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio122569.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Acts only if the service is already connected; otherwise the connection callback
        // refreshes the display.
        updateNowPlaying();

	}

    /**
     * Creates the adapter on first use or swaps its list, then restores the scroll position. With
     * a connected service it also handles a pending AutoPlayTrack or initial play, using the same
     * stopped-or-paused-elsewhere rule as onServiceConnected; without a service both stay pending
     * for the connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio122569));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null){
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // An explicit AutoPlayTrack takes priority over the initial play of track 0; when
                // neither is pending the method returns without touching the flags.
                if (autoPlayTrack >= 0) {
                    final boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Start the requested track if the service is idle or
                    // paused on another playlist.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlistIsActive)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (initialPlayPending) {
                    final boolean currentPlaylist = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !currentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                initialPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the list's player state and
     * current index, in this activity's own preferences; restoreListPosition reads back only
     * listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Scrolls to the saved row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves what onCreate reads back: the track-info fields and pending item, refresh flags and
     * the status text.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog shows; otherwise no offset is
        // written and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * A toolbarColor of -1 leaves the controls background as it is. The secondary swatch color
     * becomes the accent, and -1 there makes applyToolbarColors fall back to the theme color.
     */
    @Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchSecondaryColor)
	{
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(swatchSecondaryColor);
	}

    /**
     * Request codes 1 to 3 are the ringtone types passed by setAudioWithPermission; on a grant the
     * remembered index is set as the matching RingtoneManager type.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If the user granted the permission...
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared in every case, including refusals and codes passed to the
		// superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
    /**
     * First permission step: explains why, then opens the system write-settings screen for this
     * package with request code 50, handled in onActivityResult. Declining or cancelling the
     * dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        // Remember the request so it can be completed when the settings screen returns.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), ocl, ocl2);
    }
}
