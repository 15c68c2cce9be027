/*
 * Drives a screen that lists a playlist of radio tracks and controls playback through a bound
 * AudioService. The playlist is either built directly from resource arrays in onCreate or
 * requested from Radio192404_PlaylistManager, which passes the result back through its static
 * current playlist plus a local broadcast handled by PlaylistManagerReceiver. onStart binds the
 * service and registers three local receivers, and onStop undoes both, while
 * audioServiceConnection reconciles the service's playlist with the local one and performs any
 * pending auto-play. Long-press menu actions are routed by group id, with the list position
 * carried as the item id, into track-info lookups, ringtone setting behind a permission flow,
 * sharing and cache downloads. State that must survive recreation goes through the saved instance
 * Bundle, and list scroll position and shuffle/repeat modes go through SharedPreferences.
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

public class Radio192404 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable is its only
     * caller here.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Obtained in onCreate; it must exist before onStart registers the receivers, and onStop uses
     * it again to unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean firstLaunch = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created in onCreate and attached to recyclerView; saveScrollPosition and
     * restoreScrollPosition read and move the list through it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Holds the refresh action only when refreshNeeded was true as the options menu was built, and
     * is null otherwise. A null value makes startRefreshAnimation record the request instead of
     * acting on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so that onCreateOptionsMenu can
     * start the animation once the item is available; it is also carried through the saved
     * instance state.
     */
    private boolean refreshAnimating;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it becomes true
     * when the track resources turn out to be expandable.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel clears
     * it; onSaveInstanceState stores it so a recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the track info dialog, inflated each time that dialog is created;
     * onPrepareDialog fills its child views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, reset to 0 for each newly loaded track and reapplied
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, shown by onPrepareDialog, and saved and
     * restored with the instance state; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before showDialog(DIALOG_ID_PROGRESS),
     * because onPrepareDialog reads it to choose and start the lookup task; each completion or
     * cancel path clears it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals this value is shown with empty
     * metadata instead of being queried again. It is kept across recreation through the saved
     * state.
     */
    volatile String lastBadHtml;
    /**
     * -1 marks "not read yet"; onCreate fills it from AppUtils.getStationId, and the share actions
     * pass it to AppUtils.getAppName for their fallback text.
     */
    int fallbackTitleRes = -1;
    /**
     * The list shown by the adapter; it is replaced wholesale when the playlist manager delivers a
     * loaded or expanded list, or when the service connects holding the same playlist.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the track resources need the playlist manager;
     * it gates the reload in onRestart and the save in onStop, and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Pending ringtone request: the type code 1, 2 or 3 here and the list position below. Both are
     * -1 when nothing is pending, and together they carry the request across the rationale dialog,
     * the system permission prompt and the write-settings screen.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * True only for a fresh launch not opened from a notification; set false by
     * refreshPlaylistView or onServiceConnected after the first auto-play check made with a bound
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes priority
     * over autoPlayOnStart and is reset to -1 once it has been checked.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it in
     * place, so most uses test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection, while bindRequested covers the gap between
     * bindService and the connection, so onStart never binds twice and onStop unbinds even if the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cache service reference set by cacheServiceConnection. While it is null, the context-menu
     * cache actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AdLoader cacheTask;
    /**
     * Cancelled and cleared in onStop, so no sync keeps running for a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null value means it is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set true when the activity hands over a non-configuration instance and set false again in
     * onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * One Toast reused by showToast, so rapid mode changes replace the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle; it is saved with the instance state and compared against
     * the no_track string to decide whether the title is cleared when playback stops.
     */
    private String statusText;
    /**
     * Tint colors for the control views, overwritten by applyToolbarColor.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * The control views are looked up lazily on first use. onStop nulls trackTitleView and seekBar
     * so they are found again, and a null trackTitleView also tells updateNowPlaying to rewrite
     * the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick, so the time text alternates between visible and invisible.
     */
    private boolean timeBlinkVisible;
    /**
     * Created with the activity, so posted work runs on the thread that created it; the dialog
     * swaps after a track info lookup are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick applies the current blink state to the time view and then flips it; ticks change
     * nothing while the time view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Each of these flags decides whether the matching context menu entry is added and whether its
     * handler in onContextItemSelected acts; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, the share item is shown as an always-visible action with an icon; otherwise it is
     * removed from the options menu.
     */
    private boolean shareAsAction = false;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Vibrant color last applied to the controls' background by onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other position is
     * played through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * File name handed to the playlist manager for saving, loading and expanding, and to the
     * reload intent built for download-and-play, so all of them work on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Radio192404_playlist.json";

    /**
     * Every entry added here uses the list position as its item id, which is how
     * onContextItemSelected knows the row. An invalid position adds nothing at all, while an item
     * that cannot be fetched gets a generic header and no track info entry but still gets the
     * other entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // use the title of the selected list item as the title of the context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, MENU_ORDER_TRACK_INFO, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally requires telephony, matching the check made later in
            // setRingtoneFromTrack.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, MENU_ORDER_RINGTONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, MENU_ORDER_NOTIFICATION, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, MENU_ORDER_ALARM, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, MENU_ORDER_SHARE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and reads the row index back from the item id set in
     * onCreateItemContextMenu. An entry with id -1 was not added by that method and goes straight
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Storing the item before showDialog matters: onPrepareDialog for the progress dialog
        // reads pendingTrackInfoItem to start the lookup, and with no item it just removes the
        // dialog again.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_ID_PROGRESS);
                }
            }
            return true;
        }

        boolean handled = true;
        switch (groupId) {
            // Codes 1, 2 and 3 here mean ringtone, notification and alarm, the same values the
            // permission request and onRequestPermissionsResult use. When WRITE_SETTINGS is not
            // yet allowed the user is first sent to the settings screen, and onActivityResult
            // resumes with the storage permission step.
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(1, index);
                    } else {
                        requestWriteSettingsAndSet(1, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(2, index);
                    } else {
                        requestWriteSettingsAndSet(2, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermissionAndSet(3, index);
                    } else {
                        requestWriteSettingsAndSet(3, index);
                    }
                }
                break;
            // Shares the row's listening text as plain text; when the item cannot be fetched or
            // there is no playlist, a toast is shown and nothing is sent.
            case MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);
                            // The fallback text names the app instead of the track.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            }
            // Both play entries take the same path as a normal tap on the row.
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_DOWNLOADED_TRACK: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_PAUSE_OR_RESUME_TRACK: {
                // Acts only when the service is playing this screen's playlist and the row is its
                // current track; for any other row the selection is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case MENU_GROUP_STOP_TRACK: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the current track the service's position is reset as well as the stored cache
            // progress; for other rows only the cache progress is reset, and only with a bound
            // cache service. The list is redrawn only if one of these happened.
            case MENU_GROUP_RESET_TRACK: {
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
            case MENU_GROUP_SAVE_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items can be saved; without a bound cache
                    // service the download is requested by intent with autoplay off.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Builds a PendingIntent that makes AudioService play this row once its download
            // finishes. Besides the index it carries the playlist id, the playlist manager's
            // preferences name, the title and a second PendingIntent that reloads the list from
            // PLAYLIST_FILENAME, so the service can rebuild the playlist even when this screen is
            // gone.
            case MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK: {
                if (this.playlist != null) {
                    // get the list item at the selected position
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code: PendingIntents that differ
                        // only in extras count as the same, and with flags 0 an existing one would
                        // be reused with its old extras.
                        int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playTrackIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                        playTrackIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playTrackIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192404_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio192404_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playTrackIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // A null PendingIntent means nothing can be handed to the cache service,
                        // so the user is told instead.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same PendingIntent travels inside the DOWNLOAD intent with
                            // AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // The cached copy is deleted through the bound service when available, otherwise
            // through a DELETE intent to AudioCacheService.
            case MENU_GROUP_DELETE_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && cacheService != null) {
                    // get the list item at the selected position
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // cancel the download of the selected item
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        // True for every group handled above, whatever their inner checks decided; only unknown
        // groups take the superclass's answer.
        return handled;
    }

    /**
     * Records the type and row first, because the dialog callbacks and onRequestPermissionsResult
     * read them later. Without storage access it either shows a rationale dialog or asks directly,
     * using the ringtone type as the request code; with access already granted it sets the sound
     * at once and clears the pending values.
     */
    private void requestRingtonePermissionAndSet(int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingItemPosition = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks for the permission with the stored code; any other button drops
                        // the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio192404.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), okCancelListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog without pressing a button also drops the pending
                        // request.
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);

                // the request code is passed back to onRequestPermissionsResult()
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Maps the type code to the RingtoneManager constant: 1 ringtone, 2 notification,
                // 3 alarm.
                case 1:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestRingtonePermissionAndSet. For
     * example, choosing the alarm entry on row 4 stores position 4 and requests with code 3, and a
     * grant then calls setRingtoneFromTrack(4, TYPE_ALARM). An empty grantResults, which happens
     * when the request is interrupted, is treated like a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later result cannot act on a
        // stale row.
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid row exist,
     * that the item is not a live stream, and that a ringtone is only set on a device with
     * telephony; each failed check shows its own toast. It then starts SetRingtoneService with the
     * item, the playlist folder and the type. A cleared position of -1 fails the index check.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only
                    // TYPE_RINGTONE needs it.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // start the set ringtone service
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager is treated as telephony being present; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types have names here; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of those three
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime WRITE_SETTINGS grant to check, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then offers to open the system screen that grants WRITE_SETTINGS
     * to this package. The outcome comes back to onActivityResult with
     * REQUESTCODE_MANAGE_WRITE_SETTINGS, which continues the flow only if the permission is now
     * granted.
     */
    private void requestWriteSettingsAndSet(int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingItemPosition = index;
        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, REQUESTCODE_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okCancelListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    // check if external media is available: it must be available for read and write
    private static boolean isExternalStorageMounted() {
        // A read-only mount reports a different state, so only writable external storage passes.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * One listener serves both buttons and decides by the button code it receives; the cancel
     * listener covers back-press or a touch outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource.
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

    // the content view of this activity is the audio_main layout
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Order matters here: the content view and controls exist before the list is set up, and the
     * saved state is read before the playlist decision, because it changes the max age of the load
     * request. The playlist is then either built here or requested from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio192404_activity_title);

        // inflate the radio controls into the music controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button found gets this activity as click listener; onClick tells them apart
        // by view id.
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
        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; the value is kept for the rest of this activity's life.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppUtils.getStationId(this);
        }

        // restore the track info state
        boolean gettingTrackInfo;
        // gettingTrackInfo ends up true when the info dialog was open or a lookup was still
        // pending when the state was saved.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            // Puts the last title back into the view as well as into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These restore the refresh item's state for the next onCreateOptionsMenu and the
            // expandable flag for onRestart and onStop.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a rotation recreates the activity with a saved Bundle, so autoPlayOnStart is
        // false and nothing restarts; an intent with fromNotification true suppresses auto-play as
        // well.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the playlist manager is idle, either ask it to load the saved list or build the
        // list right here from the resources.
        if (!Radio192404_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192404_track_types, R.array.Radio192404_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 86400000 ms is 24 hours; when track info was showing or being
                // fetched, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // build the playlist from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable resources become a playlist directly, with automatic expansion,
                // the saved shuffle mode, repeat off and the class name as id.
                builder.folder = "Radio192404/radio_playlist_46";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio192404_track_files,
                        R.array.Radio192404_track_titles, R.array.Radio192404_track_descriptions,
                        R.array.Radio192404_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its result will arrive through
            // PlaylistManagerReceiver and only the refresh flags and animation are set here. After
            // a recreation the saved flags are kept as they are.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192404_track_types, R.array.Radio192404_track_files);
            }
            if (Radio192404_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 equals 0xffffffff, so applyToolbarColor takes the toolbar theme's primary color here.
        applyToolbarColor(-1);
    }

    /**
     * Back from the write-settings screen: if the grant now holds and a request is pending, the
     * flow continues to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemPosition != -1) {
                    requestRingtonePermissionAndSet(permissionRequestCode, pendingItemPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists are refreshed on return. If the manager reports EXPANDED the list
     * is expanded again; if it reports SAVED the saved list is reloaded with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio192404_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // remember the scroll position of the track info view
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Animate menu icon when refreshing data
     */
    private void startRefreshAnimation() {
        // If the menu item does not exist yet, the request is remembered in refreshAnimating and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Stop animating menu icon when done loading
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case, so a later menu build does not restart the animation.
        refreshAnimating = false;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and dropping the brackets when
     * all three are empty; a remote item gets its uri appended, and an item without a title falls
     * back to its uri. For example, title Song with no artist, album Live and year 1999 gives
     * "Song (Live, 1999)". The result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            String titleName = item.title;
            if (titleName != null && titleName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtistInfo = artist != null && artist.length() > 0;
                boolean haveAlbumInfo = album != null && album.length() > 0;
                boolean haveYearInfo = year != null && year.length() > 0;
                title = titleName;
                if (haveArtistInfo || haveAlbumInfo || haveYearInfo) {
                    title += " (";
                    if (haveArtistInfo) {
                        title += artist;
                        if (haveAlbumInfo) {
                            title += ", " + album;
                        }
                        if (haveYearInfo) {
                            title += ", " + year;
                        }
                    } else if (haveAlbumInfo) {
                        title += album;
                        if (haveYearInfo) {
                            title += ", " + year;
                        }
                    } else if (haveYearInfo) {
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
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Play hands the service this screen's playlist and starts at its current index; pause and
     * stop are forwarded only while the service is bound. Prev and next go to the service while it
     * plays this playlist; otherwise they only move the list's current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // play song from the service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // play the current song from the service
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
                if (isPlayingCurrentPlaylist()) {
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
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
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
                break;
            case R.id.indicator_shuffle:
                // If the shuffle mode is currently sequential then turn shuffle on otherwise turn it off
                Playlist.ShuffleMode mode = getPlaylistMode();

                // The current mode comes from getPlaylistMode, which reads the saved preference
                // first, so the toggle follows what was last stored.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // turn on shuffle
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // turn off shuffle
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
            default:
                break;
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; each finished or
     * cancelled lookup removes the progress dialog, so it is built fresh the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and forgets the pending item, so a late
                // result or a state save does not bring the lookup back.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // is the track info task still running?
                        if (trackInfoTask != null) {
                            // cancel the track info task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // remove the progress dialog
                            removeDialog(DIALOG_ID_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_ID_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so a
                                // later save does not record it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the views from the trackInfo fields;
     * for the progress dialog it starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section's heading, line and text are shown only for a non-empty value;
            // setTrackInfo sets artist, album and year to "", so those sections stay hidden for
            // freshly loaded info.
            case DIALOG_ID_TRACK_INFO: {
                // if the dialog is open show the fetched metadata
                if (showingTrackInfo && trackInfoView != null) {
                    // find the title view and show the title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    // find artist views and show the artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // show the artist heading, line and artist text views
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the artist heading, line and artist text views
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // find album views and show the album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // show the album heading, line and album text views
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the album heading, line and album text views
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // find year views and show the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        // show the year heading, line and year text views
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the year heading, line and year text views
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // find shoutcast views and show the fetched SHOUTcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // show the shoutcast heading, line and shoutcast text views
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // hide the shoutcast heading, line and shoutcast text views
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // find description views and show the AudioItem description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // show the description heading, line and description text views
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the scroll position of the track info view
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll lets the text be laid out first, so scrollTo
                                // has content to move over; it runs only when a description is
                                // shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // hide the description heading, line and description text views
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Picks the lookup by item kind: live streams are queried remotely, assets through
            // their file descriptor and other items as streams. Each task's listener later reports
            // back to this activity, and every path either starts a task and returns or posts the
            // dialog change.
            case DIALOG_ID_PROGRESS: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // A live stream whose uri matches lastBadHtml is not queried again and goes
                    // straight to the info dialog with StreamInfo.empty().
                    if (audioItem.type.isLiveStream()) {
                        // only query the stream if it hasn't been found to be bad before
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            Radio192404TrackResolveListener remoteInfoTaskCallback = new Radio192404TrackResolveListener(this, audioItem);

                            // create and execute a remote information task to load the information
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoTaskCallback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                            return;
                        }
                        onTrackInfoLoaded(audioItem, StreamInfo.empty());
                        return;
                    }

                    pendingTrackInfoItem = audioItem;
                    Radio192404TrackInfoLoadListener trackInfoTaskCallback = new Radio192404TrackInfoLoadListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        // create and execute an asset info task to load the information
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String uri = audioItem.uri;

                            // include the playlist folder, if it's specified
                            String folder = playlist != null ? playlist.folder : "Radio192404/radio_playlist_46";
                            // Example: folder Radio192404/radio_playlist_46 and uri a.mp3 give
                            // Radio192404/radio_playlist_46/a.mp3; a null or empty folder leaves
                            // the uri alone.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                            // open the asset file descriptor and obtain the selected item's metadata
                            assetInfoTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Posting lets the progress dialog's preparation finish before that
                            // dialog is removed and the info dialog is shown.
                            if (handler != null) {
                                // show the track info without metadata
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_PROGRESS);
                                        setTrackInfo(audioItem, StreamInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // create and execute a stream info task to load the information
                    StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskCallback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(audioItem.uri);
                    return;
                }
                // With no pending item, the progress dialog is removed once this preparation has
                // returned, and any leftover task is cancelled.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // nothing to load, remove the progress dialog
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                            }
                            removeDialog(DIALOG_ID_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Completion callback for the lookups. The task and pending item are cleared at once, so a
     * state save in between does not restart the lookup, while the dialog swap is posted to the
     * handler's thread.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_PROGRESS);
                    setTrackInfo(audioItem, metadata);
                    // A new track's info always starts at the top, whatever the earlier offset
                    // was.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * StreamInfo.empty() is the marker for no metadata and is compared by identity. For it, only the
     * item's title and description are shown.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item's title, a blank line and the
            // song title; otherwise it is just the item's title.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + crlf + crlf + metadata.getSongTitle() : audioItem.title;
            // Five lines: online or offline (online for any nonzero status), current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each formatted through its
            // string resource.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crlf)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(crlf)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(crlf)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(crlf)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        // Artist, album and year are emptied here for every item, so onPrepareDialog hides those
        // sections.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the trackInfo
     * fields each time it is shown.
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
     * The share item is either promoted to an always-shown action with an icon or removed. The
     * refresh item is kept only when refreshNeeded, and a recorded animation request is started
     * now that the item exists. The final call is the three-argument onCreateOptionsMenu of
     * MivorioActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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

        if (refreshNeeded) {
            // get menu item so it can be stopped from animating when data is loaded
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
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

    /**
     * Share prefers the service's now-playing text (ignoring the no_track text) plus the uri for
     * remote items, then the local current item, then the app name. Repeat entries count as
     * handled only with a playlist; the shuffle entries apply their mode but return false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildListeningText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The scroll position is saved before expanding, so restoreScrollPosition can return
            // the list to it when the expanded playlist arrives.
            case R.id.refresh: {
                // refresh the items in the list
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name in the app
     * preferences under PLAYLIST_REPEAT_MODE with a synchronous commit, and shows a toast only
     * when a message is given; the options-menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the repeat mode.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and stores the enum name that getPlaylistMode reads back for new playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        // Save the shuffle mode.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The toast is created once and only its text changes, so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private void showToast(String toastMessage) {
        // show the Toast notification
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Callers pass a uri. True when it is non-null and differs from lastBadHtml; null always gives
     * false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * 0xffffffff is treated as no vibrant color and leaves the controls' background unchanged. The
     * text color then goes to applyToolbarColor, where the same value selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
        // change the background of the music controls to the vibrant color
        if (vibrantColor != 0xffffffff) {
            toolbarSwatchColor = vibrantColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // change the button and text colors to the vibrant text color or the theme value
        applyToolbarColor(vibrantTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192404_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event": the lowercased "Radio" followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background pass that brings the cache service's per-item records in line with the files on
     * disk and with the service's playback, for every row of the activity's playlist. It works
     * through its activity field and returns whether any record changed, so onPostExecute redraws
     * the list only then. Each loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio192404 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean isWifiConnected = NetworkState.isWifi();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // get the track currently playing
                    boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, comparing against AudioItem.empty()
                    // means no row is treated as the current track.
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.isDownloaded(key)) {
                                // ensure that a downloaded item exists on the file system
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                // A record marked cached keeps that mark only when Wi-Fi is
                                // connected and the named file exists in the cache folder;
                                // otherwise it is unmarked.
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (isWifiConnected && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        isCached = true;
                                    }
                                    if (!isCached) {
                                        this.activity.cacheService.setItemCached(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record not yet marked cached becomes cached
                                    // when its file is found, and otherwise returns to NONE so it
                                    // can be downloaded again.
                                    boolean isCached = false;
                                    if (isWifiConnected && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        isCached = true;
                                    }
                                    if (isCached) {
                                        this.activity.cacheService.setItemCached(key, true);
                                    } else {
                                        // reset the cache state so it can be downloaded again
                                        this.activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are enqueued again while downloads are allowed; a
                                // row left in PLAYING or STREAMING that is not the service's
                                // current track is set to STOPPED.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !sameTrack) {
                                        this.activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track becomes STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if (isSamePlaylist && sameTrack) {
                                // update the state of the current track
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // update the states of the cached items
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;

                            // if there's a cache item check if we need to change its state
                            if (this.activity.cacheService.isDownloaded(key)) {
                                // ensure that a downloaded item exists on the file system
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (isWifiConnected && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        isCached = true;
                                    }
                                    if (!isCached) {
                                        this.activity.cacheService.setItemCached(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (isWifiConnected && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        isCached = true;
                                    }
                                    if (isCached) {
                                        this.activity.cacheService.setItemCached(key, true);
                                    } else {
                                        this.activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean aBoolean) {
            // Redraws only after a finished run that changed something, and only while the list
            // exists.
            if (!isCancelled() && aBoolean && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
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
     * Preferences file for the shuffle and repeat modes, separate from the activity-private
     * getPreferences file that holds the scroll position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the service
     * is started, so the SAVE action finds it; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        // request the playlist manager to save the playlist to a persistent file
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.action.SAVE", null, this, Radio192404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio192404_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, after which PlaylistManagerReceiver installs the
     * list, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        // request the playlist manager to load the saved playlist
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.action.LOAD", null, this, Radio192404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Uses the saved name first, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. A stored string that is not a ShuffleMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAppPreferences().getString(PLAYLIST_SHUFFLE_MODE, null);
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

    /**
     * Request the playlist manager to expand the playlist
     */
    private void expandPlaylist() {
        // Publishes an empty template playlist with this screen's folder, modes and id, then asks
        // the manager to fill it from the four resource arrays and save it afterwards. The result
        // arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the
        // refresh animation started here.
        Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192404_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // identify the playlist with a unique key
        builder.folder = "Radio192404/radio_playlist_46";

        // set the remaining playlist properties and build the playlist
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio192404_PlaylistManager.setCurrentPlaylist(builder.build());

        // pass the track resources to expand
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192404_track_files);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192404_track_titles);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192404_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192404_track_types);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // start refresh
        startRefreshAnimation();
    }

    /**
     * Call to refresh the Playlist if the View has been created
     */
    private void refreshPlaylistView() {
        // Creates the adapter on first use and otherwise swaps the playlist into it, restores the
        // saved scroll position and runs any pending auto-play. Auto-play needs both a playlist
        // and a bound service; while either is missing the flags stay set and onServiceConnected
        // repeats the check.
        if (recyclerView == null) {
            return;
        }

        // create a new list adapter if the recycler View has none
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192404));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll the list back to the previous position
        restoreScrollPosition();

        // auto-play a track if requested
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only while the service is stopped, or is paused on a
                // different playlist. Otherwise the requested index is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // play the selected item
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is used once, whether or not it played.
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // play the first track
                    playTrack(0);
                }
            } else {
                // Neither an index nor a start request is pending, so the flags are left as they
                // are.
                return;
            }

            // Reached after an auto-play check, so a later refresh or reconnection does not start
            // playback again.
            autoPlayOnStart = false;
        }
    }

    private void restoreScrollPosition() {
        // Falls back to row 0 when no position was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // get the saved list index
            int index = prefs.getInt(LIST_SCROLL_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (NO_POSITION), together with the
     * playlist's player state name and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void saveScrollPosition() {
        // get the scroll position of the list if it's available
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }

            // save the scroll position so it can be used to reposition the list
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_SCROLL_POSITION, firstItemIndex);
                    if (playlist != null) {
                        edit.putString(PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only; it says nothing about whether the service is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Updates the controls only while the service holds this screen's playlist. The title is
     * rewritten only when trackTitleView is null, which playTrack and onStop arrange. The time
     * shows the formatted position or 0:00, and while playing, progressUpdater is scheduled one
     * second later.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                // update the currently playing information: title and time
                if (audioService.hasTrack()) {
                    // update the currently playing title
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update the time View
                    int position = audioService.getPosition();
                    setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // keep updating the time
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // show the default time
                    setTimeText("0:00");
                }

                // update the play and pause buttons visibility
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Installs newPlaylist in the service, carrying over the service's position when the service's
     * list is the same playlist but no longer matches ours. The service's index is kept if it
     * still points at the service's current item; otherwise that item is searched in newPlaylist
     * by identity and then by uri. For example, if index 5 no longer holds the playing item and
     * that item sits at 7 in the new list, the current index becomes 7. A service list from
     * another playlist makes it return unchanged.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // find the index of the track the audio service is playing
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list also takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The view is forced visible as the timer starts, so the blink begins from a shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service plays this screen's
     * playlist, play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isManagedAndPlaying = playing && isPlayingCurrentPlaylist();

        // update the visibility of the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isManagedAndPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // update the visibility of the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isManagedAndPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text survives through the saved
     * state.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        // update the currently playing title
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setTimeText(String message) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(message);
        }
    }

    /**
     * Updates the time text, and the seek bar once it has been found, from the service's position,
     * then reposts itself one second later for as long as the service reports playing. A position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // update the position in the seek bar and in the current time TextView
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // keep updating only while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // update the position in the current time TextView
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    // keep updating only while playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops the lookup and the blink timer and drops the service reference before the superclass
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        // cancel the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // clear the pending track info item
        pendingTrackInfoItem = null;

        // clear the audio service reference
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Saves the list position on every pause, so a later restoreScrollPosition can bring the list
     * back.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save the scroll position so it can be used to reposition the list
        saveScrollPosition();

        // Cleared here, so the flag only reflects a hand-over that comes after this pause.
        retainedForConfigChange = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // called when the activity is recreated for a configuration change
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds if a bind was made or requested, unregisters the
     * three receivers, drops cached views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save the playlist if it has not been saved
        if (this.playlistExpandable && !Radio192404_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // ensure that any cache sync task is aborted
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from the Service if it's bound
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister the broadcast receivers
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

        // clear references to views
        trackTitleView = null;
        seekBar = null;

        // abort any refresh animation that's running
        stopRefreshAnimation();
    }

    /**
     * Reads the player type, binds AudioService with its START action unless a bind is already
     * made or pending, registers the receivers for the audio service, ringtone service and
     * playlist manager broadcasts, and refreshes the controls. Until the connection arrives
     * audioService may still be null, and then the refresh changes nothing.
     */
    @Override
    public void onStart() {
        super.onStart();

        // refresh the player type setting from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the Service if it's not bound
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);

            // bind to the audio Service
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register the audio service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilters = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
            serviceFilters.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilters.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
            serviceFilters.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
            serviceFilters.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
            serviceFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilters);
            }
        }

        // register the set ringtone broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilters = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilters.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            setRingtoneFilters.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilters);
            }
        }

        // register the playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilters = new IntentFilter("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilters.addAction("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilters.addAction("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilters.addAction("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilters.addAction("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.ERROR");
            playlistManagerFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilters);
            }
        }

        // update the now playing info
        updateNowPlaying();
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // don't update the time or play button unless playing the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and start blinking, Stopped resets time and
                // title and blinks, and Paused shows play and stops blinking; the state string
                // must be a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // update title and reset time and progress
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        startBlinking();

                        // clear the status text unless it shows that there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                // update the playlist status indicator view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after any state change so each row's playback indicator
                // follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // update the seek bar position
                if (seekBar != null) {
                    // A position missing from the broadcast reads as 0.
                    int progress = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // show the new now playing text
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped, a new
                // text is blanked unless the current status is already no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // clear this message
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update when the track changes
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // show the error message
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Sets the playlist's current index first, so the service receives the list already pointing
     * at the chosen row. Playback needs an item at that adapter position and a bound service;
     * otherwise only the index changes.
     */
    private void playTrack(int index) {
        // make sure the selected track is the current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // play the selected track using the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);

            // trackTitleView is nulled after this so updateNowPlaying writes the new title.
            startService(intent);

            // make sure the title is rebuilt
            trackTitleView = null;

            // be sure that the Service is bound
            if (!serviceBound) {
                // If the service is not bound yet, the same play intent is used to bind, and the
                // refresh then happens in onServiceConnected.
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // update the now playing info
                updateNowPlaying();
            }
        }
    }

    /**
     * Installs playlists delivered by the playlist manager. For LOADED and EXPANDED,
     * isSamePlaylist is computed against the old list before it is replaced, and is true when the
     * service has no playlist or the same one. The new list gets repeat OFF and the saved shuffle
     * mode, is synced with the service and shown; LOADED also saves it again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the playlist has been loaded, refresh the list information
                AudioService myAudioService = audioService;
                boolean isSamePlaylist = myAudioService != null && ((myAudioService.getPlaylist() == null) || myAudioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist fileLoadedList = Radio192404_PlaylistManager.getCurrentPlaylist();
                if (fileLoadedList != null) {
                    // make the loaded list the current playlist and apply the repeat and shuffle modes
                    playlist = fileLoadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // link the playlist to the audio service
                    syncWithServicePlaylist(playlist);

                    // refresh the playlist
                    refreshPlaylistView();

                    // save the playlist for next time
                    savePlaylistToFile();

                    // reset the playlist in the audio service
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist since no saved one could be loaded
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService myAudioService = audioService;
                boolean isSamePlaylist = myAudioService != null && ((myAudioService.getPlaylist() == null) || myAudioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // an expanded playlist is ready, get it from the playlist manager
                Playlist expandedList = Radio192404_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // refresh the playlist
                    refreshPlaylistView();

                    // reset the playlist in the audio service
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // stop the refresh animation if it's running
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // the playlist has been saved
            } else if ("com.mivorio.dev531981.app502656.Radio192404.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything here, by stopping the refresh animation. A
                // status string that is not a PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // stop the refresh animation if it's running
                            stopRefreshAnimation();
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
                // nothing to report, ringtone has been set
            } else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
                // set ringtone service has encountered an error
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The banner is loaded into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On connection: take the service from the binder's serviceRef, refresh the controls and stop
     * blinking if this playlist is paused. If the service holds a non-empty list that is the same
     * playlist, the screen adopts the service's instance so the rows show its position; if it
     * holds none or an empty one, it gets ours. Then the auto-play rule of refreshPlaylistView
     * runs: only while stopped, or while paused on another playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get the audio Service reference
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // refresh the now playing info
            updateNowPlaying();

            // stop blinking the time if paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // assign the service's playlist to the adapter
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // give the service the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // auto-play a requested track or the first track
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both flags are consumed so the auto-play happens at most once.
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service gets the shared cache file name and merges in this
     * screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get the audio cache Service reference
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // set the current cache file name
            cacheService.setCurrentFilename("audio_cache.dat");

            // load this screen's cache file
            cacheService.loadAndMerge("Radio192404_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * A color of 0xffffffff, including the -1 passed from onCreate, selects the primary color of
     * the toolbar theme when the theme attribute resolves; any other value is used as given. The
     * secondary color is derived from the primary through the theme, the play, pause and stop
     * icons are tinted with SRC_IN, and the title and time text take the primary color.
     */
    private void applyToolbarColor(int color) {
        int newTextColor = color;
        if (newTextColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = newTextColor;
            }
        } else {
            this.primaryColor = newTextColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog ids passed to showDialog and removeDialog, and the request code matched in
     * onActivityResult after the write-settings screen.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_PROGRESS = 3;
    private static final int REQUESTCODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * LIST_SCROLL_POSITION, PLAYER_STATE and CURRENT_TRACK live in the activity's own preferences,
     * the two mode keys in the getAppPreferences file.
     */
    private static final String LIST_SCROLL_POSITION = "listIndex";
    private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Context menu group ids; the first three equal the ringtone type codes used in the permission
     * flow.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int MENU_GROUP_SAVE_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_DOWNLOADED_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_OR_RESUME_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_TRACK = 19;
    /**
     * All orders are 0, so entries appear in the order they are added.
     */
    private static final int MENU_ORDER_RINGTONE = 0;
    private static final int MENU_ORDER_NOTIFICATION = 0;
    private static final int MENU_ORDER_ALARM = 0;
    private static final int MENU_ORDER_SHARE = 0;
    private static final int MENU_ORDER_TRACK_INFO = 0;
}
