/*
 * Runs the station list screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the list, title, time and play/pause controls in step with that
 * service. The playlist is built from resource arrays in onCreate or comes from the
 * Radio192412_PlaylistManager service, which answers load, expand and save requests with local
 * broadcasts and hands playlist objects over through its static loaded-playlist slot. onStart
 * binds the audio service and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so service-driven updates arrive only between those two calls. The playlist and
 * audioService fields are used by most methods and either may be null until a load broadcast or
 * the service connection arrives, which is why auto-play is retried from both places. Row context
 * menus add ringtone, notification and alarm sounds behind a two-step permission flow, sharing,
 * downloads and a track-info dialog fed by background lookups.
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

public class Radio192412 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; a key renamed
     * on one side only makes that value come back as the Bundle default (false, 0 or null), for
     * example the dialog scroll offset falls back to 0.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTIONBAR_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE  = "PlaylistIsExpandable";

    /**
     * Index passed to AppUtils.getAppName when share text needs a fallback; it stays -1 until
     * onCreate fills it from AppUtils.getStationId, and the -1 check there keeps a value that is
     * already set.
     */
    int accentIndex = -1;

    // Runtime permission requests
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult and
     * checked in onActivityResult; it is kept apart from codes 1 to 3, which serve both as
     * requestPermissions codes and as values of pendingPermissionRequest.
     */
    private static final int SYSTEM_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * The pair records which sound to set and for which row while a permission dialog, a runtime
     * permission request or the settings screen is open; both are set together and reset together
     * to -1 on cancel, on result or once the sound is applied, and onActivityResult resumes only
     * when neither is -1.
     */
    private int pendingPermissionRequest = -1;     // -1 means none
    private int pendingTrackIndex = -1;            // -1 means none

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another one.
     */
    private Toast statusToast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text, set by applyThemeColor;
     * it keeps this start value when applyThemeColor gets white and the toolbar theme attribute
     * resolves to 0.
     */
    private int     primaryColor = 0xDFFFFFFF;
    /**
     * Derived from primaryColor and the toolbar theme in applyThemeColor; equals primaryColor when
     * no toolbar theme is found.
     */
    private int     secondaryColor = 0xDFFFFFFF;
    /**
     * Background for the music controls, set only when onToolbarSwatchReady receives a swatch
     * other than white.
     */
    private int     toolbarColor;

    /**
     * True from the moment bindService is called until onStop. serviceBound turns true only in
     * onServiceConnected, so this flag stops onStart and playTrack from binding a second time
     * while the first bind is pending, and lets onStop unbind a bind that never connected.
     */
    private boolean bindRequested = false;

    /**
     * Created on the thread that builds the activity, which is the main thread, so runnables
     * posted from track-info callbacks run where views and dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();        // for posting UI changes
    /**
     * Display rotation captured at the end of onCreate from the default display; -1 until then.
     */
    private int lastRotation = -1;

    private static boolean sInitialized = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing this activity and the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Text shown by track-info dialog 2. showTrackInfo fills these, onPrepareDialog copies them
     * into the views, and onSaveInstanceState with onCreate carries them across recreation so the
     * dialog comes back with the same contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView; read from the view in onSaveInstanceState only
     * while the dialog shows, reset to 0 for each new result, and reapplied in onPrepareDialog
     * through a post so it runs after layout.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or by cancelling it,
     * and checked by onPrepareDialog before it fills the views.
     */
    boolean showingTrackInfo;
    /**
     * Lookup running for gettingTrackInfoItem; held so that cancelling progress dialog 3 or
     * destroying the activity can call cancel(true) on it, and cleared through resetTrackInfo or
     * showTrackInfo when it finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address compared by isNewBadHtml: a live-stream lookup is skipped, and empty info shown
     * straight away, when the item's uri equals this value. Declared volatile so a value written
     * on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * Parcelable so onCreate can count a restored lookup as pending track info.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * View inflated for dialog 2 in onCreateDialog and kept so onPrepareDialog can refill it and
     * onSaveInstanceState can read its scroll position; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Bound playback service, taken from the binder in onServiceConnected and cleared in
     * onDestroy. It is null until the first connection, so callers check it before use.
     */
    private AudioService audioService;

    /**
     * Assigned in onCreate before any handler runs; the handlers call getAdapter() on it to rebind
     * rows, and layoutManager drives saving and restoring the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This screen's playlist. It is built from resources in onCreate, replaced by the object
     * handed over through Radio192412_PlaylistManager after a load or expansion, or swapped for
     * the service's own instance in onServiceConnected when isSamePlaylist says both are the same
     * list.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;

    /**
     * Row to play once, from the AutoPlayTrack intent extra on a fresh launch; -1 means none.
     * Whichever of refreshPlaylistAdapter and onServiceConnected first has both a playlist and a
     * service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for the first row to play on a fresh launch not started from a notification; cleared
     * when consumed, so it starts at most one track.
     */
    private boolean autoPlayPending;

    /**
     * True when the resource arrays say the playlist is expanded at run time; it selects loading a
     * saved file over building from resources, and enables saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in onCreateOptionsMenu, or null before the menu exists or when the item
     * was removed; showRefreshButton and hideRefreshButton fall back to startProgressWhenReady
     * while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that showRefreshButton ran before the menu existed, so onCreateOptionsMenu expands
     * the item once it has been found; saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;

    /**
     * Gates for the context-menu entries in onCreateItemContextMenu and the share action in
     * onCreateOptionsMenu; they start false, and each matching branch of onContextItemSelected
     * checks its flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Receivers live from onStart to onStop; a null field means not registered, which keeps
     * onStart from registering a second copy and onStop from unregistering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered through it, so they hear only
     * broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private boolean serviceBound = false;
    /**
     * Cache service from cacheConnection, null until connected. Download and delete actions call
     * it directly when it is set and otherwise start it with an intent carrying the item's uri.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation, cancelled and cleared in onStop; its doInBackground stops
     * between items once cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private AdLoader cacheRequest;
    private boolean cacheServiceBound;
    /**
     * Views fetched lazily by findViewById and cached; onStop drops trackTitleView and progressBar
     * so their next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar progressBar;
    /**
     * Next visibility the blink runnable gives the time view; flipped on every run, so successive
     * runs alternate visible and invisible.
     */
    private boolean titleBlinkVisible = false;

    @Override
    protected boolean isToolbarEnabled() { return true; }


    //---------------------------------------------------------------------------
    // Support functions


    private boolean canWriteSettings() {
        // Before API 23 (M) WRITE_SETTINGS is granted at install, so only newer systems need the
        // Settings.System.canWrite check and the detour through the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE
        // hides the ringtone entry and blocks TYPE_RINGTONE in setRingtone.
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (null == telManager || TelephonyManager.PHONE_TYPE_NONE != telManager.getPhoneType());
    }

    private static boolean isExternalStorageMounted()
    {
        // setRingtone goes on only when external storage reports MEDIA_MOUNTED; read-only or
        // removed storage fails this test.
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private void showRefreshButton() {
        // Expanding the refresh item's action view marks playlist work in progress; the deferred
        // flag is cleared because the expansion has happened now.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu item doesn't exist yet, so do it once the options menu is created
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshButton() {
        // The flag is cleared even when the item is missing, so a later onCreateOptionsMenu does
        // not expand the item after the work has ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing and its playlist is this screen's; when
        // another screen's list plays, this screen offers play. Example: playing=true with a
        // different service playlist gives playlistPlaying=false, so play is visible and pause
        // gone.
        boolean playlistPlaying = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                // Hide play button
                playButton.setVisibility(View.GONE);
            } else {
                // Show play button
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                // Show pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //---------------------------------------------------------------------------
    // Button Control Actions

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Update the play list, if we have one
        if (playlist != null) {
            // The local and service playlists can be different objects, so the mode is set on
            // both; it is then stored under PLAYLIST_MODE, which getCurrentShuffleMode reads
            // before anything else, so the choice outlives this activity.
            playlist.shuffleMode = mode;
        }

        // Update the music service if it is active
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        // Save the mode to stored preferences
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit returns after the write, and the new value is already visible to the next
                // getCurrentShuffleMode.
                edit.commit();
            }
        }

        // Menu selections pass null, so only the toolbar indicator shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter, then the local playlist is updated and the
        // name stored under REPEAT_MODE. A later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // sets the local playlist back to OFF.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the play list, if we have one
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTimeText(String timeText) {
        // Do we need to find the view?
        if (currentTimeView == null) {
            // Looked up once and cached; stays null when the controls layout has no time_current
            // view, and setText is then skipped.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with empty text and filled per message; a null or empty message shows
            // nothing.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service is bound and its playlist passes isSamePlaylist against ours; it
        // says the service is on this list, not that audio is sounding. A null local playlist or
        // service gives false.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back or outside taps, which call neither button.
        new AlertDialog.Builder(this)
                       .setMessage(message)
                       .setPositiveButton(android.R.string.ok, listener)
                       .setNegativeButton(android.R.string.cancel, listener)
                       .setOnCancelListener(cancelListener)
                       .create()
                       .show();
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Stored before the dialog opens so onActivityResult can resume the same request for the
        // same row after the settings screen returns.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                // If the user clicks "Ok" then send the write settings permission intent
                // Otherwise, set the permission request information back to "none" so that
                // the permission request option isn't executed when returned from the
                // Settings activity.
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                            case -1:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's package and returns
                                // through onActivityResult with
                                // SYSTEM_WRITE_SETTINGS_PERMISSION_REQUEST.
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, SYSTEM_WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case -2:
                            default:
                                // Clearing here keeps onActivityResult from applying a sound the
                                // user declined.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step after write-settings access: checks WRITE_EXTERNAL_STORAGE. When it is missing,
     * a rationale dialog comes first if the system asks for one, otherwise the request goes out at
     * once; the request type doubles as the request code, so onRequestPermissionsResult knows
     * which sound to set and reads the row from pendingTrackIndex. When granted, the sound is set
     * immediately and the pending pair cleared.
     */
    private void requestSetSoundWithPermission(int requestType, int trackIndex) {
        boolean writeStoragePermissionGranted;
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        writeStoragePermissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!writeStoragePermissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                                 case -1:
                                                     // Uses pendingPermissionRequest, set to requestType
                                                     // above, as the request code.
                                                     ActivityCompat.requestPermissions(Radio192412.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingPermissionRequest);
                                                     break;

                                                 case -2:
                                                 default:
                                                     pendingPermissionRequest = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             pendingPermissionRequest = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestType);
            }
        } else {
            // Request code to sound type: RINGTONE_PERMISSION_REQUEST (1) gives TYPE_RINGTONE, 2
            // gives TYPE_NOTIFICATION, 3 gives TYPE_ALARM; any other code sets nothing and the
            // pending pair is still cleared.
            switch (requestType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    //---------------------------------------------------------------------------
    // Ringtone selection helper methods

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and for TYPE_RINGTONE only a phone service; the first failing check shows a long
        // toast. Passing all hands the item, the playlist folder and the type to
        // SetRingtoneService, which replies with RINGTONE_SET or ERROR broadcasts heard by
        // SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Can't save live streams
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Pass the track to the set ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    //---------------------------------------------------------------------------
    // Playlist handling

    private void playTrack(int track) {
        // The current index moves first so that when audioService.setPlaylist below takes the
        // playlist, it already points at the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // The item comes from the adapter; a row the adapter has no item for does nothing. A null
        // audioService also does nothing, since the play intent is built from the service's own
        // action and class.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(track) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The play action carries the row in TRACK_INDEX and goes through startService, so
                // the service is started and not only bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", track);
                startService(intent);

                // Clearing the title view lets updateNowPlayingUi() refresh the title
                trackTitleView = null;

                // When not yet bound, onServiceConnected of this bind refreshes the UI; when
                // already bound, the UI is updated here.
                if (!serviceBound) {
                    // Start the service and bind to it for the first time
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the user interface
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist. With a track it sets the title only
     * when the title view has been dropped, shows the position or 0:00 for -1, and starts
     * progressUpdater one second later while playing; without a track it shows 0:00. Play and
     * pause visibility is updated in both cases.
     */
    private void updateNowPlayingUi() {
        // Update the title, time and transport controls
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1
                                ? TimeFormatter.format(position)
                                : "0:00");

                // progressUpdater reposts itself each second while the service plays, so this post
                // only starts the chain.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // trigger updating of the time every second
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored before the view lookup so the text survives for onSaveInstanceState
     * even when the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        // Do we need to find the view?
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types used by setRingtone to their display strings; any other
     * value throws IllegalArgumentException, so a new sound type needs a case here too.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringId);

    }

    //---------------------------------------------------------------------------
    // Support functions

    private static String getEventName() {
        // Returns radio_event: the word Radio lower-cased with _event appended.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks Radio192412_PlaylistManager to load the saved Radio192412_playlist.json, passing a
     * maximum age in milliseconds; the answer arrives as PLAYLIST_LOADED, handled by
     * PlaylistManagerReceiver, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.action.LOAD", null, this, Radio192412_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192412_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service, started with the
     * application context. The reply arrives as PLAYLIST_EXPANDED or as an ERROR broadcast with
     * status ERROR_EXPANDING; both hide the refresh item shown at the end.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192412_PlaylistManager.class);

        // Create a temporary playlist instance that we'll can pass to the receiver so
        // that we'll have a valid instance ready to use when the broadcast is received
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192412/radio_playlist_53";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Set the static playlist instance used by the playlist manager service
        Radio192412_PlaylistManager.setLoadedPlaylist(builder.build());

        // Bundle the resource IDs as extras
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192412_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192412_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192412_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192412_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192412_playlist.json");
        // The manager is asked to save the result itself; the PLAYLIST_EXPANDED handler, unlike
        // PLAYLIST_LOADED, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Expand the playlist and save it afterwards
        startService(intent);

        // Shows the refresh item as busy until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        showRefreshButton();
    }

    /**
     * Returns at once before onCreate has set recyclerView. The first call attaches an adapter
     * with this activity as click and context-menu listener; later calls hand the new playlist to
     * the same adapter.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Make sure that we have a current adapter attached before continuing
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192412));
        } else {
            // Tell the adapter about the changed playlist
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll restore runs after the adapter has the data, so the stored row index refers
        // to the new list.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A requested track is consumed here whether or not it plays. It only starts when the
            // service is stopped, or paused on another playlist, so a paused session on this
            // same list is not interrupted.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Clearing here, and autoPlayPending below, stops onServiceConnected from starting
                // another track. Example: AutoPlayTrack=2 on a fresh launch with the service
                // stopped plays row 2, and both requests are cleared.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing requested there is nothing to clear. When playlist or service is
                // still null, both requests stay set for onServiceConnected or a later call.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands a new playlist object to the service while keeping the service's place in it. When the
     * service holds a list that does not match ours but isSamePlaylist with the new one, the
     * current track is carried over; a service list for a different playlist is left alone and the
     * method returns. Otherwise the player state is copied and the new list set into the service;
     * a service with no list simply receives it.
     */
    private void syncPlaylistIntoService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.matches((Object) playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = svcPlaylist.getCurrentIndex();
                    // The stored index is trusted only if the item there is still the service's
                    // current item; otherwise the item is found in the new list, first as an item,
                    // then by uri. Example: index 4 now holds another track and the playing one
                    // sits at 7, so 7 becomes current; not found anywhere leaves -1 and the new
                    // list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Copying the state lets the new list report playing or paused like the one it
                // replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Color.WHITE means no color was chosen, so the primary color comes from the toolbar theme
     * when it resolves; any other value is used directly. The primary color then tints the play,
     * pause and stop icons (SRC_IN keeps only their shape) and colors the title and time text;
     * missing views are skipped.
     */
    private void applyThemeColor(int color) {
        if (color == Color.WHITE) {
            // No specific color was requested, so get the theme color instead
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Use the toolbar theme color
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            // The color was specifically set, so use it as primary color
            primaryColor = color;
        }

        // Select the secondary color based on the primary color
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Use the selected primary color and the toolbar theme to
            // generate the secondary color
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Update all subviews that support it with the primary color
        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) this.findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One private preferences file holds PLAYLIST_MODE and REPEAT_MODE for this screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode name wins; without one the local playlist's mode is used, then the service's,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException when the stored name matches no
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sharedPreferences = getAudioPreferences();
        String modeName = (sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null);
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            // No mode was selected, so default to the current player or default mode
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
     * Scrolls to the row saved by saveScrollPosition in this activity's own preferences file, or
     * to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences stateStorage = getPreferences(MODE_PRIVATE);
        if (stateStorage != null) {
            // Set the starting list index to whatever we stored
            int listIndex = stateStorage.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with the playlist's player state and current index, in
     * this activity's preferences. onPause and the refresh action call it, so the list returns to
     * the same row after a restart or an expansion.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example in an empty list, and becomes
            // row 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Store current audio player info
            SharedPreferences stateStorage = getPreferences(MODE_PRIVATE);
            if (stateStorage != null) {
                SharedPreferences.Editor edit = stateStorage.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private boolean cacheFileExists(String filename) {
        // False without a bound cache service or with a null or empty name; otherwise checks that
        // the service's cache path for the name exists on disk.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * The manager reads the playlist from its static loaded-playlist slot, so the slot is set
     * before the SAVE action starts; its PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.action.SAVE", null, this, Radio192412_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192412_playlist.json");

        // Associate the current playlist with the service
        Radio192412_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    //---------------------------------------------------------------------------
    // Check parent

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * These overrides give MivorioActivity the title and type used for analytics and report that
     * this screen handles no custom window color and is not a detail screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192412_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    //---------------------------------------------------------------------------
    // Receiver for audio service state changes

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart through LocalBroadcastManager, which delivers on the main thread,
         * so views are updated directly. Every broadcast is dropped while the service is unbound
         * or on another playlist, so another screen's playback leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events that don't apply to our playlist
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);

                // Each state sets the play and pause buttons and the blinking time view; Preparing
                // and Stopped also reset the time to 0:00. After the switch every row is rebound
                // so row indicators follow the new state.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Set the appropriate control to invisible
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up on the first stop and then cached for
                        // POSITION_CHANGED and progressUpdater.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress( 0 );   // Reset the seek bar
                        }
                        setTimeText("0:00");

                        // Set the appropriate control to visible
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status text
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();

                        // Set the appropriate control to visible
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                        break;
                }

                // Rows are rebound after each state change so the row showing the current track
                // follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar if it exists
                if (progressBar != null) {
                    // SEEK_POSITION defaults to 0; the seek bar moves only when an earlier lookup
                    // found it, but the time text is set either way.
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text is blanked while the
                // service is stopped and the title is not already no_track, so a stopped player
                // does not show a stale title.
                if (text == null || text.length() == 0) {
                    text = Radio192412.this.getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the track title; a broadcast without a
                // message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    //---------------------------------------------------------------------------
    // Receiver for playlist manager

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles replies to the load, expand and save requests sent to
         * Radio192412_PlaylistManager; the new playlist is taken from the manager's static slot,
         * not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, since it compares the
                // service's list with the old local one; a service with no list counts as active.
                boolean active = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getCurrentShuffleMode();

                Playlist pl = Radio192412_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // A loaded list gets repeat OFF and the stored shuffle mode, whatever the
                    // saved file held.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Order matters: the service is synced first so the new list inherits its
                    // current track, then rows are rebound and the list saved, and finally the
                    // service is pointed at the new object if it was using this screen's list.
                    syncPlaylistIntoService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // When the service sits paused on this list, the blink is stopped so the time
                    // view does not keep flashing after a reload.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist file didn't exist, start an expansion task
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without savePlaylist, since the expand
                // request asked the manager to save.
                boolean active = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getCurrentShuffleMode();

                Playlist pl = Radio192412_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistIntoService(playlist);
                    refreshPlaylistAdapter();
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden whether or not a playlist came back, ending the busy state started by
                // loadExpandedPlaylist.
                hideRefreshButton();
            } else if ("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after a save
            } else if ("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            // Currently, ignore all other values
                            break;
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------
    // Receiver for audio cache service broadcasts

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //---------------------------------------------------------------------------
    // Receiver for set ringtone broadcasts

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //---------------------------------------------------------------------------
    // Handle starting of audio service

    private TextView trackTitleView;

    /**
     * Connection for the audio service, bound from onStart and playTrack and unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the ServiceBinder's serviceRef, and the UI is
            // refreshed straight away because state broadcasts were dropped while unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update the current track information
            updateNowPlayingUi();

            if (audioService != null && isPlaylistPlaying()) {
                if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                    if (blinkHelper != null) {
                        blinkHelper.stop();
                    }
                }
            }

            // If we now have access to the local playlist, push it to the audio service
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service list takes ours; a list that isSamePlaylist with
                // ours replaces our object, so screen and service share one instance with the
                // service's index and state. Any other list keeps playing and ours stays local.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // The audio service needs a playlist and we have one
                    // ready, so set it in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Our playlists are the same, so update our playlist
                    // with the one from the audio service
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // If auto-play is set, then start playing the indicated track
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying());
                // canAutoPlay was worked out after the lists were reconciled: the service is
                // stopped, or paused on a list other than ours. Example: a fresh launch with the
                // service stopped and no AutoPlayTrack extra plays row 0.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared whether or not the track started, so a later
                    // refreshPlaylistAdapter cannot start it again.
                    autoPlayTrack = -1;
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy or
            // the next connection.
            serviceBound = false;
        }
    };

    //---------------------------------------------------------------------------
    // Playlist cache service

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at audio_cache.dat and merges this screen's
            // Radio192412_cache.dat into it once connected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Set the cache and load the current cached items
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio192412_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A lost connection also drops cacheRequest.
            cacheRequest = null;
        }
    };

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback, off the main thread. The activity field must be set before execute, and the task
     * returns true when any record changed so onPostExecute can rebind the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192412 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean update = false;

            // Nothing is done without a playlist and a bound cache service; the result is then
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean streaming = NetworkState.isWifi();
                boolean online = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Items can count as current only when the service plays this list; otherwise
                    // currentItem is AudioItem.empty() and isSameAs decides per row.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel(true) from onStop ends
                    // the walk between items.
                    for (int i = 0; i < size && isCancelled() == false; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);

                            // See if the item was previously downloaded
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A cached record whose file cannot be confirmed is marked
                                // uncached; a DOWNLOADED record becomes cached when its file
                                // exists and falls back to state NONE when it does not.
                                if (cacheItem.cached) {
                                    // Item was cached, let's see if it still exists
                                    boolean exists = streaming && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        // The cache doesn't exist, so it can be marked as deleted
                                        activity.audioCacheService.setItemCached(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item was downloaded, let's see if the file still exists
                                    boolean exists = streaming && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        // Yes, change the item to be cached
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        // No, the file is missing, so it should be deleted
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts downloading when
                                // NetworkState.isDownloadAllowed() allows it, unless it is a live
                                // stream or not downloadable.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    // The item is queued and we are online, so start the download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // We aren't playing this item, so mark it as stopped
                                    if (!samePlaylist || !current ) {
                                        // PLAYING or STREAMING on any row that is not the
                                        // service's current row on this list is set to STOPPED.
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // If the audio service is using our playlist, make sure the song currently playing is marked as such
                            if (samePlaylist && current) {
                                // The current row on this list gets STREAMING or PLAYING while the
                                // service plays, chosen by isStreaming, or PAUSED while paused; a
                                // stopped service leaves it unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && isCancelled() == false; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // See if the item was previously downloaded
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    // Item was cached, let's see if it still exists
                                    boolean exists = streaming && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        // The cache doesn't exist, so it can be marked as deleted
                                        activity.audioCacheService.setItemCached(uri, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item was downloaded, let's see if the file still exists
                                    boolean exists = streaming && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        // Yes, change the item to be cached
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        // No, the file is missing, so it should be deleted
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return update;
        }

        @Override
        protected final void onPostExecute(Object updated) {
            // Runs on the main thread; rows are rebound only when the task was not cancelled and
            // reported a change.
            if (!isCancelled() && (Boolean)updated && activity.recyclerView != null) {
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

    //--------------------------------------------------------------------------------------------
    // Timer expiration helpers

    private BlinkTimer blinkHelper = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible; BlinkTimer decides when
            // runs happen, and the state handlers start and stop it.
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    } );

    //---------------------------------------------------------------------------
    // Player control links

    @Override
    public void onClick(View v) {
        // The controls and the shuffle and repeat indicators share this handler, switched on view
        // id; a null view is ignored.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the local playlist to the service and starts its current
                        // index, or row 0 when there is no playlist.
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
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // Previous and next move the service when it is on this list; otherwise only
                    // the local cursor moves and the rows are rebound, without starting playback.
                    if (isPlaylistPlaying()) {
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
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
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
                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL turns shuffle off; SEQUENTIAL turns it on.
                    if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step with its
                    // toast; a missing playlist or mode counts as OFF.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                }
                break;
            }
        }
    }

    //---------------------------------------------------------------------------
    // Support class for posting seek position updates to the music playing view

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once and reposts itself after 1000 ms while it still plays, which
            // ends the chain on pause or stop. A position of -1 sets the seek bar to -1 and the
            // time to 0:00. Without a seek bar the time view carries the repost.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // trigger updating of seek bar every second
                        progressBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    //---------------------------------------------------------------------------
    // Allow selection of an item from the list

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //---------------------------------------------------------------------------
    // Context menu for audio track

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as item id and the action as group id, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share. No entries are added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone service, matching the check in setRingtone.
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

    //---------------------------------------------------------------------------
    // Share text

    private String buildListeningText(AudioItem item) {
        // Builds the text wrapped by the listening_to string. Title, artist, album and year give
        // Title (Artist, Album, Year); title Song, artist A and year 1999 give Song (A, 1999); a
        // title alone stands bare. A remote item gets a space and its uri appended; an item
        // without a title uses its uri, and a null item an empty text.
        String listeningText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    listeningText = trackTitle + " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }

                    listeningText += ")";
                } else {
                    listeningText = trackTitle;
                }

                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    //---------------------------------------------------------------------------
    // Track info

    private boolean isNewBadHtml(String newBadHtml) {
        // True for a non-null uri that differs from lastBadHtml; a null uri counts as not new, so
        // no remote lookup starts for it.
        return (newBadHtml != null && !newBadHtml.equals(lastBadHtml));
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is
     * left to cancel and no item waits for its info.
     */
    static void resetTrackInfo(Radio192412 radio) {
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio192412 radio) {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio192412 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Called when a lookup finishes, possibly off the main thread: the lookup state is cleared at
     * once and the dialog work is posted to uiHandler. There progress dialog 3 is removed, the
     * fields filled and dialog 2 shown, and onPrepareDialog copies the fields into its views.
     */
    void showTrackInfo( final AudioItem trackItem, final StreamInfo streamInfo ) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if ( uiHandler != null ) {
            uiHandler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( 3 );

                    String shoutcastInfoText;
                    // StreamInfo.empty() is compared by identity and, like null, means no stream
                    // data: the title is the item title and the stream section stays empty, so
                    // onPrepareDialog hides it. With data, a non-empty song title is added below
                    // the item title after a blank line, e.g. Station, an empty line, then Tune.
                    if ( streamInfo != null && streamInfo != StreamInfo.empty() ) {
                        String endl = System.getProperty( "line.separator" );

                        if ( streamInfo.getSongTitle().length() > 0 ) {
                            trackInfoTitle = trackItem.title + endl + endl + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        shoutcastInfoText = getString( streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + endl + getString( R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners ) + endl + getString( R.string.metadata_peak_listeners, streamInfo.peakListeners ) + endl + getString( R.string.metadata_max_listeners, streamInfo.maxListeners ) + endl + getString( R.string.metadata_bitrate, streamInfo.bitrate );
                    } else {
                        trackInfoTitle = trackItem.title;
                        shoutcastInfoText = "";
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    // Artist, album and year are emptied so their sections are hidden for this
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog( 2 );

                    isNewBadHtml( trackItem.uri );
                }
            });
        }
    }

    //---------------------------------------------------------------------------
    // Activity overrides

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // The broadcast manager is fetched here because onStart registers the receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Radio192412_activity_title );

        // The controls area is a ViewStub filled with radio_controls; NO_ID as inflated id lets
        // the inflated root keep its own id, and the lookups below find play, pause and stop
        // inside it.
        ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
        if ( localViewStub != null ) {
            localViewStub.setLayoutResource( R.layout.radio_controls );
            localViewStub.setInflatedId( View.NO_ID );
            View controlsView = localViewStub.inflate();
            if ( controlsView == null ) {
                localViewStub.setVisibility( View.GONE );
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

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Since the list size is fixed, we can improve performance by
        // setting this option.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager for the recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an instance still at -1 asks AppUtils for the station id.
        if (accentIndex == -1) {
            accentIndex = AppUtils.getStationId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // A dialog that was showing, or a lookup that was running, both count as pending track
            // info for the playlist age chosen below.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if ( gettingTrackInfoItem != null ) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTIONBAR_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // AutoPlayTrack is read only on a fresh creation, so rotating the screen does not
                // restart playback.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // If this is a newly created activity on a regular run
        // (not rotate) and not from a notification, then
        // autoplay if we can.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Initialize the service or activity that manages playing tracks
        if (!Radio192412_PlaylistManager.isLoadingOrExpanding(this)) {
            // Build/load the listing right here
            playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Radio192412_track_types,
                                                            R.array.Radio192412_track_files);
            // Expandable lists are loaded from the saved file and reach the screen later through a
            // PLAYLIST_LOADED broadcast; others are built now from the resource arrays and
            // attached at once.
            if (playlistExpandable) {
                // The load below accepts files up to 24 * 3600 * 1000 = 86,400,000 ms old, and
                // passes 0 instead while track info is shown or pending.
                needRefreshAction = true;

                // Accept any saved playlist while track info is shown or requested,
                // otherwise only one that is less than a day old
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? (24 * 3600 * 1000) : 0);
            } else {
                // Create a static playlist instance now so that we'll have a local
                // instance to connect to the adapter
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192412/radio_playlist_53";
                builder = builder.fromResources(this,
                        R.array.Radio192412_track_files,
                        R.array.Radio192412_track_titles,
                        R.array.Radio192412_track_descriptions,
                        R.array.Radio192412_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getCurrentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // Create the adapter object instance
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is already busy, its broadcast delivers the playlist; only a fresh
            // instance recomputes the refresh flags, and an expansion in progress shows the
            // refresh item as busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                                R.array.Radio192412_track_types,
                                                                R.array.Radio192412_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio192412_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save current screen orientation so we can notice when it changes
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default to primary color
        applyThemeColor(Color.WHITE);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container when the base activity signals a
        // delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item shows as an always-visible action with its icon when showShareAction is
        // set and is removed otherwise; the refresh item is kept only when needRefreshAction is
        // set, and a busy state requested earlier is applied once the item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Make sure that we force the icon to show
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the menu item completely
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A white swatch leaves the controls background as it is; the text color is applied either
        // way, and white there makes applyThemeColor fall back to the toolbar theme.
        if (swatchColor != Color.WHITE) {
            this.toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items and for repeat items without a playlist, so
        // those also reach super.onOptionsItemSelected.
        final int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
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

            case R.id.share: {
                String listeningText = "";

                // With a track in the service, the share text is its now-playing text plus the uri
                // of a remote item; otherwise the local current item is described by
                // buildListeningText. An empty text falls back to the app name for accentIndex.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, accentIndex));
                }

                // Create the share intent and start the share activity
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(share);

                handled = true;
            }
            break;

            case R.id.refresh:
                // The scroll position is saved first so the list returns to the same row when the
                // expanded playlist arrives.
                saveScrollPosition();
                loadExpandedPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // Stop playing music
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The current-track action only shows the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id is the row position and group id the action, as set in onCreateItemContextMenu;
        // an id of -1 and unknown groups go to super.
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            Intent intent = null;
            AudioItem audioItem = null;
            boolean refresh;
            PendingIntent pendingIntent;

            switch (groupId) {
                case 1:
                    // Check the ringtone row
                    if (ringtoneEnabled) {
                        // Setting a sound takes two steps: write-settings access through the
                        // settings screen, resumed in onActivityResult, then storage permission in
                        // requestSetSoundWithPermission.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            requestSetSoundWithPermission(RINGTONE_PERMISSION_REQUEST, position);

                        }
                    }
                    break;

                case 2:
                    // Check the notification sound row
                    if (notificationSoundEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                        } else {
                            requestSetSoundWithPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case 3:
                    // Check the alarm sound row
                    if (alarmSoundEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, position);
                        } else {
                            requestSetSoundWithPermission(ALARM_SOUND_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case 4:
                    // Check the share row
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                // The share sheet opens with the track text, or with the app name
                                // when that text is empty.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, accentIndex));
                                }

                                // Create the share intent
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, listeningText);
                                intent = share;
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

                case 11:
                    // "Play after download" selected
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Create the intent to send to the audio service to play audio after
                            // it has been downloaded
                            int playRequestCode = RequestCodes.next();
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192412_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio192412_PlaylistManager.buildLoadIntent(this, "Radio192412_playlist.json");
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service starts the download directly; otherwise
                                // the service is started with a DOWNLOAD intent carrying the uri
                                // and the same play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Make sure that the audio cache service is started
                                    Intent startIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Queues a download for a downloadable non-live item, starting the
                                // cache service with AUTOPLAY false when it is not bound.
                                if (audioCacheService == null) {
                                    // Make sure that the audio cache service is started
                                    intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 16:
                case 17:
                case 18:
                case 19:
                    // The row is active when the service plays this list and the row is its
                    // current index. Pause (16) and stop (17) send intents only for the active
                    // row; reset (18) rewinds the service for the active row and sets stored
                    // progress to 0; delete (19) removes the cached file.
                    boolean isActive = false;
                    if (audioService != null && playlist != null) {
                        isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    }

                    switch (groupId) {
                        case 16:
                            if (isActive) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            }
                            break;

                        case 17:
                            if (isActive) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                            break;

                        case 18:
                            // For reset, a row that is not active only has its stored progress set
                            // to 0, which needs the cache service; rows are rebound when anything
                            // changed.
                            refresh = false;
                            if (audioService != null && playlist != null) {
                                if (isActive) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.resetPosition();
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                    }
                                    refresh = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                    refresh = true;
                                }
                                if (refresh) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;

                        case 19:
                            if (playlist != null) {
                                audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // Without a bound cache service, a DELETE intent carrying the
                                    // uri is started below; with one, the cache is deleted
                                    // directly.
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                    } else {
                                        audioCacheService.deleteCache(audioItem.uri);
                                    }
                                }
                            }
                            break;
                    }

                    // The intent chosen by 16, 17 or 19 is started once here; null means nothing
                    // to send.
                    if (intent != null) {
                        startService(intent);
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both play the row.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // that dialog reads it to start the lookup.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in an inflated layout kept in trackInfoView; dialog 3 is an
        // indeterminate progress dialog shown during the lookup. Other ids go to the base class.
        Dialog dialog;
        switch ( id ) {
            default:
                dialog = super.onCreateDialog( id );
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing or cancelling dialog 2 clears showingTrackInfo, so a
                                // recreated activity does not show it again and loads playlists
                                // with the day limit.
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

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage( getString( R.string.getting_track_info ) );
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the request, so stop it now...
                        if ( trackInfoTask != null ) {
                            // Cancelling stops the lookup and removes dialog 3 so the next
                            // showDialog(3) builds a fresh one; with no task running only the
                            // cancel itself happens.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // And dismiss the dialog
                            removeDialog( 3 );
                        }
                    }
                } );
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog( id, dialog );

        // onPrepareDialog runs on every showDialog, so dialog 2 is refilled from the fields each
        // time and dialog 3 starts a new lookup each time it opens.
        switch ( id ) {
            default:
                break;

            case 2:
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text when its field is non-empty and hides all three otherwise; an
                // empty title shows track_has_no_title.
                if(showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if( textView!= null ) {
                        textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ));
                    }

                    // Artist information
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( artistHeading != null ) {
                            artistHeading.setVisibility( View.GONE );
                        }
                        if ( artistLine != null ) {
                            artistLine.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    // Album information
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.VISIBLE );
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( albumHeading != null ) {
                            albumHeading.setVisibility( View.GONE );
                        }
                        if ( albumLine != null ) {
                            albumLine.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year information
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.VISIBLE );
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( yearHeading != null ) {
                            yearHeading.setVisibility( View.GONE );
                        }
                        if ( yearLine != null ) {
                            yearLine.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast information
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.GONE );
                        }
                        if ( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Set the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null ) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // ScrollView clamps scrollTo to the content height, so an earlier
                                // call could stop short.
                                scrollView.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY );
                                    }
                                });
                            }
                        }
                    } else {
                        if ( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.GONE );
                        }
                        if ( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // A live stream gets RemoteInfoTask unless its uri equals lastBadHtml, in which
                // case empty info is shown; an asset gets AssetInfoTask on a file descriptor; any
                // other item gets StreamInfoTask on its uri. Each task reports through a callback
                // holding this activity and the item.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Only kick off the track info task if this address hasn't failed before
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            RemoteInfoTask.DownloadListener2 callback = new Radio192412TrackResolveListener(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback callback = new Radio192412TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask( callback );
                            trackInfoTask = task;
                            try {
                                String trackUri = item.uri;
                                // Asset paths are folder/uri: folder Radio192412/radio_playlist_53
                                // and uri a.mp3 give Radio192412/radio_playlist_53/a.mp3; an empty
                                // folder leaves the uri as is.
                                String folder = (playlist != null ? playlist.folder : "Radio192412/radio_playlist_53");
                                if (folder != null && !"".equals(folder)) {
                                    trackUri = folder + "/" + trackUri;
                                }

                                task.execute(getAssets().openFd(trackUri));
                            } catch (IOException e) {
                                // A failed open clears the lookup and posts empty info, which
                                // removes the progress dialog and opens dialog 2 with the item
                                // title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if ( uiHandler != null ) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask( callback );
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to look up: posted so the progress dialog is removed after this
                    // prepare call returns, followed by the no_track_info_available toast.
                    if ( uiHandler != null ) {
                        uiHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                removeDialog( 3 );
                                showToast( getString( R.string.no_track_info_available ) );
                            }
                        } );
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status reruns the
        // expansion, a SAVED status reloads the file accepting up to 86,400,000 ms (24 hours) of
        // age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio192412_PlaylistManager.readStatus(this);
            if ( playlistStatus == PlaylistStatus.EXPANDED ) {
                loadExpandedPlaylist();
            } else if ( playlistStatus == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000 );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is written only when set; onCreate reads a missing key back as null,
        // meaning no lookup.
        if ( gettingTrackInfoItem != null ) {
            state.putParcelable( STATE_GETTING_TRACK_INFO, gettingTrackInfoItem );
        }

        state.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // Scroll Y is read from the dialog only while it shows; otherwise the key is absent and
        // onCreate gets 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(STATE_START_PROGRESS_WHEN_ACTIONBAR_READY, startProgressWhenReady);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerMode is refreshed from PodcastPreferences at each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service for this activity if we haven't already
        if (!serviceBound && !bindRequested) {
            // Binding with a START intent and BIND_AUTO_CREATE creates the service if needed;
            // onStop undoes the bind.
            bindRequested = true;

            // Ensure that the audio service is started
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; the null checks pair with the clearing in
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192412.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the currently playing track information
        updateNowPlayingUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so restoreScrollPosition finds it after the
        // next load.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding; the expand request
        // asks the manager to save its result.
        if (playlistExpandable && !Radio192412_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist just in case things change
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // The running cache task is cancelled; its loop stops at the next item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinding whenever a bind was requested also covers a bind that has not connected
            // yet.
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            // Stop listening for now playing info broadcasts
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

        // Make sure we clean up our references to the title and progress views
        trackTitleView = null;
        progressBar = null;

        // Clears the busy refresh state, so a menu built later does not expand it.
        hideRefreshButton();
    }

    @Override
    public void onDestroy() {
        // Any running lookup is cancelled before teardown.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // Clean up the audio service instance
        audioService = null;
        // Stops the blink so the timer no longer toggles the time view.
        blinkHelper.stop();

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each sound request code applies its sound to pendingTrackIndex when the first result is
        // granted; an empty result array, as when the request is interrupted, sets nothing. Other
        // codes go to super.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared for every code, granted or not.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; access is checked again with canWriteSettings, a grant
        // continues with the storage step for the stored request and row, and otherwise the
        // request is dropped.
        if (requestCode == SYSTEM_WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestSetSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
