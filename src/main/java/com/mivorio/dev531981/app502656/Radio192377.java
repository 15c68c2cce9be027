/*
 * Plays a playlist of audio tracks in a list screen by driving a bound AudioService, and can hand
 * tracks to an AudioCacheService for download. The playlist is either built at once from four
 * parallel resource arrays or, when expandable, loaded and expanded by the
 * Radio192377_PlaylistManager service, which answers through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers the receivers,
 * and onStop saves, unbinds and unregisters them. audioConnection's onServiceConnected reconciles
 * this activity's playlist with the service's playlist and may auto-play a track. Playback
 * broadcasts drive the play/pause buttons, seek bar, time text and a pause blinker. Row context
 * menus route by group id to ringtone setting behind a permission chain, sharing, a track-info
 * lookup shown in managed dialogs 2 and 3, and cache or playback actions.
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
 * Activity that plays the tracks of a radio playlist, streamed or from assets.
 */
public class Radio192377 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Each key pairs with
     * the field of matching meaning, for example KEY_TRACK_TITLE_TEXT carries statusText.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Carries startProgressWhenReady, so a refresh spinner requested before the menu existed is
     * still shown after recreation.
     */
    private static final String KEY_STARTING_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_TRACK_TITLE_TEXT = "StatusText";

    /**
     * The playlist file named in every load, expand and save request to the playlist manager, and
     * in the load intent built for download auto-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio192377_playlist.json";
    /**
     * The cache service is pointed at this file when it connects; the activity-specific cache file
     * is merged into it right after.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Returned as the activity type for analytics.
     */
    private static final String ACTIVITY_NAME = "Radio";
    
    /**
     * Intent extra holding the row index to play once the service is bound; a missing extra reads
     * as -1, meaning no track.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extra that, when true, suppresses autoPlayOnStart for this launch.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";

    // Request codes 1, 2 and 3 correspond to the Ringtone, Notification Sound
    // and Alarm Sound menu items
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * True when the resource arrays describe a playlist that needs expanding. It is computed in
     * onCreate or restored from the bundle, and it decides whether onStop saves the playlist and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo and onPrepareDialog
     * post dialog changes to it so they run as a later message, not inside the current callback.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    private static boolean autoPlayEnabled = true;
    /**
     * Static checker shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * The activity's working playlist. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, so the service's current index and state are
     * what the list shows.
     */
    private Playlist playlist;
    /**
     * True while track-info dialog 2 is open. OK and cancel clear it, it survives recreation, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the contents of dialog 2. showTrackInfo fills them, and artist,
     * album and year are set to empty there, so those sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState,
     * reapplied by onPrepareDialog and reset to 0 for each new track's info.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and consumed by
     * onPrepareDialog(3). Clearing happens on completion, cancel or failure, and while set it is
     * saved as a parcelable, so a recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a write on one thread is seen by reads on another. isNewBadHtml compares a
     * stream uri against it.
     */
    volatile String lastBadHtml;
    /**
     * True only for a fresh launch that did not come from the notification. Whichever auto-play
     * path runs first, in onServiceConnected or refreshPlaylistView, clears it after its decision.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when a non-configuration instance is retained, and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * The view fields are looked up lazily on first use. onStop clears seekBar and trackTitleView,
     * so they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks it as unset. onCreate fills it once from AppUtils.getStationId, and the share paths
     * pass it to AppUtils.getAppName.
     */
    int defaultColor = -1;
    /**
     * Last text put in the title view. It is kept even when the view is missing, so the receivers
     * can compare it with the no_track string and it can be saved across recreation.
     */
    private String statusText;

    /**
     * Created in onCreate; refreshPlaylistView attaches its adapter. playTrack, the receivers and
     * onClick dereference it without a null check, so onCreate must have run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Pair that remembers the ringtone type (1 to 3) and row index across the rationale dialog,
     * the system permission prompt and the write-settings screen. -1 means nothing is pending, and
     * every outcome resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The refresh menu item whose action view is expanded to show progress. It is null before the
     * menu is built or when refresh was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested while refreshItem was still null, so onCreateOptionsMenu
     * can show it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader sessionHandle;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so quick successive messages replace each other's text instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Starting colors until applyThemeColors replaces them with the swatch or theme color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;
    /**
     * Set as soon as bindService is called and before the connection arrives. It stops onStart
     * from binding twice, and it makes onStop unbind even if the connection never completed.
     */
    private boolean bindPending = false;
    /**
     * Feature switches that decide which row context-menu entries exist; all start false.
     * shareAsAction decides whether share shows in the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    /**
     * Flipped on every blinker tick; each tick applies the current value, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Row to auto-play, taken from the launch intent; -1 means none. Reset after one use, whether
     * or not the track was played.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * Inflated once in onCreateDialog(2) and kept, so onPrepareDialog and onSaveInstanceState can
     * reach the dialog's views.
     */
    private View trackInfoView;

    /**
     * Builds the share text for a row. Example: title "Song", artist "A", album empty, year "1999"
     * gives "Song (A, 1999)". A remote item then gets " " plus its uri, and the whole string is
     * formatted into the listening_to resource.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Combines the track title with the producer, engineer and remixer
        // (in that order), only including those that have a value.
        final int titleFormat = R.string.listening_to;

        String title;
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String producer = audioItem.artist;
                String engineer = audioItem.album;
                String remixer = audioItem.year;

                boolean hasProducer = producer != null && producer.length() > 0;
                boolean hasEngineer = engineer != null && engineer.length() > 0;
                boolean hasRemixer = remixer != null && remixer.length() > 0;
                if (hasProducer || hasEngineer || hasRemixer) {
                    title += " (";
                    if (hasProducer) {
                        title += producer;
                        if (hasEngineer) {
                            title += ", " + engineer;
                            if (hasRemixer) {
                                title += ", " + remixer;
                            }
                        } else if (hasRemixer) {
                            title += ", " + remixer;
                        }
                    } else if (hasEngineer) {
                        title += engineer;
                        if (hasRemixer) {
                            title += ", " + remixer;
                        }
                    } else if (hasRemixer) {
                        title += remixer;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // With no title, the uri alone is used, and a null or empty uri becomes "".
                title = audioItem.uri;
                if (title == null || title.length() == 0) {
                    title = "";
                } else {
                    title = audioItem.uri;
                }
            }
        } else {
            title = "";
        }
        return getString(titleFormat, title);
    }

    /**
     * Starts the ringtone flow once write-settings access is known. If storage permission is
     * missing, it shows a rationale dialog when the platform asks for one, or else requests the
     * permission with the type as request code; onRequestPermissionsResult then continues. With
     * permission held, it maps the type to a RingtoneManager type and clears the pending state.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals the type here, so the result reaches
                                // the matching case 1 to 3 in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio192377.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Declining or any other button drops the pending request, so a later
                            // result cannot act on a stale row.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            // The request code is the type itself, which is what lets onRequestPermissionsResult
            // choose the ringtone kind.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            return;
        }
        // 1 maps to ringtone, 2 to notification and 3 to alarm. Any other value sets nothing, but
        // the pending state is still cleared.
        switch (type) {
        case 1:
            setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing a maximum age in
     * milliseconds. onCreate passes 86400000 (24 hours), or 0 while track info is shown or
     * pending. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.action.LOAD", null,
                this, Radio192377_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Finishes a lookup. The task state is cleared at once, and the UI work is posted to the main
     * thread: drop progress dialog 3, fill the trackInfo fields, then show dialog 2. Example: item
     * title "Station" with song title "X" gives "Station", two line separators, then "X".
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        String shoutcastText;
                        // Null, or the StreamInfo.empty() instance compared by identity, means
                        // there is no metadata; the shoutcast text is then empty and that section
                        // is hidden.
                        if (info != null && info != StreamInfo.empty()) {
                            String newline = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // A non-zero status shows as online and zero as offline. The listener
                            // counts and bitrate follow, one per line.
                            int statusResId = info.status != 0 ? R.string.metadata_status_online:R.string.metadata_status_offline;
                            shoutcastText = getString(statusResId) + newline 
                                    + getString(R.string.metadata_current_listeners, 
                                            info.currentListeners, info.uniqueListeners) + newline
                                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                    + getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            shoutcastText = "";
                        }
                        trackInfoShoutcast = shoutcastText;
                        // Only title, shoutcast text and description come from this path, so
                        // artist, album and year are set to empty and onPrepareDialog hides their
                        // sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // The first showDialog(2) creates the dialog; onPrepareDialog refills it
                        // from the fields on every show.
                        showDialog(2);
                        isNewBadHtml(item.uri);
                    }
                });
            }
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by its which argument.
     * Back or an outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(final String message, 
            final DialogInterface.OnClickListener okClickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist when one exists.
     * The enum name is stored under PLAYLIST_MODE for getPlaybackMode to read, and a toast appears
     * only when a message is given; menu items pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is already in place for the next
                // getPlaybackMode call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist and stores its enum name
     * under REPEAT_MODE. The toast shows only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause shows only when the service is playing and this activity's playlist is the one loaded
     * there. If another playlist is playing, this screen still shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean show = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; null gives false.
     * onPrepareDialog(3) uses it to choose between a remote lookup for a live stream and showing
     * empty info at once.
     */
    private boolean isNewBadHtml(final String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    void clearTrackInfoState() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * A new track's info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows a dialog that, on OK, opens the system write-settings page for this package, using
     * WRITE_SETTINGS_REQUEST. onActivityResult resumes the ringtone flow with the stored type and
     * row if access was granted; decline or cancel drops them.
     */
    private void requestWriteSettingsThen(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI selects this app's own entry on the settings page.
                    intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                // Created once with empty text, then given each message through setText.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch, so the primary color of the toolbar_theme theme is used. If that
     * attribute is unresolved (0), accentColor keeps its previous value. highlightColor is the
     * theme's secondary color, derived from the accent, or the accent itself without a theme.
     * Play, pause and stop are tinted, and the title and time texts are colored.
     */
    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            // No swatch was found, so use the theme's color
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = swatchColor;
        }
        // Falls back to the accent when the theme lookup below finds nothing.
        highlightColor = accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            highlightColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony only for TYPE_RINGTONE. It then starts SetRingtoneService with the item, the
     * playlist folder and the type. Each failed check shows its own long toast.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio192377.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Radio192377.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(Radio192377.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio192377.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio192377.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio192377.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the service is
     * playing, off the main thread. It returns whether any record changed, and onPostExecute
     * redraws the list then. Its activity field must be assigned before execute, and onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio192377 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // allowDownloads leads every cachedFileExists test, so when not on Wi-Fi every
                // cached item is marked not cached and every DOWNLOADED item is reset to NONE.
                boolean allowDownloads = NetworkState.isWifi();
                boolean allowPlayQueue = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item for the comparisons below.
                    boolean isPlaylistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlaylistLoaded
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row and stops early, returning the
                    // changes made so far.
                    for (int i = 0; i < count && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentAudioItem = item.isSameAs(currentAudioItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached flag whose file is gone is cleared.
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = allowDownloads 
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null 
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cachedFileExists) {
                                        activity.cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record that is not flagged cached is flagged if
                                    // its file exists, or reset to NONE if not; either way the
                                    // list needs a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = allowDownloads
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (cachedFileExists) {
                                            activity.cacheService.setItemCached(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are handed to the download queue only when
                                // downloads are allowed, and only if they are downloadable and not
                                // live streams.
                                if (allowPlayQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming for a track that
                                    // isn't the service's current one is set to STOPPED.
                                    if (!isPlaylistLoaded || !isCurrentAudioItem) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state
                            // continues the loop without touching the record or the changed flag.
                            if (isPlaylistLoaded && isCurrentAudioItem) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Leave unchanged
                                    continue;
                                }
                                activity.cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-consistency checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean cachedFileExists = allowDownloads
                                        && activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cachedFileExists) {
                                        activity.cacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cachedFileExists = allowDownloads
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (cachedFileExists) {
                                            activity.cacheService.setItemCached(url, true);
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(final Object resultObj) {
            Boolean changed = (Boolean) resultObj;
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
            

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192377_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Matches the two broadcasts SetRingtoneService sends and does nothing on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts. LOADED adopts the manager's current playlist, saves
     * it and may hand it to the service; NOT_LOADED starts an expansion. EXPANDED adopts the
     * result without saving and hides the spinner, and an ERROR carrying ERROR_EXPANDING also
     * hides it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // True when the service is bound and holds no playlist or this same playlist.
                // False with no service or when the service holds a different playlist, so a
                // reload doesn't take over another screen's playback.
                boolean isPlaylistLoaded = (audioService == null) ? false
                        : (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) ? false
                        : true;
                // Each newly received playlist starts with repeat OFF and takes the shuffle mode
                // from getPlaybackMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist _playlist = Radio192377_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current track into the new playlist before the list is
                    // redrawn (see setPlaylistPosition).
                    setPlaylistPosition(playlist);
                    refreshPlaylistView();
                    // Saving also makes this playlist the manager's current one.
                    savePlaylist();
                    if (isPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    // A track already paused when the playlist arrives gets the
                                    // blinking time display at once.
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaylistLoaded = (audioService == null) ? false
                        : (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) ? false
                        : true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist _playlist = Radio192377_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistPosition(playlist);
                    refreshPlaylistView();
                    if (isPlaylistLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Each tick shows or hides the time view, which blinks it. It starts on pause, and on
     * preparing, playing or stopped it stops with the view forced visible; onDestroy stops it too.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the audio service's broadcasts. All of them are ignored unless this activity's
     * playlist is the one loaded in the service, so another screen's playback never updates these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the service's now-playing text and pause button, stops the
                // blinker and resets seek bar and time to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null) {
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null) {
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // Stopped resets seek bar and time, shows play and stops the blinker. The title is
                // cleared unless it already reads no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        if (timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (statusText != null 
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Any state change redraws the rows so their playback states match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position, default 0, feeds both the seek bar and the formatted time
                // text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title isn't
                // already no_track, the new text is replaced by "", so a cleared title stays
                // cleared.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null 
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null 
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a null message leaves it unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
        
    }

    /**
     * Receives cache service broadcasts and does nothing with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Finds the time view on first use and is silent when the layout lacks it.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Makes the row current in the playlist, then reads the item from the adapter. Only when an
     * item and a service exist does it give the playlist to the service and start a play intent
     * for that index. Starting, not just binding, lets playback continue after the activity
     * unbinds.
     */
    private void playTrack(final int trackIndex) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi fetch the new
            // now-playing text.
            trackTitleView = null;
            if (!audioServiceBound) {
                /* Bind now if not bound */
                bindPending = true;
                // Binds with the same play intent; onServiceConnected refreshes the UI once the
                // connection arrives.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same one.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On connect, gets the service from the binder, marks it bound, refreshes the UI and restarts
     * the blinker if this playlist is paused. It then reconciles playlists: an empty service takes
     * ours, a service with the same playlist gives us its instance, and a different one is left
     * alone. Last comes the auto-play decision.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The system calls this only when the service's process is lost, not after
            // unbindService, so onStop does its own flag reset.
            audioServiceBound = false;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // serviceRef.get() supplies the instance, and the null checks below allow for a null
            // result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Adopting the service's instance keeps its current index and state, and the
                    // adapter is pointed at the same object.
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Auto-play is allowed when the service is stopped, or paused on a different
                // playlist. Example: paused on this playlist gives false, so the user's paused
                // track is not replaced.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Both auto-play requests are consumed here even when canAutoPlay was false,
                    // so a later reconnect doesn't replay them.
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
    };

    private boolean audioServiceBound = false;

    /**
     * On connect, marks the cache service bound, sets its current file and merges the
     * activity-specific cache file into it. On disconnect, clears the bound flag and
     * sessionHandle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            sessionHandle = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The current file is set before loadAndMerge so the merge has its target.
            cacheService.setCurrentFilename(CACHE_FILENAME);
            cacheService.loadAndMerge("Radio192377_cache.dat");
        }
    };

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A playlist carrying
     * folder, expand mode, shuffle, repeat and id is registered with the manager before the
     * service starts. SAVE_AFTER_EXPANDING asks for the result to be saved to PLAYLIST_FILENAME,
     * and the spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Radio192377_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio192377/radio_playlist_8";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The same id that onCreate gives the playlist built from resources.
        builder.id = getClass().getName();
        Radio192377_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192377_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192377_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192377_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192377_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then restores the saved
     * scroll position. When the service is bound, it applies a pending auto-play. With neither
     * autoPlayTrack nor autoPlayOnStart set, it returns without clearing anything.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio192377));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                // Stopped plays the track; paused plays it only when the service holds a different
                // playlist; while playing, nothing starts.
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!isPlaylistLoaded) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!isPlaylistLoaded) {
                        playTrack(0);
                    }
                }
            } else {
                return;
            }
            // Reached after either auto-play branch, so the start request is used once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, shared with any code that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins. valueOf throws for a stored name that isn't a ShuffleMode constant.
     * Without one, the mode comes from the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                /* Default to sequential */
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Managed dialogs. Id 2 is the track-info dialog and id 3 the indeterminate "getting track
     * info" progress. Each is created once and reused until removeDialog discards it, and
     * onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // OK and cancel both clear the flag, so a recreated activity won't
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup, forgets the item and
            // discards the dialog, so the next showDialog(3) builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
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

    /**
     * Case 2 copies the trackInfo fields into the dialog. Each section's heading, divider and text
     * are shown together when it has text, or hidden together when not. Case 3 starts the lookup
     * for pendingItem, so showing the progress dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title falls back to the track_has_no_title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the text has been laid out;
                            // the saved offset is restored only when there is a description to
                            // scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // Live streams get a remote lookup when isNewBadHtml allows it, otherwise empty info
            // at once. Asset items read their file through an AssetFileDescriptor, and other items
            // are fetched by uri. Every path ends in showTrackInfo or, on failure, in the dialog
            // being removed.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        RemoteInfoTask.DownloadListener2 listener = new ResolveListener(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    /* Get new track info */
                    TrackInfoCallback listener = new Radio192377TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            // Example: folder "Radio192377/radio_playlist_8" and uri "a.mp3" open
                            // "Radio192377/radio_playlist_8/a.mp3"; an empty folder leaves the uri
                            // as is.
                            String folder = playlist != null ? playlist.folder : "Radio192377/radio_playlist_8";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset can't be opened this way,
                            // which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // On failure the lookup state is cleared and dialog removal is posted,
                            // so it runs after the current callback.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // With no item waiting, the progress dialog is discarded on a later main-thread
                // message.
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
    public void onItemClick(final int index) {
        // Negative indexes are ignored; RecyclerView.NO_POSITION is -1.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row index;
     * onContextItemSelected decodes the same pair. Track info is offered only for a real item, the
     * ringtone entry also needs telephony, and the other entries follow their feature flags.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes on the group id, with the item id as the row. Groups 1 to 3 run the ringtone chain,
     * write-settings access first, then storage permission. 4 shares, 6 shows track info, and 11
     * to 19 are cache and playback actions. Cases that only build an intent have it started at the
     * end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
        case 1:
            if (ringtoneEnabled) {
                // On API 23 and later the system write-settings access is checked first. Without
                // it the user is sent to the settings page, and onActivityResult resumes from
                // there.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, id);
                } else {
                    requestWriteSettingsThen(1, id);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, id);
                } else {
                    requestWriteSettingsThen(2, id);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, id);
                } else {
                    requestWriteSettingsThen(3, id);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String shareString = buildNowPlayingText(audioItem);
                        // An empty text falls back to the listening_to string with the app name.
                        if (shareString.length() == 0) {
                            shareString = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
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
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    pendingItem = item1;
                    // Showing dialog 3 makes onPrepareDialog start the lookup for this item.
                    showDialog(3);
                }
            }
            break;
        // Download then play. A play intent for this row, with playlist id, manager action prefix,
        // title and a pending playlist-load intent, is wrapped in a PendingIntent and handed to
        // the download so it can fire later. Each PendingIntent gets its own request code from
        // RequestCodes.next(), so they are not matched as the same PendingIntent.
        case 11:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist _playlist = playlist;
                    String title = item1.title;
                    Intent iScCacheIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY",
                            null, this, AudioService.class);
                    iScCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", id);
                    iScCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                    if (_playlist != null) {
                        iScCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", _playlist.id);
                    }
                    iScCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", 
                            Radio192377_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        iScCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio192377_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    iScCacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, iScCacheIntent, 0);
                    if (autoPlayIntent != null) {
                        if (cacheService != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carrying the auto-play PendingIntent starts the service.
                            cacheService.startDownload(item1.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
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
        case 12:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                    // Without a bound service, the DOWNLOAD intent built below is started at the
                    // end of the method.
                    if (cacheService != null) {
                        cacheService.enqueueDownload(item1.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                    }
                }
            }
            break;
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    cacheService.cancelDownload(item1.uri);
                }
            }
            break;
        // Both groups play the row.
        case 14:
        case 15:
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pauses only when this playlist is loaded in the service and the row is its current
        // track; the pause intent is started at the end.
        case 16:
            if (audioService != null 
                    && playlist != null) {
                boolean canPlayTrack = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        canPlayTrack = true;
                    }
                }
                if (canPlayTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
            }
            break;
        // Same test as pause, but sends the stop action.
        case 17:
            if (audioService != null 
                    && playlist != null) {
                boolean canPlayTrack = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        canPlayTrack = true;
                    }
                }
                if (canPlayTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
            }
            break;
        // For the current track, the service position and the stored progress both go to zero. For
        // any other row, only the stored progress is reset, and only when the cache service is
        // bound. The list is redrawn when something was reset.
        case 18:
            if (audioService != null 
                    && playlist != null) {
                boolean updateList = false;
                boolean canPlayTrack = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(id)) {
                        canPlayTrack = true;
                    }
                }
                if (canPlayTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    updateList = true;
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(id), 0);
                    }
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(id), 0);
                    updateList = true;
                }
                if (updateList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the row's cached file, directly or through a DELETE intent started at the end.
        case 19:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(item1.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item1.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Shared exit for the cases that only build a service intent.
        if (intent != null) {
            startService(intent);
        }
        return true;
    }

    /**
     * Stores the text before touching the view, so statusText stays current even when the layout
     * has no title view.
     */
    private void setTrackTitle(final String nowPlayingText) {
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String str;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            str = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            str = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            str = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return str;
    }
    
    /**
     * Reads the row saved by saveListState from this activity's private preferences, defaulting to
     * 0, and scrolls to it.
     */
    private void restoreListScroll() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's player
     * state and current index. Nothing is written while layoutManager is null.
     */
    private void saveListState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before API 23 write access needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : !(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists it only sets
     * startProgressWhenReady. Example: onCreate during an expansion finds refreshItem null, sets
     * the flag, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        boolean startWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred request, so a menu built later shows no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only for the active playlist. The title is fetched only when the view isn't cached yet,
     * position -1 shows "0:00", and while playing, progressUpdater is scheduled one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ?
                            TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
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
     * Every second while playing, copies the service position to the seek bar and time text, with
     * -1 shown as "0:00". It reschedules itself only while the service reports playing, so the
     * chain ends on pause or stop.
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
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // audio_main holds the recycler, the control stub and the ad container that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int actionBarColor, final int swatchColor) {
        // -1 means no toolbar color, so the controls background stays as it was; the swatch is
        // applied either way.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    /**
     * Registers the playlist as the manager's current one before starting SAVE, since the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.action.SAVE", null,
                this, Radio192377_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play sends the playlist's current index, or 0. Previous and next go to the service when this
     * playlist is active, otherwise they move the local cursor and redraw. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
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
                if (isPlaylistActive()) {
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
                if (isPlaylistActive()) {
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
                if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the mode is read as OFF, so the first tap sets ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Service, task and receiver handles, set by onStart, the connections and the menu actions.
     * onStop releases them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;

    /**
     * Inflates the control stub and wires its buttons, sets up the list, and restores the saved
     * fields. It reads the auto-play extras, then gets the playlist one of two ways: a manager
     * load for expandable playlists, or a direct build from resources. Finally it routes volume
     * keys to music, loads the banner, records the rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192377_activity_title);
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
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
        
        if (defaultColor == -1) {
            defaultColor = AppUtils.getStationId(this);
        }

        boolean startInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                // A lookup in progress when the activity went away is started again once dialog 3
                // is prepared.
                startInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_TRACK_TITLE_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_STARTING_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        boolean playedAlreadyForNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            playedAlreadyForNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Auto-play on start applies only to a fresh launch that did not come from the
        // notification.
        autoPlayOnStart = savedInstanceState == null && !playedAlreadyForNotification ? true : false;
        // If the manager isn't busy, expandable playlists are loaded, with max age 0 while track
        // info is involved and 24 hours otherwise; fixed playlists are built and shown at once. If
        // it is busy, its broadcast will deliver the playlist, and only the flags and any
        // expansion spinner are set here.
        if (!Radio192377_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192377_track_types,
                    R.array.Radio192377_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !startInfoTask ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio192377/radio_playlist_8";
                builder = builder.fromResources(this, R.array.Radio192377_track_files,
                        R.array.Radio192377_track_titles,
                        R.array.Radio192377_track_descriptions, R.array.Radio192377_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = Radio192377.this.getClass().getName();
                playlist = builder.build();
                
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192377_track_types,
                        R.array.Radio192377_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio192377_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Binds the audio service unless already bound or pending, then registers the three local
     * receivers if they are not already registered. LocalBroadcastManager delivers only broadcasts
     * sent inside this process. Ends by refreshing the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, 
                    AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192377.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists, refreshes ads and rechecks the manager status: EXPANDED expands
     * again and SAVED reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192377_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause, so restoreListScroll has a row to return to.
        saveListState();
        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache task, unbinds the
     * service, and unregisters every receiver. It then drops the cached views and the spinner,
     * undoing what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio192377_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound || bindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindPending = false;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the earlier value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_STARTING_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEEDS_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_TRACK_TITLE_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share becomes an always-visible action only when shareAsAction is set, otherwise it is
     * removed. Refresh is kept only when needRefreshAction holds, and a deferred spinner request
     * is shown now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction) {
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
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Shuffle items leave consumed false, so the superclass handles them too. The repeat items
     * consume the event only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        case R.id.share:
            String nowPlayingText = "";
            // With a track loaded, the share text is the service's now-playing text (not
            // no_track), plus the uri for remote items. Otherwise it comes from the playlist's
            // current row, and the app-name text is used when all else is empty.
            if (audioService != null && audioService.hasTrack()) {
                String name = audioService.getNowPlayingText();
                if (name != null 
                        && name.length() > 0
                        && !name.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, name);
                }
                AudioItem nowPlaying = audioService.getCurrentItem();
                if (nowPlaying != null && nowPlaying.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += nowPlaying.uri;
                }
            } else if (playlist != null 
                    && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            consumed = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass());
                startService(stopIntent);
            }
            consumed = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        }
        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * After the write-settings page, the ringtone flow resumes only if access is now granted and
     * both pending values are set; otherwise they are cleared.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels any running lookup and stops the blinker before the activity goes away, so neither
     * runs against a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 are the ringtone types set by setRingtoneWithPermission. An empty
     * grantResults, as after an interrupted prompt, counts as denied. The pending pair is cleared
     * after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Keeps the current track of the service's playlist when a reloaded playlist replaces it
    private void setPlaylistPosition(final Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not the activity's current one, only a playlist
                // that is the same as the new one continues. Its current index is trusted if it
                // points at the service's current item; otherwise the item is looked up in the new
                // playlist, first by item, then by uri. Example: item not found by either gives
                // -1, so no index is set.
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied into the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // The service then takes the new playlist, including when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
}
