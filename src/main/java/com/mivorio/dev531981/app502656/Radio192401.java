/*
 * Runs a radio track list screen that plays its tracks through a bound AudioService and mirrors
 * that service's state in the play, pause, title and time controls. The playlist is either built
 * directly from four resource arrays, or loaded and expanded by Radio192401_PlaylistManager, which
 * hands it back through a static shared slot plus a local broadcast that PlaylistManagerReceiver
 * handles. onStart binds the service and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so the two must stay paired. Context menu actions pass
 * through write-settings and storage permission steps to SetRingtoneService, or go to the cache
 * service. Track info runs from a progress dialog to a background task, then to showTrackInfo and
 * the info dialog.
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

public class Radio192401 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One ParentChecker is shared by every instance, and isParentReachable is its only caller
     * here.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means the station id has not been looked up yet; onCreate fills it from
     * AppUtils.getStationId, and the share actions use it to name the app when no track text is
     * available.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle. It is saved and restored under "StatusText" so
     * the title survives recreation, and the Stopped handling compares it with the no_track
     * placeholder before blanking the title.
     */
    private String statusText;
    /**
     * pendingPermissionType and pendingPermissionIndex remember which ringtone kind and which
     * track are waiting while a permission dialog or the system settings screen is open. -1 in
     * both means nothing is pending, and every ending path (deny, cancel, grant, result callback)
     * resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    // default to stream audio
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, with only its text replaced for each new
     * message.
     */
    private Toast toast = null;
    /**
     * This starting value is overwritten by applyThemeColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again with the swatch's accent color.
     */
    private int currentColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindPending turns true as soon as
     * bindService is requested. onStart binds only when both are false, so a bind is never issued
     * twice, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Taken from the binder's serviceRef on connect and set to null in onDestroy. Almost every UI
     * path checks it before use, because the bind finishes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Each of these four flags both adds its entry in onCreateItemContextMenu and is checked again
     * in onContextItemSelected before anything happens. The ringtone entry also requires
     * hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Read by onCreateOptionsMenu to decide whether the share toolbar item is pinned as an action
     * with an icon or removed from the menu.
     */
    private boolean shareInMenu = false;
    private boolean cacheBound;
    /**
     * When cacheService is set, the cache-related context actions call it directly. Otherwise they
     * start AudioCacheService with an intent carrying the track URI.
     */
    private AudioCacheService cacheService;
    /**
     * Flipped by the blinker runnable on each tick, so the time view alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
     * and onPrepareDialog use it to push dialog work past the current call.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is used once, by refreshTrackList or by onServiceConnected, whichever runs with both a
     * playlist and a service, and it is then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog the first time dialog 2 is built. onPrepareDialog fills its
     * children, and onSaveInstanceState reads its scroll view's position from it.
     */
    private View trackInfoView;
    // state info to save in savedInstanceState
    int trackInfoScrollY;
    /**
     * showTrackInfo writes these fields, onPrepareDialog copies them into the dialog views, and
     * onSaveInstanceState and onCreate carry them across recreation. The dialog can therefore be
     * rebuilt without running the lookup again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) because
     * onPrepareDialog reads it to pick a lookup task. It is saved as "GettingTrackInfo" so an
     * interrupted lookup restarts after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Set to a track URI when its asset file could not be opened. isNewHtml then returns false for
     * that URI, and for a live stream onPrepareDialog shows empty info at once instead of starting
     * a new remote lookup. It is persisted under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays must be expanded by Radio192401_PlaylistManager. onCreate,
     * onRestart and onStop use it to decide between loading, expanding and saving the JSON
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh start that did not come from the notification. refreshTrackList
     * or onServiceConnected then plays track 0 once and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when the framework asks for a retained instance during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu runs, so showRefreshAction
     * records a request in refreshSpinning when the item is still null. refreshNeeded decides
     * whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Replaced when PlaylistManagerReceiver picks up a loaded or expanded playlist, and by the
     * service's own instance when onServiceConnected finds the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    private AdLoader cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached view lookups. playTrackAt and onStop set trackTitleView back to null, and
     * updatePlaybackUi writes the title only while it is null, so clearing it forces one fresh
     * read of the now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // private methods ////////////////////////////////////////////////////////


    private String buildListeningText(AudioItem track) {
        // Builds "title (artist, album, year)", joining only the non-empty parts with commas. For
        // example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
        // track with no title falls back to its URI alone.
        String listeningTo = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) title += ", " + album;
                        if (haveYear) title += ", " + year;
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For a remote track, the URI is appended after a space so shared text also
                // carries the stream address.
                if (track.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += track.uri;
                }
                listeningTo = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = track.uri;
                }
            }
        }
        // The result always goes through the listening_to format string, even for a null track,
        // where the argument is simply empty.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Records the pending request and then takes one of three paths. If storage write permission
     * is already granted, it calls setAsRingtoneType directly. If the platform wants a rationale,
     * it shows a confirm dialog first. Otherwise it asks the system right away, and the answer
     * arrives in onRequestPermissionsResult, which reads pendingPermissionIndex.
     */
    private void checkStoragePermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still equals requestCode here, so
                                        // onRequestPermissionsResult maps the answer back to the
                                        // same ringtone kind.
                                        ActivityCompat.requestPermissions(
                                                Radio192401.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingPermissionType);
                                        break;
                                    // Cancel, and any other button, drop the pending request
                                    // because no permission result will follow.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        },
                        requestCode);
            }
        } else {
            // Permission is already held: each request code maps to its RingtoneManager type, and
            // codes that are not recognised do nothing.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no result callback will arrive on this path.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void loadPlaylist(long maxCacheAgeMilliSecs) {
        // load the playlist from saved JSON
        Intent loadIntent = new Intent(
                "com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.action.LOAD",
                null,
                this,
                Radio192401_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio192401_playlist.json");
        // onCreate passes 86400000 (one day) here, or 0 while the info dialog is showing or a
        // lookup was interrupted; onRestart passes one day. PlaylistManagerReceiver handles the
        // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
        loadIntent.putExtra(
                "com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Receives the result of a lookup; it is also called directly by onPrepareDialog for URIs
     * already marked bad. The task fields are cleared first, and the dialog work is posted to the
     * handler, so it runs on the activity's thread after the caller returns.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // save the info shown by the track info dialog
                    String shoutcast = "";

                    // StreamInfo.empty() is compared by identity; the failure paths pass that same
                    // instance to mean that there is no stream data.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // When the stream reports a song title, it goes under the track title
                        // after a blank line, for example "Radio X" + nl + nl + "Live Song".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = track.title + nl + nl + info.getSongTitle();
                        else
                            trackInfoTitle = track.title;
                        shoutcast = "";
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, max and bitrate. They are separated by the platform
                        // line separator, with none after the last.
                        shoutcast += getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + nl;
                        shoutcast += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + nl;
                        shoutcast += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners) + nl;
                        shoutcast += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners) + nl;
                        shoutcast += getString(
                                R.string.metadata_bitrate,
                                info.bitrate);

                    } else {
                        trackInfoTitle = track.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; this
                    // lookup fills only the title, the stream lines and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // The fields are set before showDialog because onPrepareDialog copies them
                    // into the views during that call, and a new result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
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
        trackInfoScrollY = 0;
    }

    /**
     * The only two dialog ids this class builds or prepares; onCreateDialog and onPrepareDialog
     * pass any other id to super.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These codes double as pendingPermissionType values. checkStoragePermission and
     * onRequestPermissionsResult map each one to its RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Group ids for track context items; the item id carries the track index.
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups, while onContextItemSelected also handles the rest.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_WHEN_READY = 11;
    private static final int CONTEXT_GROUP_CACHE = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_ITEM = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESTART = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object. It then stores the mode's name under "PLAYLIST_MODE", the key getPlaylistMode reads
     * first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist nowPlaying = audioService != null ? audioService.getPlaylist() : null;
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sends the mode to the service through its setter, sets it on the local playlist, and stores
     * its name under "REPEAT_MODE". A toast is shown only for non-empty text, and the menu paths
     * pass null.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The OK and Cancel buttons share one click listener, which tells them apart by the which
     * argument. Back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play or pause is made visible.
     */
    private void updatePlayButtons(boolean showPause) {
        // Pause is shown only when it is requested and the service is playing this same playlist,
        // so another playlist's playback never swaps the buttons here.
        boolean doPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (doPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (doPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null string counts as not new, and so does the URI stored in lastBadHtml; every other
     * string counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Opens the system write-settings screen for this package. On return, onActivityResult
     * re-checks canWriteSettings and, if it is allowed, continues with checkStoragePermission
     * using the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // Built once with empty text; later messages only replace the text, so a quick second
            // message updates the toast already on screen.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Sets currentColor and accentColor, then tints the controls with currentColor.
     */
    private void applyThemeColor(int newColor) {
        // -1 asks for the toolbar theme's primary color. If the theme attribute is missing,
        // currentColor keeps its previous value.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context primaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                newColor = ThemeUtils.getPrimaryColor(primaryColor);
                currentColor = newColor;
            }
        } else {
            currentColor = newColor;
        }
        // accentColor starts equal to currentColor and is replaced by the theme's secondary color
        // whenever a toolbar theme exists.
        accentColor = currentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context primaryColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getSecondaryColor(primaryColor, currentColor);
        }

        // Icons are tinted with SRC_IN, so only their shape keeps and the pixels take
        // currentColor; the title and time texts take the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(currentColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(currentColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and that a ringtone is only set on a device
     * with telephony. Each failure shows a long toast. Only when every check passes does it start
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtoneType(int trackIndex, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Playlist p = playlist;
        if (p != null) {
            AudioItem track = p.isValidIndex(trackIndex) ? p.getItem(trackIndex) : null;
            if (track != null) {
                AudioItem actualTrack = track;
                if (actualTrack.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The telephony check applies only to TYPE_RINGTONE; notification and alarm sounds
                // are allowed on devices without a phone.
                if (!hasTelephony()
                        && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setIntent = new Intent(
                        this,
                        SetRingtoneService.class);
                setIntent.putExtra(
                        "com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM",
                        actualTrack);
                setIntent.putExtra(
                        "com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER",
                        p.folder);
                setIntent.putExtra(
                        "com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(setIntent);
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service with autoplay off and player
     * type 3, and starts the service's play action with the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter, so nothing is played until refreshTrackList has
        // attached one.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra(
                    "com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                    trackIndex);
            startService(serviceIntent);
            // Clearing the cached view makes the next updatePlaybackUi write the new track's
            // now-playing text.
            trackTitleView = null;

            // If the bind has not finished, binding is requested and onServiceConnected updates
            // the UI later; otherwise the UI is updated now.
            if (!serviceBound) {
                bindPending = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the text as statusText before showing it, so the value saved on recreation matches
     * what is on screen.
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

    private String getRingtoneTypeLabel(int type) {
        int typeLabelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelId = R.string.alarm_sound;
                break;
            // Only the three RingtoneManager types reach here from this class; any other value is
            // a programming error and throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeLabelId);
    }

    /**
     * Returns "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores a fresh playlist skeleton with the same folder, modes and id as the one onCreate
     * builds in the manager's shared slot, then asks the manager to expand it from the four
     * resource arrays and save it to JSON. The result arrives as PLAYLIST_EXPANDED or ERROR at
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio192401_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192401/radio_playlist_43";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio192401_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra(
                "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192401_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192401_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192401_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192401_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio192401_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // The spinner runs until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * Attaches the list adapter on the first call and swaps in the current playlist on later
     * calls, then restores the saved scroll position and handles the one-time auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;
        // The first call creates the adapter with this activity as its listeners and the per-row
        // layout; later calls only replace its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio192401));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        // Auto-play needs both the playlist and the service. When either is missing, the flags
        // stay set so onServiceConnected can act on them later.
        if (playlist != null && audioService != null) {
            // auto-play the track that was requested in the launch intent
            if (autoPlayTrackIndex >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist. For
                // example, with AutoPlayTrack=2 and a stopped service, track 2 starts and the
                // index resets to -1; music already playing is never interrupted.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isThisPlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                // on a fresh start, play the first track
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isThisPlaylist) {
                    playTrackAt(0);
                }
            } else {
                // Neither auto-play request is pending, so the flag below is left untouched.
                return;
            }
            // Cleared after either branch, so a launch index also cancels the start-of-app play of
            // track 0.
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file, distinct from the activity's own getPreferences file that holds
     * the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the mode in order: the stored "PLAYLIST_MODE" name, then the playlist's mode, then
     * the service's mode, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
        // name.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
     * Reads "listIndex" from the activity's private preferences, with 0 as the default, and
     * scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state name and current index,
     * to the activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // default to the top when no item is completely visible
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
            // for example while the list is empty.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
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

    /**
     * True only when the service is connected, a playlist exists, and the service holds the same
     * playlist. The receivers and most UI updates are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager is treated as telephony present, and only PHONE_TYPE_NONE counts
     * as a device with no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage makes setAsRingtoneType refuse.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu item does not exist yet, refreshSpinning stays true and onCreateOptionsMenu
     * calls this again once it does. The flag is also saved, so the request survives recreation.
     */
    private void showRefreshAction() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the refresh item if present and always clears the pending spin request, so a menu
     * built later does not start spinning.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Does nothing unless the service plays this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only while trackTitleView is null, which happens on first
                // use or after playTrackAt or onStop cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 means there is no position, and the time shows "0:00".
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Starts the one-second progress loop only while playing; progressUpdater
                // reschedules itself from there.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * BlinkTimer runs this runnable repeatedly while started. The receivers start it on Paused and
     * stop it on Preparing, Playing and Stopped, each time forcing the time view back to visible;
     * onDestroy stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkState ?
                                View.VISIBLE :
                                View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself travels through the manager's
        // static shared slot. onStop calls this only when the playlist is expandable and the
        // manager is not already saving or expanding.
        Intent saveIntent = new Intent(
                "com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.action.SAVE",
                null,
                this,
                Radio192401_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio192401_playlist.json");
        // use shared playlist and just save it
        Radio192401_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reads the service position, shows it on the seek bar (when one is cached) and in the time
     * text, and reposts itself after 1000 ms while the service is playing. The loop ends on its
     * own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The seek bar is only cached after a Stopped broadcast looks it up; until then
                // only the time text is updated, rescheduled through the time view.
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService is set before updatePlaybackUi runs, because that method and
            // isPlayingThisPlaylist both read it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // blink the time while paused
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Playlist reconciliation needs the activity's own playlist; if it has not loaded yet,
            // PlaylistManagerReceiver hands it over later instead.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // service has no tracks yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so the current index and state are shared, and the
                    // adapter is pointed at it.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                }
                // This covers a playlist that was built before the bind finished. As in
                // refreshTrackList, auto-play starts only when the service is stopped, or paused
                // on another playlist. Both flags are cleared so the play happens only once.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Names the service's working cache file, then merges this activity's own cache file
            // into it.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadAndMerge("Radio192401_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // public methods /////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title string as the toolbar, so analytics and the screen agree.
        return getString(R.string.Radio192401_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A primary color of -1 leaves the controls background unchanged; any other value becomes both
     * the toolbar color and the music controls background.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        int newColor = 0;
        if (primaryColor != -1) {
            newColor = primaryColor;
            int bgcolor = toolbarColor = newColor;
            LinearLayout audioLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioLayout != null) audioLayout.setBackgroundColor(bgcolor);
        }
        // The accent color is passed on, and an accent of -1 makes applyThemeColor fall back to
        // the toolbar theme.
        applyThemeColor(accentColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity classes come from a resource array instead of being
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ////////////////////////////////////////
    // Support for ContextMenuListener
    ////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or a missing playlist leaves the menu empty. Each item's id is the
        // track index, which onContextItemSelected reads back with getItemId.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title, and the permission-gated entries can still be added.
                menu.setHeaderTitle(track.title);
                menu.add(
                        CONTEXT_GROUP_TRACK_INFO,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone-capable device; the other three
            // depend on their flags alone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(
                        CONTEXT_GROUP_RINGTONE,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(
                        CONTEXT_GROUP_NOTIFICATION_SOUND,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(
                        CONTEXT_GROUP_ALARM_SOUND,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(
                        CONTEXT_GROUP_SHARE,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    ////////////////////////////////////////
    // Support for ItemClickListener
    ////////////////////////////////////////

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as the -1 a RecyclerView reports for a row with no position, are
        // ignored.
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    ////////////////////////////////////////
    // Activity overrides
    ////////////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here; every result still reaches super
        // afterwards.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // When the permission is now granted and a request is pending, it continues to the
                // storage step. A refusal drops the request.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingPermissionIndex != -1) {
                        checkStoragePermission(
                                pendingPermissionType,
                                pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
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
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192401_activity_title);
        // The controls layout is inflated into the stub first, so the button lookups below can
        // find the views it adds.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View musicInflated = stub.inflate();
            if (musicInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // The list assumes its size does not change with content, and it needs a layout manager
        // before any adapter can show rows.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // layout manager is required
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The station id is fetched only once per instance.
        if (themeId == -1) {
            themeId = AppUtils.getStationId(this);
        }
        boolean pendingInfo = false;
        // Restores the fields that onSaveInstanceState wrote, using the same keys. A saved pending
        // item means a lookup was cut off, which affects the cache age chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) pendingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent can name a track to auto-play, and a notification launch must not
            // trigger the first-track auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = false;
        // Only a fresh start that did not come from the notification plays track 0 automatically.
        if (savedInstanceState == null && !fromNotification) {
            // auto-play on a fresh start that didn't come from the notification
            autoPlayOnStart = true;
        }

        // When the manager is idle, the playlist is either loaded from JSON (if expandable) or
        // built directly from the resource arrays and shown at once.
        if (!Radio192401_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio192401_track_types,
                    R.array.Radio192401_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // load the playlist from saved JSON
                long maxCacheAge = !showingTrackInfo && !pendingInfo ?
                        86400000L : 0L;
                // With the info dialog showing or a lookup pending, the load gets a max age of 0
                // instead of 86400000 (one day).
                loadPlaylist(maxCacheAge);
            } else {
                // A non-expandable playlist needs no service: it is built from the four resource
                // arrays here and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192401/radio_playlist_43";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                        this,
                        R.array.Radio192401_track_files,
                        R.array.Radio192401_track_titles,
                        R.array.Radio192401_track_descriptions,
                        R.array.Radio192401_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. On a fresh
            // create the flags are worked out again, and after recreation the restored ones stand.
            // The spinner shows only during expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio192401_track_types,
                        R.array.Radio192401_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio192401_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner ad is loaded into the content ad layout; onDelayedAdLoad repeats this.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // remember the current display rotation
        Display display = ((WindowManager) getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a default display is available.
        if (display != null) displayRotation = display.getRotation();
        // -1 makes applyThemeColor take its colors from the toolbar theme until a swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The first switch sends unknown ids to super, so the second switch only ever sees the two
        // dialog ids handled here.
        switch (id) {
            case DIALOG_TRACK_INFO:
            case DIALOG_PROGRESS:
                break;
            default:
                return super.onCreateDialog(id);
        }
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its child views later.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info,
                        null);
                // OK and cancel both clear showingTrackInfo, so a closed dialog is not reopened
                // after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog builds it anew and onPrepareDialog starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // here is where we select the toolbar menu to inflate
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned as an action with its icon or removed, depending on
        // shareInMenu.
        if (shareInMenu) {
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

        // The refresh item is kept only for expandable playlists. A spin requested before the menu
        // existed is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and references are dropped before super, and the blinker is
        // stopped so its runnable no longer touches the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether super.onOptionsItemSelected is also consulted.
        boolean handled = false;
        switch (item.getItemId()) {
            // The three repeat items act only when a playlist exists; otherwise they fall through
            // to super.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Radio192401 audioActivity = this;
                Toast.makeText(
                        audioActivity,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion, so refreshTrackList returns to
                // the same row once the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the URI of a remote current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, it falls back to the playlist's current item when
                    // it has one.
                    listeningTo = buildListeningText(
                            playlist.getCurrentItem());
                }
                // As a last resort the share text names the app.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(
                            R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }
                // The share text is sent with a plain ACTION_SEND intent of type text/plain.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        "android.intent.extra.TEXT",
                        listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so restoreScrollPosition has a recent
        // value.
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog call, including those from recreation. It refreshes the info
        // dialog's views, or starts the lookup for the progress dialog.
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO && id != DIALOG_PROGRESS) return;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each of the five sections either shows its text or hides its heading, divider
                // line and text together when the value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; the position is restored only when there is a description.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Picks the lookup by track kind: a remote task for live streams, an asset task
                // for bundled files, and a stream task for anything else. Each task gets a
                // listener that reports back through showTrackInfo.
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A live stream whose URI is in lastBadHtml skips the remote lookup and
                        // shows empty info straight away.
                        if (!isNewHtml(track.uri)) {
                            showTrackInfo(track, StreamInfo.empty());
                        } else {
                            pendingTrackItem = track;
                            Radio192401TrackResolveListener listener = new Radio192401TrackResolveListener(this, track);
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(track.uri);
                        }
                    } else {
                        pendingTrackItem = track;
                        final Radio192401TrackInfoLoadedCallback listener = new Radio192401TrackInfoLoadedCallback(this, track);
                        // Asset paths are relative to the playlist folder. For example, "a.mp3" in
                        // "Radio192401/radio_playlist_43" opens
                        // "Radio192401/radio_playlist_43/a.mp3".
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = track.uri;
                                String folder = playlist != null ?
                                        playlist.folder : "Radio192401/radio_playlist_43";
                                if (folder != null
                                        && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                // If the asset cannot be opened, its URI is marked bad and empty
                                // info is shown, so a later live-stream check skips it.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            lastBadHtml = track.uri;
                                            showTrackInfo(track, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Tracks that are neither live streams nor assets are read with
                            // StreamInfoTask from their URI.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(track.uri);
                        }
                    }
                } else {
                    // With nothing to look up, the progress dialog is removed through a post, once
                    // the current show call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the track index set by menu.add, and -1 means no track.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // recycler view context menu ids represent track index
            Intent serviceIntent = null;
            boolean itemChanged = false;
            // Most branches only prepare serviceIntent, which is started once after the switch;
            // groups not listed here go straight to super.
            switch (item.getGroupId()) {
                // Stores the track and shows the progress dialog; onPrepareDialog then starts the
                // lookup.
                case CONTEXT_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_ITEM: {
                    playTrackAt(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the track that is current in the playlist the service
                // is playing.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                    }
                    break;
                // Restarting the current track of the playing playlist resets the service position
                // and its cached progress. For any other track, only the cached progress goes back
                // to 0, and only when the cache service is bound. The rows are redrawn only when
                // something changed.
                case CONTEXT_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getUri(trackIndex),
                                        0);
                            }
                            itemChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(
                                    playlist.getUri(trackIndex),
                                    0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // On API 23 and later, write-settings permission comes first, and its screen
                // resumes through onActivityResult into the storage check. Otherwise the storage
                // check runs directly.
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(
                                    PERMISSION_REQUEST_RINGTONE,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_RINGTONE,
                                    trackIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(
                                    PERMISSION_REQUEST_NOTIFICATION,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_NOTIFICATION,
                                    trackIndex);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(
                                    PERMISSION_REQUEST_ALARM,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_ALARM,
                                    trackIndex);
                        }
                    }
                    break;
                // Shares the tapped track's text, with the app name as fallback. A missing track
                // or playlist shows an error toast instead.
                case CONTEXT_GROUP_SHARE: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if (track != null) {
                                String listeningTo = buildListeningText(track);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(this, themeId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        "android.intent.extra.TEXT",
                                        listeningTo);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Only downloadable, non-live tracks are cached: through the bound service when it
                // is available, otherwise with a DOWNLOAD intent whose AUTOPLAY extra is false.
                case CONTEXT_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService == null) {
                                serviceIntent = new Intent(
                                        "com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev531981.app502656.extra.FROM_URI",
                                        track.uri);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev531981.app502656.extra.AUTOPLAY",
                                        false);
                            } else {
                                cacheService.enqueueDownload(track.uri);
                            }
                        }
                    }
                    break;
                // Builds a PLAY intent for AudioService that names the track, player type 3, the
                // playlist id, the manager's prefs name and the title. It is wrapped in a
                // PendingIntent that the download runs once it finishes.
                case CONTEXT_GROUP_PLAY_WHEN_READY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), so
                            // this one and the load intent below are kept apart.
                            int requestCode = RequestCodes.next();
                            // intent that plays the track once it is downloaded
                            Playlist playlist = this.playlist;
                            String playTitle = track.title;
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev531981.app502656.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                                    trackIndex);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev531981.app502656.extra.PLAYER_TYPE",
                                    3);

                            if (playlist != null) {
                                downloadIntent.putExtra(
                                        "com.mivorio.dev531981.app502656.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            downloadIntent.putExtra(
                                    "com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio192401_PlaylistManager.getPrefsName());

                            if (playTitle != null
                                    && !playTitle.isEmpty()) {
                                downloadIntent.putExtra(
                                        "com.mivorio.dev531981.app502656.extra.TITLE",
                                        playTitle);
                            }
                            // A second PendingIntent carries the manager's load intent for the
                            // playlist JSON, inside the play intent.
                            Intent loadIntent = Radio192401_PlaylistManager.buildLoadIntent(
                                    this,
                                    "Radio192401_playlist.json");
                            downloadIntent.putExtra(
                                    "com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));
                            PendingIntent downloadPI = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    downloadIntent,
                                    0);
                            // A null PendingIntent means the play cannot be scheduled, so an error
                            // is shown instead of starting the download.
                            if (downloadPI != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            track.uri,
                                            false,
                                            true,
                                            downloadPI);
                                } else {
                                    // ask the cache service to download and then auto-play
                                    serviceIntent = new Intent(
                                            "com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev531981.app502656.extra.FROM_URI",
                                            track.uri);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev531981.app502656.extra.AUTOPLAY",
                                            true);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                            downloadPI);
                                }
                                buildEventName();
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
                // Cancelling needs the bound cache service; without it the item is ignored.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Deletes through the bound service when available, otherwise with a DELETE
                // intent.
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (cacheService == null) {
                                serviceIntent = new Intent(
                                        "com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev531981.app502656.extra.FROM_URI",
                                        track.uri);
                            } else {
                                cacheService.deleteCache(track.uri);
                            }
                        }
                    }
                    break;
                // Returning here skips the shared startService call and the handled flag.
                default:
                    return super.onContextItemSelected(item);
            }

            // Every branch that built an intent is started from this single point.
            if (serviceIntent != null) {
                startService(serviceIntent);
            }

            handled = true;
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onStart() {
        // Binds the service, registers the receivers, then refreshes the UI.
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 3 and BIND_AUTO_CREATE, and is skipped
        // when a bind already exists or is in flight.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev531981.app502656.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra(
                    "com.mivorio.dev531981.app502656.extra.PLAYER_TYPE",
                    3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, so repeated starts never
        // register twice; onStop unregisters each one and sets it back to null.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioReceiver,
                        intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        intentFilter);
            }
        }

        // Before the bind completes this does nothing, and onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves the expandable playlist unless the manager is already saving or expanding, then
        // cancels background work, unbinds, and unregisters the receivers.
        super.onStop();
        if (playlistExpandable
                && !Radio192401_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in flight, and both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so that after restart updatePlaybackUi writes the title again
        // and the seek bar is looked up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Keys match the ones onCreate reads. The pending item is written only when present, so
        // getParcelable returns null otherwise.
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    ////////////////////////////////////////
    // Support for View.OnClickListener
    ////////////////////////////////////////

    @Override
    public void onClick(final View v) {
        // Each control sends its matching service action. Prev and next move only the local cursor
        // when the service is not playing this playlist.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands over this playlist and starts at its current index, or at 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int initialTrack = playlist != null ?
                        playlist.getCurrentIndex() : 0;
                playIntent.putExtra(
                        "com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                        initialTrack);
                playIntent.putExtra(
                        "com.mivorio.dev531981.app502656.extra.PLAYER_TYPE",
                        3);
                startService(playIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist being true guarantees audioService is non-null in this branch.
            boolean thisPlaylist = isPlayingThisPlaylist();
            Intent serviceIntent = null;
            if (thisPlaylist) {
                serviceIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            } else {
                // Not playing this playlist, so only the local cursor moves and the rows are
                // redrawn to show it.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            boolean thisPlaylist = isPlayingThisPlaylist();
            if (thisPlaylist) {
                Intent serviceIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode and shows a toast
            // naming the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the playlist's
            // mode, or from OFF when there is no playlist.
            Playlist.RepeatMode cycleRepeatMode = playlist != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (cycleRepeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // A granted result goes on to setAsRingtoneType with the remembered track index; a denial
        // does nothing further.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // An empty grant array, which arrives when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(
                            pendingPermissionIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(
                            pendingPermissionIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(
                            pendingPermissionIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to super.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed here, by re-expanding after an expansion or
        // reloading a saved JSON copy with a one-day max age. Other statuses leave the playlist
        // unchanged.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192401_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles each cache record with its file on disk
     * and with the service's playback. It returns whether anything changed, and onPostExecute
     * redraws the list in that case. Each loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192401 activity;

        @Override
        protected final Object doInBackground(Object[] voids) {
            // Becomes true whenever a cache record is changed, and tells onPostExecute to redraw.
            boolean listChanged = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // Wi-Fi state controls whether files are checked on disk, and the download setting
                // controls whether queued items are enqueued again.
                boolean autoCacheAllowed = NetworkState.isWifi();
                boolean queueCachingAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean nowPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no item counts as the playing one.
                    AudioItem trackItem = nowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean matchesTrackItem = track.isSameAs(trackItem);
                            // Only records the cache service reports as downloaded are reconciled.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An item marked cached stays cached only if its file is
                                // confirmed; confirmation needs Wi-Fi and a non-empty file name.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (autoCacheAllowed
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String path = activity.cacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // cached file is no longer present
                                        activity.cacheService.setItemCached(
                                                uri,
                                                false);
                                        listChanged = true;
                                    }
                                } else {
                                    // A downloaded but uncached record becomes cached if its file
                                    // exists, and goes back to NONE otherwise; either way the list
                                    // changes.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (autoCacheAllowed
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setItemCached(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(
                                                    uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are enqueued again when downloads are allowed,
                                // for downloadable non-live tracks only.
                                if (queueCachingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        // re-queue the download
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not playing now is set to STOPPED.
                                    if (!nowPlaying || !matchesTrackItem) {
                                        activity.cacheService.setItemState(
                                                uri,
                                                CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The playing track's record is set to STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves it as it is.
                            if (nowPlaying && matchesTrackItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(
                                                uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(
                                                uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only file presence is reconciled; playback states are
                    // left untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (autoCacheAllowed
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String path = activity.cacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        // cached file is no longer present
                                        activity.cacheService.setItemCached(
                                                uri,
                                                false);
                                        listChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (autoCacheAllowed
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getCachePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setItemCached(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(
                                                    uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return listChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            Boolean listChanged = (Boolean) result;
            if (!isCancelled()
                    && listChanged
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI changes, but ignores every broadcast unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev531981.app502656.extra.PLAYER_TYPE",
                        0);
                // The state extra carries a PlaybackState constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button, stops any blinking, and resets the seek
                    // bar and time for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // updatePlaybackUi starts the progress loop, and the blinking from a pause is
                    // stopped.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Pause swaps in the play button, and the time blinks until playback resumes.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets the position, and clears the title unless it already shows
                    // the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after every state change so each row reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing seek position extra reads as 0.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(
                            "com.mivorio.dev531981.app502656.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra(
                            "com.mivorio.dev531981.app502656.extra.SEEK_POSITION",
                            0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, new
                // text is blanked unless the title currently shows that placeholder.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String stringExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    setTrackTitle(stringExtra);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Picks up playlists that Radio192401_PlaylistManager has loaded or expanded, and either keeps
     * the service in step or falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist field is replaced, so the comparison is
                // against the previous playlist. It is true only when the service exists, which
                // makes the later audioService calls safe.
                boolean serviceHasSync = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        serviceHasSync = servicePlaylist.isSamePlaylist(playlist);
                    } else {
                        // if service has no playlist, send it the current playlist
                        serviceHasSync = true;
                    }
                }
                // create our new playlist
                Playlist.RepeatMode replayMode = Playlist.RepeatMode.OFF;
                // A loaded playlist keeps the stored shuffle mode but always starts with repeat
                // OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio192401_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = replayMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position is carried across before the list is shown, and the
                    // loaded playlist is saved back.
                    syncPlaylistToPlayer(playlist);
                    refreshTrackList();
                    savePlaylist();
                    // The service gets the new playlist only if it had none or was already on this
                    // playlist, so playback from another playlist is left alone.
                    if (serviceHasSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // blink the time while paused
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved JSON was usable, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasSync = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        serviceHasSync = servicePlaylist.isSamePlaylist(playlist);
                    } else {
                        // if service has no playlist, send it the current playlist
                        serviceHasSync = true;
                    }
                }
                // create our new playlist
                Playlist.RepeatMode replayMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio192401_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = replayMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToPlayer(playlist);
                    refreshTrackList();
                    if (serviceHasSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no shared playlist was available.
                hideRefreshAction();
            } else if (!"com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531981.app502656.Radio192401.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is ignored; an ERROR broadcast reads its status, and only
                // ERROR_EXPANDING has an effect, hiding the spinner.
                String statusCode = intent.getStringExtra(
                        "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

        /**
         * Copies the service's current track and playback state into the new playlist, then hands
         * it to the service. A service playing a different playlist keeps its list.
         */
        private void syncPlaylistToPlayer(Playlist playlist) {
            if (audioService != null
                    && playlist != null) {
                // With no service playlist, the new one is handed over directly, without index
                // mapping.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.prepare();
                    // If the service list already matches the activity's playlist field, index
                    // mapping is skipped and only the state is copied.
                    if (!serviceList.matches(Radio192401.this.playlist)) {
                        // A different playlist entirely makes this return without handing anything
                        // to the service.
                        if (!serviceList.isSamePlaylist(playlist)) {
                            return;
                        }
                        // find the service's current track in this playlist
                        int clientTrack = serviceList.getCurrentIndex();
                        // The service list's own index is used when it points at the service's
                        // current item; otherwise the item is searched for in the new playlist.
                        if (clientTrack == -1
                                || !AudioItem.areSame(serviceList.getItem(clientTrack), audioService.getCurrentItem())) {
                            AudioItem serviceTrack = audioService.getCurrentItem();
                            if (serviceTrack != null) {
                                // look it up by item first, then by URI
                                clientTrack = playlist.indexOf(serviceTrack);
                                if (clientTrack == -1) {
                                    clientTrack = playlist.indexOfUri(serviceTrack.uri);
                                }
                            } else {
                                clientTrack = -1;
                            }
                        }
                        // Only a valid index moves the cursor, so a track that is not found leaves
                        // the new playlist's index unchanged.
                        if (playlist.isValidIndex(clientTrack)) {
                            playlist.setCurrentIndex(clientTrack);
                        }
                    }
                    // copy the service's playback state
                    playlist.playerState = audioService.getState();
                }
                // The synced playlist always goes to the service, with player type 3.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }
}
