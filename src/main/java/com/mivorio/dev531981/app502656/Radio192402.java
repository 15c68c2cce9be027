/*
 * Runs the screen for one radio playlist: it lists the tracks, drives playback through the bound
 * AudioService, and looks up track info in a dialog. The playlist reaches the activity in one of
 * two ways. It is built from resource arrays right away in onCreate, or it is loaded or expanded
 * by the Radio192402_PlaylistManager service and handed back through PlaylistManagerReceiver
 * broadcasts. onStart binds AudioService and registers the local broadcast receivers, and onStop
 * unbinds, unregisters and saves the playlist. The shared fields playlist and audioService decide
 * whether the service is working on this screen's playlist, and every control and broadcast
 * handler checks that before acting. A track requested by the launching intent, or the
 * first-launch auto-play of track 0, is consumed once, by whichever of refreshList or
 * onServiceConnected first finds both the playlist and the service present.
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

public class Radio192402 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to retry
     * the pending sound change. It differs from the permission request codes 1 to 3, which reuse
     * the sound type numbers.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids. onContextItemSelected switches on the same values written as
     * literals (1, 2, 3, 4 and 6), so a change here needs the matching case changed there.
     */
    private final static int MENU_GROUP_BASE = 0;
    private final static int MENU_GROUP_RINGTONE = MENU_GROUP_BASE + 1; // Set as Ringtone
    private final static int MENU_GROUP_NOTIFICATION = MENU_GROUP_BASE + 2; // Set as Notification Sound
    private final static int MENU_GROUP_ALARM = MENU_GROUP_BASE + 3; // Set as Alarm
    private final static int MENU_GROUP_SHARE = MENU_GROUP_BASE + 4;
    private final static int MENU_GROUP_INFO = MENU_GROUP_BASE + 6; // Track Info

    /**
     * Managed dialog ids. Dialog 2 shows the collected track info. Dialog 3 is the progress
     * dialog, and its onPrepareDialog starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    private String statusText;
    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy; binding is
     * asynchronous, so most playback paths null-check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so no cache reconciliation outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text; onSaveInstanceState captures it and onPrepareDialog
     * scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog contents. They are package-private so the static helpers and lookup
     * listeners can fill them; onPrepareDialog reads them and onSaveInstanceState carries them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a lookup is pending, and
     * onSaveInstanceState stores it under "GettingTrackInfo" so onCreate knows a lookup was
     * interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live-stream lookup that failed, shared with the lookup listener. A repeated
     * lookup on the same URL skips the network and shows empty stream data.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the playlist comes from the manager service (load or expand) rather than straight
     * from the resource arrays; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; it asks for track 0 to
     * play once the playlist and the service are both available.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can expand it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; onPrepareDialog fills its views only in that
     * case.
     */
    boolean showingTrackInfo;
    /**
     * May be swapped for the service's own Playlist object when both describe the same playlist,
     * so that current index and state are shared rather than copied.
     */
    private Playlist playlist;
    private AdLoader sessionHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station resource id taken from AppUtils.getStationId in onCreate; the share fallback passes
     * it to AppUtils.getAppName.
     */
    int defaultArtRes = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission, or -1. It doubles
     * as the permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a system sound, or -1; it is cleared together
     * with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity; lookup results are posted through it so dialog calls run on the
     * thread that owns the activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when none; it is reset
     * to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback binding. On connect it adopts or seeds the service's playlist, refreshes the
     * controls and serves any pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service in serviceRef; get() yields the
            // AudioService instance used by every playback path.
            ServiceBinder service = (ServiceBinder) binder;
            audioService = (AudioService) service.serviceRef.get();
            serviceBound = true;

            // Brings the title, time and buttons up to date before the playlist reconciliation
            // below.
            syncPlaybackState();

            // A paused service on this playlist makes the time text blink, the same signal the
            // Paused broadcast gives.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }
            if (playlist != null && audioService != null)
            {
                // An idle service with no playlist or an empty one is given this activity's
                // playlist, with auto-play off, so the play button has something to play.
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else
                {
                    // reconcile playlist objects
                    boolean same = playlist.isSamePlaylist(pl);
                    if (same)
                    {
                        // When both objects describe the same playlist, the activity switches to
                        // the service's object and hands it to the adapter, so the list marks the
                        // service's current track.
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                }
                // An explicit track from the launching intent takes precedence over the
                // first-launch auto-play of track 0. Both requests are cleared so a later rebind
                // does not start playback again.
                // As in refreshList, playback starts only when the service is stopped, or is
                // paused on a different playlist.
                boolean start = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (start)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    if (start)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache service binding: on connect it points the service at its working cache file and merges
     * in this station's saved cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder service = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) service.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio192402_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Dropped with the cache connection.
            sessionHelper = null;
        }
    };

    /**
     * Each tick flips blinkVisible and applies the old value, so the time text alternates between
     * visible and invisible; stopBlink makes it visible again.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position, and reposts itself every 1000
     * ms while the service reports it is playing. When playback stops, the chain ends by itself.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known, so the time reads "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated; the repost then hangs off
                    // timeCurrentView instead of the seek bar.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "Best", no artist, year
     * "1999" gives "Song (Best, 1999)". A remote item then gets " " plus its uri, and an item with
     * no title falls back to its uri alone. The result is finally wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            String t = item.title;
            if (t != null && t.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts that are present go inside the parentheses, separated by ", ";
                // with none present the bare title is used.
                if (hasAlbum || hasArtist || hasYear)
                {
                    desc = t + " (";
                    if (hasAlbum)
                    {
                        desc += album;
                        if (hasArtist)
                            desc += ", "+artist;
                        if (hasYear)
                            desc += ", "+year;
                    }
                    else if (hasArtist)
                    {
                        desc += artist;
                        if (hasYear)
                            desc += ", "+year;
                    }
                    else if (hasYear)
                    {
                        desc += year;
                    }
                    desc += ")";
                }
                else
                    desc = t;

                if (item.isRemote())
                {
                    if (desc.length() > 0)
                        desc += " ";
                    desc += item.uri;
                }
            }
            else
            {
                t = item.uri;
                if (t != null && t.length() > 0)
                {
                    desc = item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Changes a system sound once WRITE_EXTERNAL_STORAGE is held. soundType (1 ringtone, 2
     * notification, 3 alarm) and index are stored first, because the permission answer arrives
     * later in onRequestPermissionsResult, which uses soundType as the request code.
     */
    private void setSystemSoundWithPermission(int soundType, int index)
    {
        permissionRequestCode = soundType;
        pendingTrackIndex = index;
        boolean hasPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission)
        {
            // When the system says a rationale is due, a dialog explains the request first. OK
            // asks for the permission, and Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192402.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // No rationale needed: ask directly, with the sound type as request code so
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // permission already exists
            switch (soundType)
            {
                case 1:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age in
     * milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent i = new Intent("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.action.LOAD", null, this,
                Radio192402_PlaylistManager.class);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192402_playlist.json");
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Ends a lookup and shows its result. The work is posted to the handler, which removes the
     * progress dialog, fills the fields through setTrackInfo, scrolls to the top and shows dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo track)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track-info fields from a stream result. Artist, album and year are blanked because
     * only file lookups supply them; keeping them would show an earlier lookup's values. With a
     * reported song title, the dialog title becomes the item title, two line separators, then the
     * song title. A null track or StreamInfo.empty() means no stream data, and then only the
     * item title and description remain.
     */
    private void setTrackInfo(AudioItem item, StreamInfo track)
    {
        String shoutcast;
        if (track != null && track != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = track.getSongTitle().length() > 0
                    ? item.title + separator + separator + track.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(track.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(track.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(track.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(track.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    static void resetTrackInfo(Radio192402 radio)
    {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the trackInfo
     * fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio192402 radio)
    {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio192402 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a separate object. It stores the mode name under "PLAYLIST_MODE", where getPlaybackOrder
     * reads it back. The toast appears only for a non-empty message, so menu callers pass null to
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist apl = null;
        if (audioService != null)
        {
            apl = audioService.getPlaylist();
        }
        if (apl != null)
        {
            apl.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Applies the repeat mode through the service and to the activity's playlist, then stores its
     * name under "REPEAT_MODE". The toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Shared by both permission flows. The same listener serves OK and Cancel and tells them apart
     * by the button id, and the cancel listener covers a back-press dismissal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause while the service is playing this activity's playlist and play otherwise, so a
     * service busy with another playlist never shows a pause button here. Buttons are looked up
     * lazily, because onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the cache
     * service's path for it exists.
     */
    private boolean cacheFileExists(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * True when the URL is non-null and differs from the last failed one; a null URL never counts
     * as new.
     */
    private boolean isNewFailedUrl(String url)
    {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Used when WRITE_SETTINGS is missing. Like setSystemSoundWithPermission, it stores the sound
     * type and index first, because the answer returns through onActivityResult after the user
     * visits the system settings screen for this package.
     */
    private void requestWriteSettingsPermission(int soundType, int index)
    {
        permissionRequestCode = soundType;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, onCancel);
    }

    // Applies the service's playlist position and state to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // When the service's playlist matches the activity's previous one, no index needs
                // carrying over. When it is a different playlist altogether, the method returns
                // and the service keeps what it is playing.
                if (!current.matches((Object) playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new object also takes the service's playback state, so the list and
                // saveListPosition report it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast instance is reused with new text, so quick toggles update a single toast.
     */
    private void showToast(String msg)
    {
        if (msg == null || msg.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Sets accentColor from highlightColor, or from the toolbar theme's primary color when
     * highlightColor is -1. It then tints the play, pause and stop buttons and colours the title
     * and time text. If -1 is passed and the theme attribute does not resolve, the previous accent
     * is kept.
     */
    private void applyThemeColors(int highlightColor)
    {
        if (highlightColor == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                int toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = toolbarColor;
            }
        }
        else
            accentColor = highlightColor;
        secondaryColor = accentColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        playView = (ImageView) findViewById(R.id.pause);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        playView = (ImageView) findViewById(R.id.stop);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and an item at the index
     * exist, that the item is not a live stream, and that the device has a phone when a ringtone
     * is wanted. Each failure shows its own toast. On success SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setSystemSound(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            Playlist pl = playlist;
            if (pl == null)
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (pl.isValidIndex(index))
                item = pl.getItem(index);
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream())
            {
                String stype = getSoundTypeName(type);
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, stype),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", pl.folder);
            i.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
            startService(i);
        }
        else
        {
            String stype = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, stype),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Makes trackIndex current and, when the adapter has an item there and the service is bound,
     * hands the playlist to the service and sends its play action with the index. The item is read
     * from the adapter, so trackIndex must fit the list being shown.
     */
    private void playTrackAt(int trackIndex)
    {
        Playlist pl = playlist;
        if (pl != null)
        {
            pl.setCurrentIndex(trackIndex);
        }
        RecyclerView recyclerView = this.recyclerView;
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Clearing the cached title view makes syncPlaybackState, which only sets the title
            // when the view is null, show the new track's text.
            trackTitleView = null;
            // When the connection is not up yet, the play intent is also used to bind;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlaybackState();
            }
        }
    }

    /**
     * Also remembers the text in statusText, which is saved across recreation and checked against
     * no_track by the broadcast handler.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Turns a RingtoneManager type into its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resid = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(resid);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays. A configured but empty Playlist (folder,
     * automatic expand, saved shuffle, repeat off, class name as id) is handed to the manager
     * through setSharedPlaylist, and the manager gets the resource array ids and the JSON name to
     * save to after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand()
    {
        Intent i = new Intent("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192402_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192402/radio_playlist_44";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio192402_PlaylistManager.setSharedPlaylist(builder.build());
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192402_track_files);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192402_track_titles);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192402_track_descriptions);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192402_track_types);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192402_playlist.json");
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, or else gives the existing one the current playlist, then
     * scrolls back to the saved list position. Finally it serves any pending auto-play request;
     * without a bound service the request stays pending for onServiceConnected.
     */
    private void refreshList()
    {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio192402);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            boolean start = false;
            // An intent-requested track is started only when the service is stopped, or is paused
            // on a different playlist. A service that is playing, or paused on this same playlist,
            // is left alone. The request is dropped either way, so it never fires twice. The
            // first-launch auto-play of track 0 follows the same rule.
            if (autoPlayTrack >= 0)
            {
                Playlist pl = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(pl);
                if (audioService.isStopped())
                    start = true;
                else if (audioService.isPaused())
                {
                    if (!same)
                        start = true;
                }
                if (start)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Nothing was requested, so the service is left alone and autoPlayPending is not
                // touched.
                if (!autoPlayPending)
                    return;
                Playlist pl = audioService.getPlaylist();
                boolean same = playlist.isSamePlaylist(pl);
                if (audioService.isStopped())
                    start = true;
                else if (audioService.isPaused())
                {
                    if (!same)
                        start = true;
                }
                if (start)
                    playTrackAt(0);
            }
            // Cleared on both paths, so the first-launch auto-play is also dropped once an
            // explicit track has been handled.
            autoPlayPending = false;
        }
    }

    /**
     * Player settings file shared by name; it holds the shuffle and repeat choices, separate from
     * the activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved shuffle name wins. Without one it falls back to the activity playlist's mode, then
     * the service's mode, then SEQUENTIAL. valueOf throws if a stored name matches no ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                order = audioService.getShuffleMode();
            }
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Scrolls to the "listIndex" stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, in the
     * activity-private preferences. When a playlist exists it also stores its player state name
     * and current index.
     */
    private void saveListPosition()
    {
        LinearLayoutManager lm = layoutManager;
        if (lm != null)
        {
            int index = lm.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlink()
    {
        if (blinkRunnable != null && timeCurrentView != null)
        {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service's playlist is the same playlist as the activity's, whether
     * playing, paused or stopped; false if either side is missing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean is = false;
        if (audioService != null && playlist != null)
        {
            Playlist pl = audioService.getPlaylist();
            return (playlist.isSamePlaylist(pl));
        }
        return is;
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(Radio192402.this);
        }
        else
            return true;
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone
     * being present.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;
                default:
                    return true;
            }
        }
        return true;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * The spinner lives in the refresh menu item's action view. When the menu is not built yet,
     * startProgressWhenReady makes onCreateOptionsMenu expand it later.
     */
    private void showRefreshAction()
    {
        boolean we;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            we = false;
        } else
            we = true;
        startProgressWhenReady = we;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlink()
    {
        if (blinkRunnable != null)
            blinkRunnable.start();
    }

    /**
     * Refreshes the title, time and play or pause buttons only while the service holds this
     * activity's playlist. The title is set only when trackTitleView is null, which is the case
     * after onStop and playTrackAt. While playing it starts the once-a-second progressRunnable.
     */
    private void syncPlaybackState()
    {
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String text = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(text);

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's shared slot before the SAVE intent is
     * sent, so the service saves this object to the JSON file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.action.SAVE", null,
                this, Radio192402_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192402_playlist.json");
        Radio192402_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int id)
    {
        // Negative ids mean no row, so the click is ignored.
        if (id < 0)
            return;
        playTrackAt(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the track index as its item id, so onContextItemSelected reads the position
     * back from getItemId and picks the action by group id. The ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            String title = item.title;
            menu.setHeaderTitle(title);
            menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled)
        {
            if (hasPhoneService())
            {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled)
        {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled)
        {
            menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192402_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission retries the stored sound
     * request, which then goes on to the storage permission step. A refusal drops the stored
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSystemSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the service its play action with the playlist's current index, or 0 without a
     * playlist, after handing over the playlist. Pause and stop forward the matching actions.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                i.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is on this playlist it moves the track itself. Otherwise only the
            // local cursor moves and the list is redrawn, and nothing starts playing.
            if (isCurrentPlaylistPlaying())
            {
                Intent i = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent i = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved or inherited mode
            // that getPlaybackOrder reports.
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, msg);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, msg);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String msg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, msg);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, msg);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the track index set in onCreateItemContextMenu; -1 means no index was
     * set, so the superclass handles it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:
                // Each system-sound group checks its flag, then either goes on to the
                // storage-permission step or first asks for WRITE_SETTINGS. The sound type is also
                // the group id.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSystemSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSystemSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSystemSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares plain text built by buildNowPlayingText for the chosen item, falling back
                // to the app name when that text is empty.
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem sitem = playlist.getItem(position);
                        if (sitem != null)
                        {
                            String desc = buildNowPlayingText(sitem);
                            if (desc.length() == 0)
                            {
                                desc = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultArtRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Remembers the item and shows the progress dialog; its onPrepareDialog starts the
            // actual lookup.
            case 6:
                if (playlist != null)
                {
                    AudioItem tmp = playlist.getItem(position);
                    if (tmp != null)
                    {
                        trackInfoItem = tmp;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads the item and plays it when the download finishes. The play intent carries
            // the track index, player type, playlist id, manager prefix, optional title, and a
            // PendingIntent that reloads the playlist JSON first. Extras do not tell
            // PendingIntents apart, so each gets a request code from RequestCodes.next().
            case 11:
                if (playlist != null)
                {
                    AudioItem citem = playlist.getItem(position);
                    if (citem != null && citem.isDownloadable()
                            && !citem.type.isLiveStream())
                    {
                        int torequest = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = citem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", pl.id);
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio192402_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        Intent requestPlaylistIntent = Radio192402_PlaylistManager.createLoadIntent(this,
                                "Radio192402_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), requestPlaylistIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, torequest,
                                autoPlayIntent, 0);
                        if (playIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same uri, autoplay flag and play intent starts it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(citem.uri, false, true,
                                        playIntent);
                            }
                            else
                            {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", citem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Queues a download without auto-play, again directly or through a DOWNLOAD intent;
            // live streams and items that are not downloadable are skipped.
            case 12:
                if (playlist != null)
                {
                    AudioItem citem = playlist.getItem(position);
                    if (citem != null && citem.isDownloadable()
                            && !citem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(citem.uri);
                        }
                        else
                        {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", citem.uri);
                            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem citem = playlist.getItem(position);
                    if (citem != null)
                    {
                        audioCacheService.cancelDownload(citem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            // Restarts the item from the beginning. The service's current track also gets its live
            // position reset; any item gets its stored cache progress set to 0 when the cache
            // service is bound. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            String fromUri = playlist.getUri(position);
                            audioCacheService.setItemProgress(fromUri, 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String fromUri = playlist.getUri(position);
                        audioCacheService.setItemProgress(fromUri, 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the item's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem citem = playlist.getItem(position);
                    if (citem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(citem.uri);
                        }
                        else
                        {
                            Intent deleteIntent =
                                    new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", citem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192402_activity_title);

        // The player controls layout is inflated into the stub. Clearing the inflated id keeps the
        // stub's music_controls id on the inflated root, which onToolbarSwatchReady looks up
        // later.
        ViewStub stub2 = (ViewStub) findViewById(R.id.music_controls);
        if (stub2 != null)
        {
            stub2.setLayoutResource(R.layout.radio_controls);
            stub2.setInflatedId(View.NO_ID);
            View root = stub2.inflate();
            if (root == null)
            {
                stub2.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // findViewById result is used unchecked, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultArtRes == -1)
        {
            defaultArtRes = AppUtils.getStationId(this);
        }

        // close records that a lookup was interrupted by recreation; together with
        // showingTrackInfo it makes the playlist load below pass a maximum age of 0.
        boolean close = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                close = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack and the notification flag come from the launching intent. Auto-play of
        // track 0 is wanted only on a fresh start, not on recreation and not when launched from
        // the notification.
        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle the playlist is either loaded from the saved JSON (expandable,
        // with a maximum age of 86400000 ms, that is 24 hours) or built right away from the
        // resource arrays. When the manager is busy, its broadcast will deliver the playlist, so
        // only the flags are restored and the spinner is shown during an expand.
        if (!Radio192402_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192402_track_types,
                    R.array.Radio192402_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || close)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192402/radio_playlist_44";
                builder = builder.fromResources(this,
                        R.array.Radio192402_track_files,
                        R.array.Radio192402_track_titles,
                        R.array.Radio192402_track_descriptions,
                        R.array.Radio192402_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                // A playlist built here is shown at once through refreshList; no broadcast follows
                // this path.
                playlist = builder.build();
                refreshList();
            }
        } else
        {
            // After recreation these flags were already restored from the bundle; only a fresh
            // start computes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192402_track_types,
                        R.array.Radio192402_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio192402_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The starting rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's primary colour until onToolbarSwatchReady supplies a
        // swatch colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog also cancels the running lookup and
                        // forgets the item, so no result opens the info dialog afterwards.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Its reference lets
        // showRefreshAction expand it, and a request that came before the menu existed is served
        // here.
        if (needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkRunnable.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // The refresh item saves the scroll position, because refreshList restores it once the
            // expanded playlist arrives.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                String desc = "";
                // The share text prefers the service's now-playing text, skipping an empty one or
                // the no_track placeholder, and appends the current uri for a remote item. Without
                // a service track it uses the playlist's current item.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (desc.length() > 0)
                            desc = desc + " ";
                        desc = desc + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    desc = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty description falls back to the listening_to string with the app name.
                String text = desc.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtRes)) : desc;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items return false, so the superclass handler also runs after the mode
            // is stored.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and the shuffle items, go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and playlist state are saved each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Each section (artist, album, year, stream data, description) shows its heading,
            // divider and text only for a non-empty value and hides all three otherwise. Empty
            // fields from a stream lookup therefore leave only the title and description.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        String v = trackInfoTitle;
                        // A missing title shows the track_has_no_title string.
                        if (v == null || v.length() == 0)
                        {
                            v = getString(R.string.track_has_no_title);
                        }
                        tv.setText(v);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String v = trackInfoArtist;
                    if (v != null && v.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(v);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    v = trackInfoAlbum;
                    if (v != null && v.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(v);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    v = trackInfoYear;
                    if (v != null && v.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(v);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    v = trackInfoShoutcast;
                    if (v != null && v.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(v);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    v = trackInfoDescription;
                    if (v != null && v.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(v);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling right away could be clamped to the old height.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // onPrepareDialog runs every time dialog 3 is shown, so each showing starts a fresh
            // lookup for trackInfoItem. Without an item the progress dialog is removed again
            // through the handler.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams query the stream endpoint. A null result shows the dialog without
                    // stream data, and Radio192402TrackResolveListener keeps the URL in lastFailedUrl.
                    if (item.type.isLiveStream())
                    {
                        // skip the lookup if this endpoint failed last time
                        if (isNewFailedUrl(item.uri))
                        {
                            trackInfoItem = item;
                            Radio192402TrackResolveListener listener = new Radio192402TrackResolveListener(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        // Results from file lookups are posted to the handler. There the progress
                        // dialog is removed, the pending state cleared, and title, album, artist
                        // and year copied; stream data is blanked before dialog 2 opens.
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                final String title = info != null ? info.title : null;
                                final String album = info != null ? info.album : null;
                                final String artist = info != null ? info.artist : null;
                                final String year = info != null ? info.year : null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTask = null;
                                            trackInfoItem = null;
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        };
                        // Asset items open a file descriptor inside the playlist folder, or the
                        // default folder when there is no playlist. Example: uri "a.mp3" in folder
                        // "f" opens "f/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : "Radio192402/radio_playlist_44";
                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e)
                            {
                                // An asset that cannot be opened still ends the lookup, showing
                                // the dialog with the item title and description only.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            // stream
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed in setSystemSoundWithPermission. An empty
     * result array means the request was cancelled and sets nothing. The pending request is
     * cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When returning to an expandable playlist, the manager status decides the next step.
        // EXPANDED re-runs the expansion, SAVED reloads the JSON with the 24-hour maximum age, and
        // any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio192402_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the pending lookup item, the last failed URL and the refresh
     * flags that onCreate reads back. The scroll offset is read from the live view only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);

        AudioItem item = trackInfoItem;
        if (item != null)
            out.putParcelable("GettingTrackInfo", item);
        out.putString("LastBad7Html", lastFailedUrl);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sc = trackInfoView.findViewById(R.id.scrollview);
            if (sc != null)
            {
                trackInfoScrollY = sc.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent that carries the player type; bindRequested stops a second
        // bind while the first is still connecting.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered with the local broadcast manager on each start and
        // dropped in onStop, so broadcasts reach the activity only while it is started.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls from an already-bound service; on a fresh bind onServiceConnected
        // does this instead.
        syncPlaybackState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding and would overlap this write.
        if (playlistExpandable && !Radio192402_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a connection that is up or only requested, then resets both flags so onStart
        // binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forgetting these views makes the next start look them up again, and lets
        // syncPlaybackState set the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchTextColor)
    {
        // -1 means no toolbar colour was found, so the controls background is left as it is; the
        // text swatch colour still becomes the accent.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces the activity's own
     * playlist, and the service gets it only when it has no playlist or already holds this one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService stays true when the service has no playlist at all. It turns false
                // when the service is missing or playing a different playlist, which is left
                // untouched.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                // A loaded playlist takes the default repeat mode (OFF) and the saved shuffle
                // order, then is synced with the service, shown, and saved back to the JSON file.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist pl = Radio192402_PlaylistManager.getSharedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    // A service paused on this playlist makes the time text blink, as in
                    // onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file the playlist is rebuilt from the resource arrays.
                startPlaylistExpand();
                return;
            }
            // Handled like a load, without the explicit save, since the expand request asked the
            // manager to save after expanding. The refresh spinner is hidden afterwards.
            if ("com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist pl = Radio192402_PlaylistManager.getSharedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531981.app502656.Radio192402.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status stops the spinner; other error statuses leave it
                // running.
                String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Service broadcasts are ignored unless the service holds this activity's playlist, so another
     * playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new title, shows the pause button, stops the blink and
                    // resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows play, stops the blink, and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        syncPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and blinks the time text until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder. A non-empty text arriving after
                // a stop is blanked while a real title is shown, so a stopped player does not show
                // stale now-playing text.
                String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action))
            {
                // An error message from the service replaces the title line.
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and the service's playback
     * state, off the main thread. It returns whether any record changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio192402 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // wifi gates whether a cached file is kept, and mobile gates re-queuing of queued
                // downloads.
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    // Without the same playlist no item can be current, so an empty item is
                    // matched against.
                    if (same)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        boolean currentItem = item.isSameAs(playingItem);

                        if (activity.audioCacheService.isDownloaded(fromUri))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(fromUri);
                            // A record marked cached stays so only when on Wi-Fi and its file
                            // exists. A DOWNLOADED record not marked cached is either marked
                            // cached under the same test or reset to NONE.
                            if (ci.cached)
                            {
                                if (!(wifi && activity.cacheFileExists(ci.fileName)))
                                {
                                    activity.audioCacheService.setItemCached(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (wifi && activity.cacheFileExists(ci.fileName))
                                {
                                    activity.audioCacheService.setItemCached(fromUri, true);
                                } else
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = ci.state;
                            // Queued downloads are re-queued only when downloads are allowed, and
                            // never for live streams or items that are not downloadable.
                            if (mobile && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!same || !currentItem)
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In other states the record is left
                        // as it is.
                        if (same && currentItem)
                        {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else
                                continue;

                            activity.audioCacheService.setItemState(fromUri, state);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the playback service only the cached flags are reconciled, using the
                    // same Wi-Fi and file-exists test.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String fromUri = item.uri;
                        if (activity.audioCacheService.isDownloaded(fromUri))
                        {
                            CacheItem ci = activity.audioCacheService.getCacheItem(fromUri);
                            if (ci.cached)
                            {
                                if (wifi && activity.cacheFileExists(ci.fileName))
                                    continue;
                                activity.audioCacheService.setItemCached(fromUri, false);
                            }
                            else
                            {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (wifi && activity.cacheFileExists(ci.fileName))
                                {
                                    activity.audioCacheService.setItemCached(fromUri, true);
                                } else
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task does not touch the list, since onStop has already dropped it.
            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
