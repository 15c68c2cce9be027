/*
 * Runs a radio screen that lists a station playlist, drives playback through a bound AudioService,
 * and lets the user set tracks as ringtone, notification or alarm sounds, share them, or view
 * their stream or tag details. onCreate either builds the playlist from resource arrays or asks
 * Radio192391_PlaylistManager to load or expand it. The manager's answers arrive as local
 * broadcasts that replace the shared playlist field and push it to the service. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so the UI
 * listens only while the screen is visible. Playback broadcasts are ignored unless the service is
 * playing this activity's playlist, so another screen's player never changes these controls.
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener that AudioListAdapter calls back, so every user action on the list or the controls
 * reaches a method of this class.
 */
public class Radio192391 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Holds -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    private View trackInfoView;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means no explicit
     * request. It is consumed by whichever of onServiceConnected and refreshPlaylistAdapter first
     * sees both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from the notification. It then plays track 0
     * once, if the service is idle or paused on another playlist.
     */
    private boolean autoPlayPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-spinner request made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is known, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource track list needs expansion by the playlist manager rather than a
     * direct build; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Scroll offset of the track-info dialog's scroll view. It is captured in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, kept even when the view is not found yet, so it can be
     * saved and put back after recreation.
     */
    private String statusText;
    /**
     * Set when the track-info dialog is shown and cleared by its OK button or by cancelling it.
     * While set, onSaveInstanceState records the dialog's scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Set-as request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
     * The same values serve as permission request codes.
     */
    private int pendingSetAsType = -1;
    /**
     * List position of the pending set-as request, or -1. It stays set across the permission
     * dialog and the system settings screen, and each outcome resets both fields to -1.
     */
    private int pendingSetAsItem = -1;
    /**
     * Set true when a non-configuration instance is retained, and reset at each onPause.
     */
    private boolean configChanging;
    /**
     * Replaced by applyToolbarColor with either the colour passed in or the toolbar theme's
     * primary colour.
     */
    private int toolbarColor = -536870913;
    /**
     * Recomputed by applyToolbarColor from the toolbar theme, starting from toolbarColor.
     */
    private int toolbarSecondaryColor = -536870913;
    /**
     * Background colour given to the music controls when a palette swatch arrives.
     */
    private int toolbarSwatchColor;
    /**
     * Dropped when the cache service disconnects.
     */
    private AdLoader cacheStatusWatcher;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. Callbacks from background tasks use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Managed dialog id for the finished track-info dialog, used with showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Managed dialog id for the progress dialog; preparing it starts the background info lookup.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Flips on each blink tick; the tick applies the current value and then inverts it.
     */
    private boolean timeVisible = false;

    // Toggles the visibility of the current time view to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The tick can arrive before setCurrentTimeText has looked up the time view, so a null
            // view skips the toggle and leaves timeVisible unchanged.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Get the parent class names array from the resources
     * @return the parent class names array
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker under the key "material".
        return parentChecker.isReachable(this, "material");
    }

    private static boolean firstRunFlag = true;

    /**
     * The music playlist
     */
    private Playlist playlist;

    /**
     * Maximum age in milliseconds of the saved playlist file accepted when loading it.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Station id from AppUtils, read in onCreate when still -1. The share actions use it to name
     * the app when there is no track text.
     */
    int selectedIndex = -1;

    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of one still on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Non-null only while registered: onStart creates and registers it, and onStop unregisters it
     * and sets it back to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Registered and released on the same onStart and onStop cycle as the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * These five flags start false. The context menu adds the ringtone, notification, alarm and
     * share entries only when the matching flag is set, and onContextItemSelected checks the flag
     * again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the field, a
     * failed load starts expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so the comparison is against
                // the playlist shown until now. A service with no playlist also counts as having
                // this one.
                boolean bAudioServiceHasThisPlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded playlists always start with repeat off, while the shuffle order comes
                // from the saved preference through getPlaylistMode.
                Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistPlayOrder = getPlaylistMode();
                // The manager keeps the loaded result in a static slot, read here on the main
                // thread once the broadcast arrives.
                Playlist loadedPlaylist = Radio192391_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistPlayOrder;
                    // showPlaylistInAudioService runs before the adapter refresh, so the service's
                    // current index is copied into the new playlist before the list draws it.
                    showPlaylistInAudioService(playlist);
                    refreshPlaylistAdapter();
                    // Only a plain load saves straight away. The expansion path asked the manager
                    // to save after expanding, so its branch below does not.
                    savePlaylist();
                    if (bAudioServiceHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service restarts the blinking time, which the new playlist would
                    // otherwise not show.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays; the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, without saving. The spinner stops even when
                // the manager has no playlist.
                boolean bAudioServiceHasThisPlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistPlayOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio192391_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistPlayOrder;
                    showPlaylistInAudioService(playlist);
                    refreshPlaylistAdapter();
                    if (bAudioServiceHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus constant name; only ERROR_EXPANDING
                // triggers a response here.
                String sStatus = inIntent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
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
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inIntent) {
            String action = inIntent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Obtained in onCreate. LocalBroadcastManager keeps these broadcasts inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Only the fully mounted state counts; a read-only mount returns a different state string and
     * yields false.
     */
    private static boolean isExternalStorageMounted() {
        String sState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(sState);
    }

    /**
     * Gate for most UI updates: true only when the service is known and its playlist is the same
     * playlist as the one this screen shows.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; below that there is no runtime check, so the
     * method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        //
        // Skip if no telephony available
        //
        if (tm != null) {
            // Only an explicit PHONE_TYPE_NONE reports no telephony; a null TelephonyManager is
            // treated as a phone.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * A colour of -1 means take the toolbar theme's primary colour; if the theme attribute
     * resolves to 0, toolbarColor keeps its previous value. The chosen colour then tints the play,
     * pause and stop buttons and the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        // Starts equal to the primary colour and is replaced by the theme's secondary colour only
        // when the toolbar theme resolves.
        toolbarSecondaryColor = toolbarColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
        }

        // Each view is looked up and null-checked separately, because the controls come from a
        // stub that may not have inflated.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorText) {
        // A primary colour of -1 means there is no swatch, so the controls keep their background;
        // the text colour is still passed on, and -1 there falls back to the theme.
        if (colorPrimary != -1) {
            toolbarSwatchColor = colorPrimary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Forwards colorText even when it is -1, so the text and icons always receive some colour.
        applyToolbarColor(colorText);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Back or a
     * touch outside fires only the cancel listener, so callers must clear state in both.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request first, so that onActivityResult can resume it after the user returns from
     * the system settings screen.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        pendingSetAsType = type;
        pendingSetAsItem = position;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Open the system screen for granting write settings access
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's own package, so the settings screen opens on
                        // its write-settings toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        // Request code 50 is the value onActivityResult matches to resume the
                        // pending set-as.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Any button other than OK drops the pending request, so a later settings
                        // result will not act on it.
                        pendingSetAsType = -1;
                        pendingSetAsItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSetAsType = -1;
                pendingSetAsItem = -1;
            }
        };

        showConfirmDialog(msg, buttonListener, cancelListener);
    }

    /**
     * Second step of the set-as flow. The type number (1, 2 or 3) doubles as the
     * storage-permission request code. For example, type 2 requests permission with code 2, and
     * onRequestPermissionsResult maps 2 to TYPE_NOTIFICATION for the stored position.
     */
    private void startSetAsWithPermission(int type, int position) {
        pendingSetAsType = type;
        pendingSetAsItem = position;

        //
        // Check for permission needed to write the file, and request it if we don't have it.
        //
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the platform says the user refused before;
            // otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code, which equals the type
                                // argument of the outer call.
                                ActivityCompat.requestPermissions(Radio192391.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio192391.this.pendingSetAsType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSetAsType = -1;
                                pendingSetAsItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSetAsType = -1;
                        pendingSetAsItem = -1;
                    }
                };

                showConfirmDialog(msg, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: map the menu type to the RingtoneManager constant and act
            // at once. Types outside 1–3 do nothing, and the pending fields are cleared either
            // way.
            switch (type) {
                case 1:
                    setAsType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsType(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSetAsType = -1;
            pendingSetAsItem = -1;
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony for the ringtone type. Each failure shows its own toast. On
     * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsType(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index outside the playlist gives null here, which leads to the "could not get
                // selected item" toast.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSetAsLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else; both callers pass one of these constants.
     */
    private String getSetAsLabel(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Builds the share text from the item's tags. For example, title "Song", artist "A", no album
     * and year "1999" gives "Song (A, 1999)". A remote item also gets a space and its URI
     * appended. Without a title the URI is used, and a null item gives empty text; either way the
     * result is passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, joined by ", " in that order.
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
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        String s = getString(R.string.listening_to, text);
        return s;
    }

    /**
     * Binding results: keeps the service, refreshes the controls, and reconciles the playlists. If
     * the service holds the same non-empty playlist, its object is adopted; if it holds none, this
     * playlist is handed over; if it holds a different one, it is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder exposes the service through serviceRef; the result may be null, which is
            // why the steps below check audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's object keeps the current index and state shared
                        // between the list and the player.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play never interrupts active playback: it needs a stopped service, or one
                // paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // An explicit track wins over the generic first-track request, and both flags are
                // cleared once considered, so auto-play is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Sets the working cache file name before merging this station's cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio192391_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The watcher is tied to the connection and is dropped with it.
            cacheStatusWatcher = null;
        }
    };

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the service position and shows it; -1 means no position, and then the time
            // shows 0:00. The runnable reposts itself every 1000 ms only while the service is
            // playing, so pausing or stopping ends the loop.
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar the time text alone is updated, and the repost goes through
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * The pause button shows only when the caller passes true and the service plays this playlist;
     * otherwise play shows. For example, the Paused broadcast passes false, so play appears even
     * though a track is loaded.
     */
    private void updatePlayPauseButtons(boolean bKeepSeekBar) {
        boolean bPlaying = bKeepSeekBar && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is saved before the view lookup, so the title survives a missing view and
        // recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    private void startBlinking() {
        // BlinkTimer ticks run the toggle set up in the field initializer.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping the blink forces the time view visible again, since a tick may have left it
        // invisible.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar lazily, as onStop nulls it, then shows zero progress and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Set on connect and cleared in onDestroy; many callers check it for null, because the service
     * may not be bound yet.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called. It stops onStart from binding twice before the
     * connection arrives, and lets onStop unbind a connection still in progress.
     */
    private boolean bindRequested = false;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    protected LinearLayoutManager layoutManager;

    /**
     * Updates the controls from playback broadcasts. It returns first if the service is not
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // The state travels as the enum constant's name and is turned back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                    // Preparing: shows the new track's text, switches to the pause button, stops
                    // any blink and resets the progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped: resets progress, shows play, and clears the title unless it
                        // already shows the no-track text.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the stale status text once playback has stopped.
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                        // Playing: updatePlaybackUi restarts the one-second progress loop before
                        // the buttons flip to pause.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused: shows play and blinks the time to mark the hold.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Row visuals depend on playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position is shown as is; a missing extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. Non-empty text is blanked when the
                // service has stopped, unless the title already shows no-track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Don't show the old status text once playback has stopped.
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String sMsg = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (sMsg != null) {
                    setTrackTitle(sMsg);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call installs the layout through setContentView and the toolbar, so the
        // views looked up below exist only after it returns.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192391_activity_title);
        // Inflate the radio controls into their placeholder
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        // The controls placeholder is a ViewStub. Inflating it replaces the stub with
        // radio_controls, and NO_ID leaves the inflated root's own id in place.
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            music_controls.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = music_controls.inflate();
            if (musicControlsView == null) {
                music_controls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if still unknown and are wired to this activity's onClick.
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
        // setHasFixedSize lets the list skip relayout of its own size when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (selectedIndex == -1) {
            selectedIndex = AppUtils.getStationId(this);
        }

        boolean showTrackInfo;
        // Restores the track-info dialog fields, status text and menu flags. A saved in-flight
        // lookup item counts as showing track info.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                showTrackInfo = true;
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
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // If this is the first time we are displaying the activity we auto-play. If however
        // the activity is coming to the foreground from the notification bar, we don't
        // auto-play.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, expandable playlists go through the manager's
        // saved file, and the others are built straight from the resource arrays. While a load
        // runs, its broadcast will supply the playlist, so only the flags and spinner are
        // restored.
        if (!Radio192391_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192391_track_types, R.array.Radio192391_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track-info dialog involved the one-day limit applies; otherwise the age
                // limit passed is 0.
                loadPlaylistWithMaxAge(!showingTrackInfo && !showTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same asset folder is used by expandPlaylist and by the asset lookup for
                // track info.
                builder.folder = "Radio192391/radio_playlist_35";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                    R.array.Radio192391_track_files, R.array.Radio192391_track_titles,
                    R.array.Radio192391_track_descriptions, R.array.Radio192391_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is this activity's class name, matching the value expandPlaylist sets, so
                // playlists built either way carry the same id.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh launch; after recreation the saved values
            // restored above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192391_track_types, R.array.Radio192391_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running restarts the spinner, which is deferred until the menu
            // exists.
            if (Radio192391_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's primary colour.
        applyToolbarColor(-1);
    }

    /**
     * Asks the manager to read the saved playlist JSON no older than maxAgeMillis. The answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent service_intent = new Intent("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.action.LOAD", null, this,
            Radio192391_PlaylistManager.class);
        service_intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192391_playlist.json");
        service_intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service_intent);
    }

    /**
     * Sets an empty playlist with this screen's folder, modes and id as the manager's current
     * playlist, then passes the resource array ids so the manager fills it in. It saves
     * afterwards, and the refresh spinner starts at once.
     */
    private void expandPlaylist() {
        Intent service_intent = new Intent("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio192391_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192391/radio_playlist_35";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio192391_PlaylistManager.setCurrentPlaylist(builder.build());
        service_intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192391_track_files);
        service_intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192391_track_titles);
        service_intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192391_track_descriptions);
        service_intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192391_track_types);
        service_intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192391_playlist.json");
        service_intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service_intent);
        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, the request is recorded and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag stops a spinner request from being replayed into a later menu.
        startProgressWhenReady = false;
    }

    /**
     * Runs only when the service plays this playlist. The title is fetched only while
     * trackTitleView is null, which is why playTrack and onStop null that field to force a fresh
     * title.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The progress loop starts only while playing and through the time view, so it
                // needs that view to be found.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isNewHtml(String html) {
        // True for any non-null string other than lastBadHtml. Live-stream info is fetched only
        // for such URIs, and other URIs skip straight to an empty result.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    static void clearTrackInfoState(Radio192391 radio) {
        // Clears the in-flight task and item on the given activity.
        radio.pendingInfoTask = null;
        radio.pendingInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio192391 radio) {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio192391 radio) {
        // Resets the saved scroll offset so the next dialog starts at the top.
        radio.trackInfoScrollY = 0;
    }

    /**
     * These fields hold the text shown by the track-info dialog; onPrepareDialog reads them, and
     * they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. When set during a save, it makes the restored screen treat
     * the dialog as in progress.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup; onDestroy and the progress dialog's cancel call cancel(true) on it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Marked volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Can be called off the main thread: it clears the pending lookup at once, then posts the
     * dialog work to the main-thread handler. That work removes the progress dialog, fills the
     * info fields and shows the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        pendingInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String trackStatus;
                    // Only a non-null result that is not the StreamInfo.empty() object, compared
                    // by reference, adds a song title and the server status lines.
                    if (info != null && info != StreamInfo.empty()) {
                        String EOL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The title is the item title, two line breaks, then the stream's
                            // current song; an empty song title leaves the item title alone.
                            trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status text joins online or offline, current and unique listeners, peak,
                        // maximum and bitrate, with the platform line separator between them.
                        trackStatus = getString(
                            info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            EOL +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            EOL +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            EOL +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            EOL +
                            getString(R.string.metadata_bitrate, info.bitrate)
                            ;
                    } else {
                        trackInfoTitle = item.title;
                        trackStatus = "";
                    }
                    trackInfoShoutcast = trackStatus;
                    // Artist, album and year are blanked, since a stream result carries none of
                    // them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored; otherwise the shared toast's text is replaced and
        // shown again.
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. After expansion the list is expanded again; after a
        // save it is reloaded under the one-day limit; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192391_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLIS);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        // Saves the scroll position and playlist state at every pause, so restoreListScroll can
        // return to it.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll position is read from the live dialog view only while the info dialog shows;
        // otherwise no scroll key is written and restore falls back to 0.
        super.onSaveInstanceState(outState);
        // Save state in case user pauses app, switches to another app, and we are killed
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Each start binds with the START action and player type 3, then registers the three local
        // receivers, skipping any still registered, and finally refreshes the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind already pending from playTrack is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved PLAYLIST_MODE preference wins; otherwise the mode comes from the playlist,
        // then from the service, and finally SEQUENTIAL. For example, with no preference, no
        // playlist and no service, SEQUENTIAL is returned.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is kept only when showShareAction is set, and the refresh item only when
        // needRefreshAction is set; the rest is removed from the inflated menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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

        // Add refresh action?
        if (needRefreshAction) {
            // Keeping the item lets the spinner start and stop later; a spinner requested earlier
            // is replayed here.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen answers "go to current track" with a no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Repeat changes need a playlist; without one the item is left to the superclass.
            case R.id.repeat_mode_off:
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
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before expansion, so the refreshed list can return
                // to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text comes from the service's now-playing text, with the stream URI
                // appended for remote items. Without a track it comes from the playlist's current
                // item, and empty text falls back to the app name from selectedIndex.
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem stream = audioService.getCurrentItem();
                    if (stream != null) {
                        if (stream.isRemote()) {
                            if (trackName.length() > 0) {
                                trackName += " ";
                            }
                            trackName = trackName + stream.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = getNowPlayingText(playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                // Stop goes through the service's own stop action, started with an explicit intent
                // to its class.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        // Items this screen did not handle go to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void savePlaylist() {
        // The playlist is set as the manager's current playlist before the SAVE intent starts, so
        // the manager writes this playlist to the JSON file.
        Intent service_intent = new Intent("com.mivorio.dev531981.app502656.Radio192391.PlaylistManager.action.SAVE", null, this,
            Radio192391_PlaylistManager.class);
        service_intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192391_playlist.json");
        Radio192391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service_intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persist an expandable playlist when leaving the screen.
        if (playlistExpandable && !Radio192391_PlaylistManager.isSaving(this)) {
            // Saves only when no save is already running, to avoid two writers on the same file.
            savePlaylist();
        }

        // Cancels a running cache sync, so it does not update the list after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // the flags gate the call and are reset for the next onStart.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Views are nulled, so the lazy lookups find them again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels the running info lookup and drops the service reference; the blink timer is
        // stopped before the superclass finishes destroying.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192391_activity_title);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section from the
     * trackInfo fields and hides any section whose text is empty. For the progress dialog it
     * starts the lookup that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        // An empty title falls back to the track_has_no_title string, so the title
                        // view is never left blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll view is found only when a description shows, since only
                            // that section can be long enough to scroll.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Restore the saved scroll position
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted, so it runs after layout, when the scroll view
                                        // knows its content height.
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                // Uses the item chosen from the context menu, which showDialog then prepares.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are queried through RemoteInfoTask, except for a URI equal
                        // to lastBadHtml, which shows the dialog at once with an empty result.
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            Radio192391TrackResolveListener streamInfoListener = new Radio192391TrackResolveListener(this, item);
                            RemoteInfoTask streamTask = new RemoteInfoTask(streamInfoListener);
                            pendingInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, StreamInfo.empty());
                        }
                    } else {
                        // Files are read for tags: assets through AssetInfoTask on an opened file
                        // descriptor, other URIs through StreamInfoTask.
                        pendingInfoItem = item;
                        // The tag callback fills the artist, album and year that the stream formatter would blank.
                        TrackInfoCallback pendingInfoListener = new Radio192391TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(pendingInfoListener);
                            pendingInfoTask = assetTask;
                            try {
                                String sFullname = item.uri;
                                // The asset path is folder plus "/" plus the item URI. For
                                // example, "Radio192391/radio_playlist_35" and "a.mp3" give
                                // "Radio192391/radio_playlist_35/a.mp3"; a null or empty folder
                                // leaves the URI alone.
                                String sFoldername = playlist != null ? playlist.folder : "Radio192391/radio_playlist_35";
                                if (sFoldername != null && ! "".equals(sFoldername)) {
                                    sFullname = sFoldername + "/" + sFullname;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor.
                                AssetFileDescriptor aid = getAssets().openFd(sFullname);
                                assetTask.execute(aid);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the pending state is cleared and the progress dialog
                                // is removed through the handler, followed by a toast naming the
                                // title and URI.
                                pendingInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            String msg = getString(R.string.error_could_not_get_header,
                                                item.title + ": " + item.uri);
                                            Toast.makeText(Radio192391.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask fileTask = new StreamInfoTask(pendingInfoListener);
                            pendingInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With no item there is nothing to look up; the toast uses the
                                // fixed text "Unknown track".
                                String msg = getString(R.string.error_could_not_get_header, "Unknown track");
                                Toast.makeText(Radio192391.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID: {
                // The inflated view is kept in a field, so onPrepareDialog and onSaveInstanceState
                // can reach its sections and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and discards the
                        // dialog, so the next request builds a fresh one.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the set-as types passed to requestPermissions; a grant runs
        // setAsType for the stored position. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingSetAsItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingSetAsItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(pendingSetAsItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, so a stale request cannot run later.
        pendingSetAsType = -1;
        pendingSetAsItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is not used; canWriteSettings is checked directly. When access
                // was granted and a request waits, the flow continues with the storage-permission
                // step.
                if (canWriteSettings()) {
                    if (pendingSetAsType != -1 && pendingSetAsItem != -1) {
                        startSetAsWithPermission(pendingSetAsType, pendingSetAsItem);
                    }
                } else {
                    pendingSetAsType = -1;
                    pendingSetAsItem = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row without a position,
        // are ignored.
        if (position < 0) {
            return;
        }

        // Perform action on click
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // The playlist cursor moves first, so the service receives the playlist already pointing
        // at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // Play starts only when the adapter has an item at that position and the service is known.
        // Nulling trackTitleView makes the next updatePlaybackUi fetch the new title.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // While unbound, the play intent also binds, and the UI update waits for
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no position and goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and shows the progress dialog, whose preparation starts the
        // lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        boolean logEvent = false;
        switch (groupId) {
            // Groups 1–3 run the set-as flow. Without write-settings access they first send the
            // user to the settings screen; otherwise they go straight to the storage-permission
            // step.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startSetAsWithPermission(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetAsWithPermission(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetAsWithPermission(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            case 4:
            {
                // Shares the chosen item's text, using the app name when the text is empty; a
                // missing item or playlist shows a toast instead.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String sendText = getNowPlayingText(audioItem);
                            if (sendText.length() == 0) {
                                sendText = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Download-and-play works only for downloadable items that are not live streams. The
            // play intent is wrapped in a PendingIntent for the cache service to fire once the
            // file is ready.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so separate requests do not resolve to one shared PendingIntent.
                        int playToken = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192391_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        }
                        // A load intent for the saved playlist file goes along, so the service can
                        // reload the playlist when it plays.
                        Intent loadIntent = Radio192391_PlaylistManager.createLoadIntent(this, "Radio192391_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playToken, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queues a download without playing; the bound cache service is used when
                // available, otherwise a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrack(index);
                logEvent = true;
                break;
            }
            case 16:
            {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18:
            {
                // Resets the saved progress to 0. For the playing track the service position is
                // reset too; for other rows only the cache progress changes, and only when the
                // cache service is bound.
                boolean progressChanged = false;
                if (audioService != null && playlist != null) {
                    boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (shouldStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        progressChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        progressChanged = true;
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Deletes the cached file, directly through the bound service or by a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and plays its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the list's cursor moves, and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE from the current
                // saved mode and shows a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's
                // mode or OFF without one.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

    private void setPlayOrder(Playlist.ShuffleMode playOrder, String toastText) {
        // Updates both the list's and the service's playlist objects, then saves PLAYLIST_MODE,
        // which getPlaylistMode reads first. commit writes synchronously before returning.
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playOrder;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("PLAYLIST_MODE", playOrder.name());
                prefs_editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service is told first, then the playlist field, and REPEAT_MODE is written to the
        // same preference file.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("REPEAT_MODE", repeatMode.name());
                prefs_editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A private preference file shared by the play-order and repeat settings.
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListScroll() {
        // getPreferences uses a file private to this activity class; with no saved index the list
        // scrolls to position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row; -1, when no row is fully visible, is stored as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefs_editor = prefs.edit();
                if (prefs_editor != null) {
                    prefs_editor.putInt("listIndex", firstItem);
                    // Player state and current track are saved only when a playlist exists.
                    if (playlist != null) {
                        prefs_editor.putString("playerState", playlist.playerState.name());
                        prefs_editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefs_editor.commit();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track selected.
    private void showPlaylistInAudioService(Playlist newPlaylist) {
        // Gives the service a freshly loaded playlist while keeping the playing track selected.
        // When the service's playlist does not match the playlist field and is not the same
        // playlist as the new one, the service keeps its own and the method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the item is looked up in the new list, first as an item
                    // and then by URI. For example, if the service index is 3 but its current item
                    // sits at 5 in the new list, index 5 is selected.
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new playlist takes over the service's playback state, so rows draw the right
                // indicator.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and then only swaps its playlist, after which it
        // restores the saved scroll position.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio192391));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Same auto-play rule as onServiceConnected; if the service is not bound yet, both
        // requests wait for the connection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist; an
                // explicit track is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrentlyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistIsCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrentlyPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad layout again once a delayed load is signalled.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true if the given cache file exists in the audio cache.
     * @param filename Cache filename.
     */
    private boolean isCachedFile(String filename) {
        // False for a null or empty name or an unbound cache service; otherwise it asks the file
        // system whether the cache path exists.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Reconciles cache records with the playlist in the background. Downloaded items lose their
     * cached flag when the file check fails, and DOWNLOADED ones gain it or fall back to NONE.
     * When the service is known, queued items are re-queued, and play states are moved onto the
     * current item. The result reports whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192391 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // The flag named storageAvailable comes from NetworkState.isWifi(), and
                // networkAvailable from NetworkState.isDownloadAllowed(); both are read once per
                // run.
                boolean storageAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist is playing, no item matches, so this list's playing or
                    // streaming marks are reset to STOPPED.
                    AudioItem activeItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = radio.playlist.size();
                    // The loop checks isCancelled before each item, so a cancel in onStop ends the
                    // walk early.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(activeItem);
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && radio.isCachedFile(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are re-queued only when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameItem)) {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && sameItem) {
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
                    // Without a service only the cached flags and DOWNLOADED states are
                    // reconciled; items that already agree with their file are skipped.
                    int playlistSize = radio.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && radio.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && radio.isCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background step returns a Boolean change flag; the list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
