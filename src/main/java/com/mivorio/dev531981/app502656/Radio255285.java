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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

public class Radio255285 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The progress dialog is
     * the one that starts the background lookup, from onPrepareDialog. The info dialog only
     * displays the trackInfo fields that showTrackInfo has filled in.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Request code passed to startActivityForResult for the system write-settings screen.
     * onActivityResult acts only on this value. Runtime storage-permission requests use codes 1 to
     * 3 instead, and those results arrive in onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Kept as a field so saveListState can read the first fully visible row and restoreListScroll
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio255285_activity_title);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
   }
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this screen's playlist before the play intent. Player type
                // 3 is the same value this class sets everywhere it hands the service a playlist.
                // The track index is the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The intent names the service's own play action and class, so it is delivered to
                // the running service through startService even while the activity is also bound
                // to it.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this same playlist, previous and next are delegated to it so
            // playback follows. Otherwise only the local playlist's cursor moves, and the adapter
            // is redrawn so the rows reflect the new current index without starting playback. With
            // no playlist, an error toast is shown.
            if (isPlayingThisPlaylist()) {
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL is passed as the reason for advancing, because the user tapped next
                // rather than a track ending.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // getPlaylistMode reads the stored preference first, so the toggle acts on the
            // persisted mode. SEQUENTIAL switches to SHUFFLE, and any other mode switches back to
            // SEQUENTIAL. The toast text confirms the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
            // playlist or no mode set, the cycle starts from repeatModeDefault(), which is OFF, so
            // the first tap selects ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : repeatModeDefault()) {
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
    public void onItemClick(int trackIndex) {
        // A negative index means the adapter reported no valid row. Any other index goes to
        // playTrackAt, which itself checks that an item exists there before contacting the
        // service.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        // Builds the long-press menu for one row. Each entry's item id is the track index and its
        // group id is the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // onContextItemSelected decodes both. An index outside the playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            // The info entry is offered only when the row has an item. Without one, a generic
            // title is used instead of the track title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isNotGsmPhone(), which is false only on a device
            // whose TelephonyManager reports PHONE_TYPE_NONE. setAsSound applies the same check
            // again.
            if (ringtoneAllowed && isNotGsmPhone()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    static private boolean sFirstRun = true;
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. It is consumed at
     * most once, by whichever of refreshPlaylistAdapter or onServiceConnected first has both a
     * playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist comes from Radio255285_PlaylistManager rather than straight from
     * resources. It is saved in the instance state, and it decides whether onStop saves the list
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * -1 in both fields means no pending request. Otherwise the pair holds a sound request (1
     * ringtone, 2 notification, 3 alarm) and its track across the permission dialogs and the
     * settings screen, so the request can be retried once permission arrives.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AdLoader infoDialogData;
    private PlayerType audioPrefsMode = PlayerType.STREAM;
    private boolean retainingInstance;
    /**
     * A single Toast is reused, so rapid shuffle or repeat taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tints for the controls, replaced by applyToolbarColors once a theme or swatch color
     * is known.
     */
    private int iconColor = 0xdfffffff;
    private int iconColorDark = 0xdfffffff;
    /**
     * The text last passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when deciding whether to blank the title.
     */
    private String statusText;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAsAction = false;
    private boolean titleBlinkOn = false;
    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread. Track-info results use it to reach the UI.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, like autoPlayPending, and takes precedence over it.
     */
    private int initialTrackIndex = -1;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. It is true only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Views looked up lazily and cached. onStop clears seekBar and trackTitleView so the next
     * start finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS became a special permission in API 23 (M). Below that, writing system
        // settings needs no runtime check, so this returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    static private boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and is
        // treated as unavailable for setting sounds.
        String state = android.os.Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    /*
        If the user declines the request, onRequestPermissionResult should clear
        pendingRequestCode and pendingTrackIndex, or this function will be called again.
     */
    private void startSaveWithPermission(int requestCode, int trackIndex) {
        // Callback will retry the operation after successful negotiation
        pendingRequestCode = requestCode;
        // The pending pair is stored before anything else, so that both the rationale dialog and
        // onRequestPermissionsResult can recover the request after the asynchronous permission
        // prompt.
        pendingTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE, the method asks for it and returns. A rationale dialog
        // is shown first when the system says one is due. The actual setAsSound then runs from
        // onRequestPermissionsResult using pendingTrackIndex. With the permission already held,
        // the work is done here at once.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the permission request
                                        // code, so that onRequestPermissionsResult can map 1, 2 or
                                        // 3 back to the sound type.
                                        ActivityCompat.requestPermissions(Radio255285.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative and any other button both drop the pending
                                        // request. Dismissing the dialog with back or a tap
                                        // outside goes to the cancel listener, which also drops
                                        // it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio255285.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // Permission is granted
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the work is done, so a later onActivityResult finds nothing to retry.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /*
        If the user declines the request, onActivityResult should clear
        pendingRequestCode and pendingTrackIndex, or this function will be called again.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request, then explains why write-settings access is needed. OK opens the
        // system screen for this package, and its result returns to onActivityResult, which
        // re-checks canWriteSettings and retries through startSaveWithPermission. That retry may
        // still ask for storage permission.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data URI makes the settings screen open on this
                                // app's own entry rather than on a list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                // onActivityResult will filter by request code
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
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
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. The toast is first created with empty text, and its
        // text is then replaced each time.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int primaryColor) {
        // A color of -1 means none was supplied. In that case the toolbar theme's primary color is
        // used when the theme attribute resolves; otherwise iconColor keeps its previous value.
        // onCreate passes -1, and onToolbarSwatchReady passes the swatch's accent color.
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                iconColor = primaryColor;
            }
        } else {
            iconColor = primaryColor;
        }
        // The darker shade starts equal to iconColor. It is derived from the themed context only
        // when a toolbar theme resolves.
        iconColorDark = iconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        // The play, pause and stop images and the title and time texts all receive iconColor, so
        // they match the toolbar. A view missing from the layout is skipped.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up on first use. If the layout has no such view, the text is
        // silently dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still keeps
        // the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showRefreshAction() {
        // If the menu already exists, its refresh item's action view is expanded at once.
        // Otherwise refreshSpinning records the request so that onCreateOptionsMenu can show it
        // later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a menu built afterwards does not show the progress again.
        refreshSpinning = false;
    }

    private void playTrackAt(int trackIndex) {
        // The playlist cursor moves before the service is contacted, so the adapter and the
        // handed-over playlist both carry the chosen index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter. Nothing is sent to the service unless an item
        // exists at that index and the service reference is set.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is switched off so that only this explicit play intent starts playback.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes syncPlaybackUi set the title again, because it
            // does so only when trackTitleView is null.
            trackTitleView = null;
            // audioService can be non-null while serviceBound is false after
            // onServiceDisconnected. In that case the method binds again with the same intent, and
            // onServiceConnected syncs the UI. When still bound, the UI is synced at once.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, item present, item not a
        // live stream, and, for a ringtone, isNotGsmPhone(). Each failure shows a specific toast.
        // Only when all pass is SetRingtoneService started with the item, the playlist folder and
        // the ringtone type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused when isNotGsmPhone() is false, meaning the device
                        // reports PHONE_TYPE_NONE. Notification and alarm sounds are not affected
                        // by this check.
                        if (!isNotGsmPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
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
            // getSoundTypeName supplies the localized sound name for the message. It throws for
            // any type other than the three RingtoneManager constants that callers pass.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // The mode is set on both the local playlist and the service's playlist, which may be a
        // different object, so that the current session follows immediately.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE. getPlaylistMode reads this key
                // first, so after a restart the stored value wins over the playlist's own field.
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void savePlaylist() {
        // Only the file name travels in the intent. The playlist itself is handed to the manager
        // through the static setCurrentPlaylist, which therefore has to be called before the
        // service is started.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.action.SAVE",
                null, Radio255285.this, Radio255285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio255285_playlist.json");
        Radio255285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing a maximum age in milliseconds.
     * onCreate passes 86400000 (24 × 60 × 60 × 1000, one day), or 0 while a track-info dialog is
     * being restored. Results arrive in PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long millisecs) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.action.LOAD",
                null, this, Radio255285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio255285_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created only once, with this activity as its item-click and context-menu
        // listener. Later calls only swap the playlist inside the existing adapter.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio255285);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored after the data is set, so the saved row index refers to
        // the new list.
        restoreListScroll();
        // The autoplay step below needs both the playlist and the service. Whichever arrives
        // second, this method or onServiceConnected, runs it.
        if (playlist == null || audioService == null) {
            return;
        }
        // One-shot autoplay. A track index from the launch intent takes precedence over
        // autoPlayPending. Playback starts only when the service is stopped, or paused on a
        // different playlist, so a paused session of this same list is not restarted. Example:
        // launched with AutoPlayTrack 2 while the service is stopped, this plays index 2.
        if (initialTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(initialTrackIndex);
            }
            // Both flags are cleared whether or not anything played, so autoplay is tried at most
            // once for each creation.
            initialTrackIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist that isSamePlaylist matches, whatever the
        // playback state is. Playing, paused and stopped all count.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private SharedPreferences getAudioPreferences() {
        // A private preferences file shared by setShuffleMode, setRepeatMode and getPlaylistMode.
        // It is separate from the per-activity file used for the scroll position.
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode is resolved in order: the stored preference, then the local playlist, then the
        // service, then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes
        // valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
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

    private void restoreListScroll() {
        // getPreferences is private to this activity. listIndex defaults to 0, so a first start
        // shows the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example when the list is empty. It is
            // stored as 0 so the restore step scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track are stored only when a playlist exists.
                    // The scroll index is stored either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up order: fetch the broadcast manager, inflate the controls, wire the buttons, set
        // up the list, restore the saved state, read the launch intent, then obtain the playlist.
        // The playlist step can call refreshPlaylistAdapter, which needs recyclerView and
        // layoutManager already set.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio255285_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub takes the radio controls layout. Setting the inflated id to NO_ID keeps the
            // id from the layout instead of overriding it. The play, pause and stop buttons looked
            // up next live in this inflated layout.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // The list view is used without a null check here and in later calls. setHasFixedSize
        // tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor stays -1 until filled from AppUtils.getStationId. The share actions later
        // pass it to AppUtils.getAppName.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getStationId(this);
        }
        // True when a track info dialog was showing or being prepared
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // The track-info state is restored from the bundle. A non-null trackInfoItem means a
            // lookup was still running when the activity was destroyed, so it also counts as
            // restoring. That makes the later playlist load use a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title is re-applied at once, so the title shows before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start, with -1 for none. fromNotification marks a
            // launch from a notification, which suppresses default autoplay.
            initialTrackIndex =
                    intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh launch that did not come from a notification.
        // Recreation or re-entry from a notification leaves the current playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file if that
        // file is within the maximum age. A fixed playlist is built here from the resource arrays
        // and shown at once. When the manager is busy, its broadcasts will deliver the list.
        if (!Radio255285_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio255285_track_types,
                            R.array.Radio255285_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. It drops to 0 when a track-info dialog was open or being
                // fetched.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder is also used to form asset paths for track info, as folder plus "/"
                // plus the item URI.
                builder.folder = "Radio255285/radio_playlist_16";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio255285_track_files,
                        R.array.Radio255285_track_titles,
                        R.array.Radio255285_track_descriptions,
                        R.array.Radio255285_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The resource-built list takes the persisted shuffle mode. Repeat always starts
                // OFF.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // When the activity is recreated, the flags come from the bundle instead. They are
            // computed here only on a fresh start while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio255285_track_types,
                                R.array.Radio255285_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh progress is shown. It is hidden again by
            // the PLAYLIST_EXPANDED or expanding-error broadcast.
            if (Radio255285_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, mainContent);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme defaults are applied until onToolbarSwatchReady supplies real colors.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read in onCreate. The track-info scroll offset is taken live from
        // the dialog's scroll view, so a reopened dialog returns to the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        audioPrefsMode = PodcastPreferences.getPlayerType(this);

        // Connect to audio service
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            // The START action and player type 3 travel in the bind intent. The service is created
            // automatically if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null. onStop unregisters them and
        // nulls the fields, so each start registers exactly once. LocalBroadcastManager delivers
        // only broadcasts sent within this process.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from the service's current state. The call does nothing until the
        // service has connected and holds this playlist.
        syncPlaybackUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled. resultCode is not used; the
        // permission is re-checked directly with canWriteSettings. The retry runs only when both
        // pending values are set. Otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Retry, also checking for file write permission
                    startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playlist state are saved on every pause, so they survive even if
        // the process is killed before onStop.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called on each showDialog. For the info dialog it copies the trackInfo fields into the
        // views. The artist, album, year, shoutcast and description rows, each with its heading
        // and divider, are shown only when their text is non-empty and are hidden otherwise.
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    int visibility;
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackTitle = trackInfoTitle;
                        // An empty or null title is replaced by the track_has_no_title string, so
                        // the dialog never shows a blank title.
                        if (trackTitle == null || trackTitle.length() <= 0) {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(trackTitle);
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(visibility);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(visibility);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(visibility);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if (albumHeading != null) {
                            albumHeading.setVisibility(visibility);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(visibility);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (albumHeading != null) {
                            albumHeading.setVisibility(visibility);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if (yearHeading != null) {
                            yearHeading.setVisibility(visibility);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(visibility);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (yearHeading != null) {
                            yearHeading.setVisibility(visibility);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(visibility);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(visibility);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(visibility);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (descHeading != null) {
                            descHeading.setVisibility(visibility);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(visibility);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(visibility);
                            // The saved scroll offset is applied in a posted Runnable, so it runs
                            // after this preparation finishes and the dialog has been set up. It
                            // is restored only when a description is shown.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        visibility = View.GONE;
                        if (descHeading != null) {
                            descHeading.setVisibility(visibility);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts fetching info each time the progress dialog is prepared. Live streams use
            // `RemoteInfoTask`, but only when `isNewBadHtml` is true for the stream URI;
            // otherwise empty info is shown. Assets are opened through the asset manager, and
            // other tracks use `StreamInfoTask`.
            case TRACK_INFO_PROGRESS_DIALOG:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        // A live stream's info is fetched remotely only when its URI differs from
                        // lastBadHtml. Otherwise empty info is shown at once.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            Radio255285TrackResolveListener callback =
                                    new Radio255285TrackResolveListener(this, item);
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            String filePath = item.uri;
                            task.execute(filePath);
                        } else {
                            // StreamInfo.empty() is the shared instance that showTrackInfo
                            // recognises by identity, leading to a title-only dialog.
                            StreamInfo info = StreamInfo.empty();
                            showTrackInfo(item, info);
                        }
                        // return and break have the same effect here. This path skips the
                        // file-based lookup below.
                        return;
                    }
                    trackInfoItem = item;
                    final Radio255285TrackInfoLoadedCallback callback = new Radio255285TrackInfoLoadedCallback(this, item);
                    String filePath = item.uri;
                    // Non-asset tracks are read by StreamInfoTask from the URI. Assets are opened
                    // as file descriptors through the asset manager and read by AssetInfoTask.
                    if (!item.isAsset()) {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(filePath);
                    } else {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // Asset paths are the playlist folder plus "/" plus the item URI.
                            // Example: folder Radio255285/radio_playlist_16 and URI a.mp3 give
                            // Radio255285/radio_playlist_16/a.mp3. An empty folder leaves the bare
                            // URI.
                            String assetFolder = playlist != null ? playlist.folder : "Radio255285/radio_playlist_16";
                            String assetPath = fileName;
                            if (assetFolder != null && assetFolder.length() > 0) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            task.execute(assetFd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            final Handler myHandler = uiHandler;
                            if (myHandler != null) {
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        StreamInfo info = StreamInfo.empty();
                                        showTrackInfo(item, info);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // With no item to fetch, for example when the progress dialog is re-prepared
                    // after recreation with nothing pending, it is removed. The removal is posted
                    // so that it happens after this preparation finishes.
                    final Handler myHandler = uiHandler;
                    if (myHandler != null) {
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * These fields are package-private so that the track-info callback helpers and the static
     * reset methods can read and write them.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Holds the last stream URI that showTrackInfo passed to isNewBadHtml. It is volatile, so a
     * write on one thread is visible to reads on others.
     */
    volatile String lastBadHtml;

    private boolean isNewBadHtml(String badHtml) {
        // A null URI is never new. Otherwise the URI is new when it differs from lastBadHtml.
        return (badHtml != null && !badHtml.equals(lastBadHtml));
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and item are cleared at once, on the calling thread. The dialog work is posted
        // to the main thread, because results may arrive from a background callback.
        trackInfoTask = null;
        trackInfoItem = null;
        final Handler myHandler = uiHandler;
        if (myHandler != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never on screen together.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String infoText = "";
                    // Only the shared StreamInfo.empty() instance, compared by identity, or null
                    // gives a title-only dialog. Any other info adds the song title and the
                    // listener and bitrate lines.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            // The stream title and the song title are separated by a blank line.
                            // Example: "Station" and "Song" give "Station", an empty line, then
                            // "Song". An empty song title leaves only the station title.
                            trackInfoTitle = item.title + nl + nl + title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero `status` counts as online.
                        int statusResId = (info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        String status = getString(statusResId);
                        String listeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(
                                R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(
                                R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        // Five lines, each separated by the system line separator: status, current
                        // and unique listeners, peak listeners, max listeners, bitrate. They are
                        // shown in the shoutcast row.
                        infoText = status + nl +
                                listeners + nl +
                                peakListeners + nl +
                                maxListeners + nl +
                                bitrate;
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // stream info. The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll resets to the top, and showingTrackInfo is set so that
                    // onSaveInstanceState keeps the dialog across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helpers (Radio255285TrackInfoLoadedCallback, Radio255285ShowTrackInfoRunnable). This one ends a lookup,
     * as showTrackInfo does: no task is left to cancel and no item waits for its info.
     */
    static void resetTrackInfo(Radio255285 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills the dialog's views from the
     * trackInfo fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio255285 radio) {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio255285 radio) {
        radio.trackInfoScrollY = 0;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both OK and Cancel, which it tells apart by the button
        // constant. Back or a tap outside calls cancelListener.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm, and the sound is set only
        // when the first result is a grant. Example: code 3 granted with pending track 5 calls
        // setAsSound(5, TYPE_ALARM). Other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, whether granted, denied or unrelated, so
        // no retry happens later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text. The title gets a parenthesised list of artist, album and year,
        // with missing parts skipped, and remote items also get their URI. Example: title "Jazz",
        // artist "A", year "1999" give "Jazz (A, 1999)". An item with no title falls back to its
        // URI. The result is formatted into the listening_to string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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
                nowPlaying = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    static private Playlist.RepeatMode repeatModeDefault() { return Playlist.RepeatMode.OFF; }
    @Override
    protected boolean isDetailActivity() { return false; }
    private boolean isNotGsmPhone() {
        // True when no TelephonyManager is available or the phone type is anything other than
        // PHONE_TYPE_NONE. It is false only on a device that reports no phone radio.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean notGsm = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return notGsm;
    }

    private String getSoundTypeName(int setringtoneId) {
        // Maps the three RingtoneManager types to localized names. Any other value throws
        // IllegalArgumentException.
        switch (setringtoneId) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + setringtoneId);
        }
    }

    private boolean cacheFileExists(String path) {
        // Needs the cache service to be bound. The path is resolved through its getCachePath, and
        // an empty path or a missing service counts as no file.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Brings a freshly loaded or expanded list into line with the service. It copies over the
     * track the service is on and the service's playback state, then hands the list to the
     * service. If the service holds a different playlist (not `isSamePlaylist`), it returns early and
     * the service is left untouched. If the service has no playlist, the list is handed over
     * without adjustment.
     */
    private void syncServicePlaylist(Playlist loadedList) {
        // Nothing happens without a service or a list. A service with no playlist skips the
        // matching and state copy and is simply given the list.
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers set playlist to loadedList before calling, so this compares the
                // service's list with the freshly loaded one. When they match, index matching is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // Keep the track the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. Otherwise that item is searched for in the new list,
                    // first as an equal item and then by URI. An index that is still invalid, such
                    // as -1, leaves the new list's cursor unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the adapter can show whether
                // its current track is playing or paused.
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // LOADED swaps in the manager's list and applies the default repeat mode and the
            // stored shuffle mode. It then syncs with the service, refreshes the adapter and saves
            // the list back. Finally it updates the controls and starts the time blink if the
            // service is paused on this list.
            if ("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is worked out before `playlist` is replaced below, so `isSamePlaylist` compares
                // the service's list with the list this screen had before the load. If the service
                // has no playlist yet, this stays true and the service is given the loaded list.
                boolean updateService = true;
                // Without a service there is nothing to update. The flag is decided before
                // playlist is replaced, as the comment below explains.
                if (audioService == null) {
                    updateService = false;
                } else {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        // If the audio service is playing a different list, don't change now
                        updateService = audioPlaylist.isSamePlaylist(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = repeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list arrives through the manager's static current playlist, not in
                // the intent. A null list leaves the screen unchanged.
                Playlist loadedList = Radio255285_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list could be loaded, it is rebuilt from the resource arrays
                // through the manager's expand action.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // EXPANDED follows the same steps as LOADED, but does not save here, because
                // expandPlaylist asked the manager to save after expanding. It always hides the
                // refresh progress, even if no list arrived.
                boolean updateService = true;
                if (audioService == null) {
                    updateService = false;
                } else {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        // If the audio service is playing a different list, don't change now
                        updateService = audioPlaylist.isSamePlaylist(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = repeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedList = Radio255285_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no handling, and only ERROR reaches this branch. Of the
                // error statuses, only ERROR_EXPANDING has an effect: it stops the refresh
                // progress, which would otherwise stay shown.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist. Otherwise
            // another list's playback would change these controls.
            if (!isPlayingThisPlaylist()) {
                // Ignore changes to a different playlist
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops the blink and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the progress and shows the play button. The title is
                        // blanked unless it is null or already the no_track text, which stays
                        // visible.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing syncs the controls, which also starts the once-a-second position
                        // poll.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the adapter can reflect the new state
                // for the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only when it has been looked up. The time text is always
                // updated from the SEEK_POSITION extra, which defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text is blanked
                // unless the current title is null or already no_track. This keeps the title
                // consistent with the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast's message replaces the title. TRACK_CHANGED is registered for
                // but falls through here without any effect.
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * bindingStarted is set when bindService is called, and serviceBound when the connection
     * arrives. onStop unbinds if either is set and then clears both.
     */
    private boolean serviceBound;
    private boolean bindingStarted;
    private boolean cacheServiceBound;
    private AudioService audioService;
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position from the service. -1 means the service has no position, so the
            // time shows 0:00. While the service is playing, the Runnable posts itself again after
            // 1000 ms, so polling stops on its own after a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Poll once a second while playing
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Poll once a second while playing
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void syncPlaybackUi() {
        // Acts only when the service holds this playlist. It sets the title only when the title
        // view is not cached, updates the time, starts the poll while playing and sets the
        // play/pause buttons.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeString = (position != -1) ?
                        TimeFormatter.format(position) :
                        "0:00";
                setCurrentTimeText(timeString);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Poll once a second while playing
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // With no track loaded in the service, the time is reset to 0:00. The buttons are
                // still updated below.
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service object is taken from the binder's serviceRef. The controls are synced,
            // and the time blinks if the service is paused on this list.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist cachePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches this one, the
                // screen adopts the service's object, so that both share one cursor and state. A
                // null or empty service list is replaced by this screen's playlist. A different,
                // non-empty list is left alone.
                if (cachePlaylist != null && cachePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(cachePlaylist)) {
                        playlist = cachePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(cachePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Same one-shot autoplay as in `refreshPlaylistAdapter`, with the same check of
                // the service state.
                if (initialTrackIndex >= 0) {
                    // Same one-shot autoplay as refreshPlaylistAdapter. Whichever of the two first
                    // sees both a playlist and a service consumes it.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(initialTrackIndex);
                    }
                    initialTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared. audioService is kept, and playTrackAt relies on that
            // to rebind when needed.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Once connected, the cache service is pointed at its file name and asked to
            // loadAndMerge this screen's own cache file.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio255285_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // The data field is cleared together with the bound flag when the cache service
            // disconnects.
            infoDialogData = null;
        }
    };

    private AudioCacheService audioCacheService;

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick shows or hides the time according to the flag and then flips it, so
                // successive ticks alternate the time's visibility.
                int visibility = titleBlinkOn ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // The time is forced visible when blinking stops, so it is never left hidden in mid-blink.
        // Nothing happens while the time view is not cached.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // The seek bar is looked up on first use. Without one, only the time text resets.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing is reported and the service holds this
        // playlist. Exactly one of play and pause is visible whenever both buttons exist.
        boolean playing = isPlaying && isPlayingThisPlaylist();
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Updates the service, the local playlist and the REPEAT_MODE preference. A later playlist
        // load or expand sets the playlist's mode back to repeatModeDefault().
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item becomes an always-visible action with its own icon, or is removed
        // entirely when showShareAsAction is false.
        if (showShareAsAction) {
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
        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed is shown now. Without the item, refreshMenuItem is nulled so that the
        // refresh show and hide calls skip it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handled items return true. Unhandled ids, and any case that leaves handled false, go to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Radio255285.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.refresh:
                handled = true;
                // Refresh saves the scroll position and rebuilds the playlist from resources
                // through the manager, showing the progress until the EXPANDED or error broadcast
                // arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists. Without one, the selection is
                // passed to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text is taken from the service's now-playing text when it has a track,
                // with the URI appended for remote items. Otherwise it comes from the playlist's
                // current item via buildNowPlayingText. Empty text falls back to the app name
                // inside listening_to.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is treated as no title, so it is never shared.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, as set in onCreateItemContextMenu, and the group id
        // selects the action. An id of -1 belongs to some other menu, which the superclass
        // handles.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            case 6: // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads trackInfoItem to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Each sound type uses its own request code of 1 to 3. With write-settings
                    // access already held, the storage-permission step starts at once. Otherwise
                    // the user is first sent to the settings screen.
                    if (canWriteSettings()) {
                        startSaveWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    String shareText = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareText = buildNowPlayingText(audioItem);
                            // buildNowPlayingText always formats listening_to, so this fallback
                            // applies only if that string's format comes out empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultColor));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    // Download-and-play is offered only for downloadable items that are not live
                    // streams. A play intent for this track, with player type 3, the playlist id,
                    // the manager's preference name and the title, is wrapped in a PendingIntent
                    // that the cache side fires after the download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from RequestCodes.next() is taken for each
                        // PendingIntent, because PendingIntents with the same request code and
                        // equivalent intents are reused. A shared code would let a new play intent
                        // merge with an older one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String autoPlayName = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio255285_PlaylistManager.getPreferenceName());
                        if (autoPlayName != null && !autoPlayName.isEmpty()) {
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", autoPlayName);
                        }
                        // A PendingIntent that loads the saved playlist travels with the play
                        // intent, using its own fresh request code.
                        Intent playListIntent =
                                Radio255285_PlaylistManager.createLoadIntent(
                                        this, "Radio255285_playlist.json");
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playListIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // When the cache service is bound, the download is started directly.
                            // Otherwise a DOWNLOAD intent carrying the URI, the autoplay flag and
                            // the PendingIntent is sent to AudioCacheService through the
                            // application context.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download-only uses the same bound-or-intent split, with autoplay false,
                        // and the bound path just enqueues the URI.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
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
            case 13: // cancel download
                // Cancelling works only through a bound cache service. Without one, nothing is
                // sent.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the track the service is currently on, within
                    // this playlist. Selecting them for any other row does nothing.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, the service's position is reset and, when the cache
                    // service is bound, the cached progress is set to 0. For other tracks, only
                    // the cached progress is reset, which needs the cache service. The rows are
                    // redrawn only when something changed.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deleting uses a DELETE intent when the cache service is not bound, and a
                        // direct deleteCache call otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the selection as handled, even when a check inside it skipped
        // the action.
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // The swatch's primary color becomes the controls' background, and its accent color
        // becomes the icon tint. An accent of -1 makes applyToolbarColors fall back to the theme
        // color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // A dialog created here is reused until removeDialog is called. onPrepareDialog
                // fills its content before each display.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progress =
                        new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling while a lookup runs cancels the task and removes the dialog. The next
                // showDialog then creates a fresh progress dialog, and its onPrepareDialog starts
                // a new lookup.
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconsidered on restart. The manager's saved status
        // decides the action: EXPANDED triggers a fresh expand, and SAVED loads the file if it is
        // older than a day. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio255285_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, so the two
        // writes do not overlap.
        if (playlistExpandable && !Radio255285_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled, so it cannot redraw a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if bound or if a bind is in flight, then clears both flags, so onStart binds
        // again.
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        // Each receiver is unregistered and nulled, which lets onStart register it again on the
        // next start.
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
        // Dropping the cached title and seek bar makes the next syncPlaybackUi look them up and
        // set the title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running track-info lookup is cancelled and the item cleared, so no result is delivered
        // to a destroyed activity. The blink timer is stopped for the same reason.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * -1 until onCreate fills it from AppUtils.getStationId.
     */
    int defaultColor = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void expandPlaylist() {
        // The manager is first given an empty playlist configured with the folder, the stored
        // shuffle mode, repeat OFF and this class's name as id. The intent passes the resource
        // array ids and the file name, and asks the manager to save after expanding. The result
        // arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio255285.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio255285_PlaylistManager.class);
        Playlist.PlaylistBuilder configBuilder = new Playlist.PlaylistBuilder(this);
        configBuilder.folder = "Radio255285/radio_playlist_16";
        configBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        configBuilder.shuffleMode = getPlaylistMode();
        configBuilder.repeatMode = Playlist.RepeatMode.OFF;
        configBuilder.id = getClass().getName();
        Radio255285_PlaylistManager.setCurrentPlaylist(configBuilder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio255285_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio255285_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio255285_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio255285_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio255285_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress is shown at once, or deferred until the options menu exists.
        showRefreshAction();
    }

    // Brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask {
        Radio255285 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageAvailable holds the result of NetworkState.isWifi(). A cached file is
                // treated as present only when this is true and the file exists.
                boolean storageAvailable = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With a service, the current item is compared only when the service holds
                    // this playlist. Otherwise it is compared against AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone is unmarked. A DOWNLOADED
                                // entry that is not yet marked cached is either marked cached, if
                                // its file exists, or reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries are re-queued when downloads are allowed and the
                                // item is downloadable and not live. PLAYING or STREAMING entries
                                // that are not the service's current item are set to STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the service is neither
                            // playing nor paused, the entry is left unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-flag and DOWNLOADED checks run. Each
                    // continue skips entries that are already consistent, so changed is set only
                    // for entries that were updated.
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled() on every item, so cancelling from onStop ends
                    // the walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean comes from doInBackground. Rows are redrawn only when the task was not
            // cancelled, something changed and the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
