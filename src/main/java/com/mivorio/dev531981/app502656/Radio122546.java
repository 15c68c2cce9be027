/*
 * Runs one radio screen: a playlist list, playback controls bound to AudioService and a track-info
 * dialog. The playlist is built from resource arrays or comes from Radio122546_PlaylistManager,
 * whose load and expand broadcasts replace the field and sync it into the service. Playback
 * commands go out as service intents, and the service's broadcasts update title, time and buttons
 * only while it holds this playlist. Track info flows from a context-menu choice through dialog 3,
 * whose preparation starts a background task, into the trackInfo fields that onPrepareDialog
 * copies into dialog 2. Setting a sound chains the write-settings and storage permission steps
 * through the pending fields.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click, item-click and context-menu listener. That is why onCreate sets
 * this on the buttons and updatePlaylistView passes this three times to the AudioListAdapter.
 */
public class Radio122546 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // Request codes for permissions checks
    private static final int RINGTONE_REQUEST_CODE = 1;
    /**
     * The permission request codes also serve as the pending action type. requestRingtoneSet maps
     * 1, 2 and 3 to ringtone, notification and alarm, and the same number goes to
     * ActivityCompat.requestPermissions. onRequestPermissionsResult can therefore switch on it and
     * call setRingtone with the matching RingtoneManager type.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Kept apart from the 1 to 3 codes because it is an activity-result code for the system
     * write-settings screen, not a permission request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Request codes for dialogs
    private static final int INFO_DIALOG_ID = 2;
    /**
     * Showing dialog 3 is what starts a lookup, because its onPrepareDialog reads
     * pendingTrackInfoItem and launches the task. Dialog 2 only displays fields that are already
     * filled by then.
     */
    private static final int GETTING_INFO_DIALOG_ID = 3;

    /**
     * The three receivers below are registered with this app-local manager, which onCreate sets
     * once.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The trackInfo strings hold what dialog 2 shows. showTrackInfo and the asset-failure path in
     * onPrepareDialog write them, and onPrepareDialog reads them on every show.
     * onSaveInstanceState and onCreate carry them across recreation. Package access lets other
     * classes in the package write them too.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Null until dialog 2 has been created once, so both of its readers check it first.
     */
    private View trackInfoView;
    /**
     * Vertical offset of dialog 2's scroll view. It is saved only while dialog 2 is showing,
     * restored with a default of 0 and applied by a posted scrollTo. It is reset to 0 for every
     * new track's info.
     */
    int trackInfoScrollY;
    /**
     * Non-null from the moment a track-info entry is chosen until the lookup ends.
     * onSaveInstanceState stores it under GettingTrackInfo, and onCreate uses its presence to load
     * the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup task for pendingTrackInfoItem, of whichever type onPrepareDialog picked.
     * Cancelling dialog 3 and onDestroy both cancel it, and showTrackInfo and the asset-failure
     * path set it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI that isNewBadHtml treats as already known; a live stream with this URI skips the
     * remote query. It is restored from the LastBad7Html key. volatile makes a write from any
     * thread visible to the next check.
     */
    volatile String lastHtml;
    /**
     * True when the playlist comes through the manager rather than straight from the arrays. In
     * that case onRestart reloads or re-expands it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service exist. It is true only on a
     * fresh launch that did not come from the notification.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Kept so saveScrollPosition can read the first fully visible row and restoreScrollPosition
     * can jump back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null before onCreateOptionsMenu runs and whenever the refresh item is removed, so both
     * spinner helpers test it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved and restored, so a spinner owed before recreation starts once onCreateOptionsMenu has
     * the item again.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the menu keeps its refresh item. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle. It is saved and restored, and the service receiver
     * compares it with the no_track string to decide whether a title should be cleared.
     */
    private String statusText;

    // Non-UI Instance Data
    private Playlist playlist;
    /**
     * Whether dialog 2 should be up. onPrepareDialog fills the dialog only while it is true, the
     * OK button and cancel clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate reads the station id. The value names the app in share text when neither
     * the service nor the playlist gives any text.
     */
    int fallbackTitleResId = -1;
    /**
     * -1 in either field means no ringtone action is waiting. Every permission outcome, granted or
     * not, resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItemId = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused after that.
     */
    private Toast toast = null;
    private int toolbarColor = -536870913; // Just something unique to start
    private int toolbarAccentColor = -536870913; // Just something unique to start
    /**
     * Last swatch colour from onToolbarSwatchReady, painted as the controls' background.
     */
    private int toolbarSwatchColor;

    // Service instance data
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected, and serviceBinding is set when bindService is
     * called. onStop unbinds when either is true, so a bind still waiting for its connection is
     * undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Feature enable/disable
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;

    /**
     * Shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Used by the superclass for analytics. The title comes from a string resource, and the type
     * is the fixed word that also forms getAnalyticsEvent's result.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio122546_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEvent() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * audio_main must contain the recycler, the music_controls stub and contentAdLayout, all of
     * which onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Turns the superclass toolbar on. The two methods after it keep custom window colour handling
     * off and report that this is not a detail activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parentChecker, with the "material" key, whether a parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Gives the superclass the candidate parent class names from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the views, restores saved track-info and status state and reads the launch extras. It
     * then either asks the manager for the playlist or builds it from the resource arrays. The
     * saved flags must be read before the playlist step, because showingTrackInfo and a pending
     * item choose the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio122546_activity_title);
        // The controls are a ViewStub filled with radio_controls. NO_ID as the inflated id makes
        // the inflated root keep the id from its own layout instead of taking the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            // If nothing was inflated, the stub is hidden so the empty area takes no space.
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not yet cached, and every click comes back to
        // onClick.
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

        // The recycler must exist in audio_main, because it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // A vertical LinearLayoutManager; its first fully visible row is what saveScrollPosition
        // stores.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unresolved station id, so the id is read once per instance.
        if (fallbackTitleResId == -1) {
            fallbackTitleResId = AppUtils.getStationId(this);
        }

        // True when a track-info lookup was pending at save time. Here it only forces a maximum
        // age of 0 on the playlist load.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one written in onSaveInstanceState, spelling
            // included.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // Read back as a Parcelable. A non-null item means a lookup was pending when the state
            // was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is the default because the key is written only when dialog 2 was open with its
            // scroll view present.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last status line before the service reconnects and sends new text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored before the menu exists, so onCreateOptionsMenu can start the spinner this
            // flag asks for.
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean hasBroadcast = false;
        if (getIntent() != null) {
            // -1 means no requested track. updatePlaylistView and the service connection play it
            // once and reset it to -1.
            autoPlayTrackIndex = getIntent().getIntExtra("AutoPlayTrack", -1);
            // True when the launch came from the playback notification.
            hasBroadcast = getIntent().getBooleanExtra("fromNotification", false);
        }
        // Autoplay is only for a fresh launch. Recreation after a configuration change, or opening
        // from the notification, must not restart playback.
        autoPlayOnStart = savedInstanceState == null && !hasBroadcast;

        // With no saved playlist, an expandable list is loaded or expanded through the manager.
        // Otherwise the list is built synchronously from the resource arrays.
        if (!Radio122546_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio122546_track_types,
                    R.array.Radio122546_track_files);
            // An expandable playlist always shows the refresh item.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 = 86,400,000 ms, one day. While the track info dialog is open or
                // being fetched, 0 is passed as the maximum age.
                loadPlaylist(showingTrackInfo || gettingInfo ? 0 : 24*60*60*1000);    // 1 day
            } else {
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                // Must match the key used in expandPlaylist.
                plb.folder = "Radio122546/radio_playlist_12";
                plb = plb.fromResources(this,
                    R.array.Radio122546_track_files,
                    R.array.Radio122546_track_titles,
                    R.array.Radio122546_track_descriptions,
                    R.array.Radio122546_track_types);
                plb.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle starts from the saved choice when there is one, while repeat always
                // starts OFF.
                plb.shuffleMode = getShuffleMode();
                plb.repeatMode = Playlist.RepeatMode.OFF;
                plb.id = getClass().getName();
                // The view is filled at once. If audioService is still null, autoplay waits for
                // onServiceConnected.
                playlist = plb.build();
                updatePlaylistView();
            }
        } else {
            // On recreation these flags come from saved state. Only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio122546_track_types,
                        R.array.Radio122546_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner if the manager is still working from before the activity was
            // recreated.
            boolean restartSpinner = Radio122546_PlaylistManager.isExpanding(this);
            if (restartSpinner) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adviewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is loaded into contentAdLayout. onRestart refreshes ads when the playlist is
        // expandable.
        AdManager.loadBanner(this, adviewLayout);

        WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * The request code is the pending action type. A grant calls setRingtone with
     * pendingPermissionItemId and the matching RingtoneManager type. A denial only reaches the
     * reset at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clears the pending action after every result, including codes meant for the superclass.
        pendingPermissionType = -1;
        pendingPermissionItemId = -1;
    }

    /**
     * Only the write-settings screen's return is handled here, and its resultCode is not read;
     * canWriteSettings is asked again instead. The superclass still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                // The user returns from the system settings screen here. If the write permission
                // was granted, the flow continues to the storage-permission step with the action
                // saved earlier.
                if (canWriteSettings()) {
                    // Both pending values must still be set. If either was cleared in the
                    // meantime, nothing continues.
                    if (pendingPermissionType != -1 && pendingPermissionItemId != -1) {
                        requestRingtoneSet(pendingPermissionType, pendingPermissionItemId);
                    }
                } else {
                    // Access was not granted, so the sound-setting flow ends here.
                    pendingPermissionType = -1;
                    pendingPermissionItemId = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the activity refreshes from whatever the manager finished meanwhile: an
        // expanded list is re-expanded, and a saved one is reloaded if it is younger than a day.
        if (playlistExpandable) {
            AdManager.refresh();
            // Any other status leaves the list as it is.
            PlaylistStatus status = Radio122546_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);    // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key that onCreate reads back. GettingTrackInfo is written only while a lookup
     * is pending, so a missing key restores a null item.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live offset replaces the stored one, so recreation reopens dialog 2 at the
                // same place.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService, registers the three receivers and refreshes the controls. onStop
     * undoes each of these steps, so the two methods must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps repeated starts from binding twice while a bind is still waiting
        // for onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action intent names the service and carries the player type for the bind.
            Intent bindIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the value this class uses for every intent and assignment to
            // audioService.playerType.
            bindIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. audioService is only set
            // later, in onServiceConnected.
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so the next onStart registers it again.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Returns at once while the service is not yet connected; onServiceConnected calls it
        // again.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Set only on a configuration-change retain. onPause resets it, so it is true just between
     * those two calls.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. It saves an unsaved expandable playlist, cancels the cache sync, unbinds the
     * service, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saves an expanded playlist that the manager has not saved yet before the activity leaves
        // the screen.
        if (playlistExpandable && !Radio122546_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) ends the sync loop early, and a cancelled task skips its list redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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
        // Dropping the cached views makes the next updatePlaybackUi look them up again and re-set
        // the track title from the service.
        trackTitleView = null;
        seekBar = null;
        // The spinner stops here too. expandPlaylist starts it again if onRestart re-expands.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a track info fetch still running so its callback cannot show a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropping audioService means later uses find no service. blinkTask is stopped so its
        // timer no longer touches the time label.
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Builds each managed dialog once; per-show content comes from onPrepareDialog. Dialog 2 is an
     * AlertDialog around trackInfoView, and dialog 3 is an indeterminate progress dialog the user
     * can cancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            case INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear the flag, so it is not
                                // re-shown after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case GETTING_INFO_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled. With no task, the progress dialog is
                        // left to close by itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG_ID);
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
     * Runs before every show of a managed dialog. For dialog 2 it copies the trackInfo fields into
     * the views. For dialog 3 it starts the lookup for pendingTrackInfoItem: RemoteInfoTask for
     * live streams, AssetInfoTask for bundled assets and StreamInfoTask for any other URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case INFO_DIALOG_ID:
                // Each optional section (artist, album, year, stream status, description) is
                // hidden, with its heading and divider, when its text is null or empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An absent or empty title shows the track_has_no_title text. Unlike
                            // the other sections, the title row is never hidden.
                            String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                            textView.setText(titleText);
                        }

                        // Each section's three views are looked up again on every show and may be
                        // absent from the layout, hence the separate null checks.
                        View textViewHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View textViewLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (textViewHeading != null) {
                                textViewHeading.setVisibility(View.VISIBLE);
                            }
                            if (textViewLine != null) {
                                textViewLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (textViewHeading != null) {
                                textViewHeading.setVisibility(View.GONE);
                            }
                            if (textViewLine != null) {
                                textViewLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Album follows the same show-or-hide rule as artist.
                        textViewHeading = trackInfoView.findViewById(R.id.album_heading);
                        textViewLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (textViewHeading != null) {
                                textViewHeading.setVisibility(View.VISIBLE);
                            }
                            if (textViewLine != null) {
                                textViewLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (textViewHeading != null) {
                                textViewHeading.setVisibility(View.GONE);
                            }
                            if (textViewLine != null) {
                                textViewLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Year uses the same rule. It is a string, so any non-empty text shows.
                        textViewHeading = trackInfoView.findViewById(R.id.year_heading);
                        textViewLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (textViewHeading != null) {
                                textViewHeading.setVisibility(View.VISIBLE);
                            }
                            if (textViewLine != null) {
                                textViewLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (textViewHeading != null) {
                                textViewHeading.setVisibility(View.GONE);
                            }
                            if (textViewLine != null) {
                                textViewLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // trackInfoShoutcast holds the multi-line status text built by
                        // showTrackInfo, so this section only appears for a live stream that
                        // returned stream info.
                        textViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        textViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (textViewHeading != null) {
                                textViewHeading.setVisibility(View.VISIBLE);
                            }
                            if (textViewLine != null) {
                                textViewLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (textViewHeading != null) {
                                textViewHeading.setVisibility(View.GONE);
                            }
                            if (textViewLine != null) {
                                textViewLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // The description is the last section and the only one that restores the
                        // scroll offset.
                        textViewHeading = trackInfoView.findViewById(R.id.description_heading);
                        textViewLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (textViewHeading != null) {
                                textViewHeading.setVisibility(View.VISIBLE);
                            }
                            if (textViewLine != null) {
                                textViewLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The offset is applied only inside this branch. With no
                                // description, the dialog keeps its default scroll position.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after layout. A scrollTo before
                                    // the text is measured would be clamped to 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (textViewHeading != null) {
                                textViewHeading.setVisibility(View.GONE);
                            }
                            if (textViewLine != null) {
                                textViewLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case GETTING_INFO_DIALOG_ID:
                // Each branch either stores one task in trackInfoTask, so cancelling dialog 3 or
                // onDestroy can stop it, or ends the lookup directly.
                if (pendingTrackInfoItem != null) {
                    // Live streams are queried remotely unless their URI is the one recorded in
                    // lastHtml. In that case the dialog opens at once with empty stream info.
                    if (pendingTrackInfoItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingTrackInfoItem.uri)) {
                            final AudioItem item = pendingTrackInfoItem;
                            // The listener receives the item, so the result is shown for the track
                            // that was asked about.
                            trackInfoTask = new RemoteInfoTask(new TrackResolveListener(this, item));
                            trackInfoTask.execute(pendingTrackInfoItem.uri);
                        } else {
                            showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingTrackInfoItem;
                        final TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
                        // A bundled asset is opened as an AssetFileDescriptor on this thread
                        // before the task runs.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                String fileUri = item.uri;
                                String folder = playlist != null ? playlist.folder : "Radio122546/radio_playlist_12";
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileUri = folder + "/" + item.uri;
                                }
                                // openFd throws an IOException when the path does not exist or the
                                // asset is stored compressed.
                                AssetFileDescriptor afd = getAssets().openFd(fileUri);
                                trackInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clearing both fields first means onSaveInstanceState stores no
                                // pending item and dialog 3's cancel finds no task.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // Posted rather than run inline so the dialog change happens
                                    // after onPrepareDialog returns.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // dismissDialog keeps dialog 3's instance for reuse;
                                            // the other lookup endings use removeDialog.
                                            dismissDialog(GETTING_INFO_DIALOG_ID);

                                            // Same values as a lookup with no result: title and
                                            // description come from the item, and every other
                                            // field is empty.
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read from its URI by StreamInfoTask, which reports
                            // to the same callback.
                            trackInfoTask = new StreamInfoTask(callback);
                            trackInfoTask.execute(pendingTrackInfoItem.uri);
                        }
                    }
                } else {
                    // Nothing to fetch, so the progress dialog is closed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(GETTING_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Inflates the menu, then removes share and refresh when they are not wanted. refreshMenuItem
     * is captured here so the spinner helpers can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is off, the share item is removed entirely instead of hidden.
        if (shareActionAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // This sets up the menu item for refresh/stop as needed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up a refresh that started before the menu existed, such as one begun in
            // onCreate or restored from saved state.
            if (refreshProgressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Any item that leaves handled false is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item never scrolls the list here; it always shows the no_current_track
                // toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The row position is saved first, so the expanded list comes back to it through
                // restoreScrollPosition.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat changes need a playlist. Without one, the item goes to the
                    // superclass.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing title plus the item's link. The local current
                // track is used only when the service has no track, and the fallback app title
                // when both give no text.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track text is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // Only remote items add their URI. For example, text "Song" and a remote item
                    // give the listening_to text for Song, then a space and the item's URI.
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already applies the listening_to format.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing found, the share text names the app through fallbackTitleResId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The action and class come from the bound service, and the command is sent
                    // with startService rather than a direct call.
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service whenever it is bound,
     * while prev and next go to it only while it holds this playlist. The indicators cycle the
     * shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist and player type 3 before the play intent, so
                // it plays the list shown here.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackNumber = 0;
                // Starts from the local current index, which prev and next move while the service
                // is playing something else.
                if (playlist != null) {
                    trackNumber = playlist.getCurrentIndex();
                }
                // If no track is selected the index can be -1, and it is sent as is.
                i.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackNumber);
                i.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                startService(i);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // only the local cursor moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Without a playlist there is nothing to move, so only a toast appears.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String toastText = null;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(shuffleMode, toastText);
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or mode
            // counts as OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            String toastText = null;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    break;
            }
            setRepeatMode(mode, toastText);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist index is set before the adapter lookup. Nothing is sent to the service unless
     * the adapter has an item there and the service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The service gets this playlist and the index in the same step, so the index refers
            // to these rows.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, Radio122546.this, audioService.getClass());
            i.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
            startService(i);
            // Dropping the cached title view makes updatePlaybackUi set the title again from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent when the service is not bound yet.
                bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are not tracks and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row index as its item id and the action as its group id, and
     * onContextItemSelected reads both. An invalid index gets no entries, and a null item gets a
     * generic header and no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_ITEM_GROUP, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone also needs a phone; notification and alarm sounds do not.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(RINGTONE_ITEM_GROUP, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(NOTIFICATION_ITEM_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ALARM_ITEM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(SHARE_ITEM_GROUP, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Group ids name the action of a context-menu entry. Groups 1 to 3 share their numbers with
     * the permission request codes, and the switch passes each one's code explicitly.
     */
    private static final int RINGTONE_ITEM_GROUP = 1;
    private static final int NOTIFICATION_ITEM_GROUP = 2;
    private static final int ALARM_ITEM_GROUP = 3;
    private static final int SHARE_ITEM_GROUP = 4;
    private static final int AUTOPLAY_DOWNLOAD_ITEM_GROUP = 11;
    private static final int DOWNLOAD_ITEM_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_ITEM_GROUP = 13;
    private static final int STREAM_ITEM_GROUP = 14;
    private static final int PLAY_TRACK_ITEM_GROUP = 15;
    private static final int PAUSE_TRACK_ITEM_GROUP = 16;
    private static final int STOP_TRACK_ITEM_GROUP = 17;
    private static final int RESET_TRACK_PROGRESS_ITEM_GROUP = 18;
    private static final int REMOVE_DOWNLOAD_ITEM_GROUP = 19;
    /**
     * Group ids must stay distinct because onContextItemSelected switches on them.
     */
    private static final int TRACK_INFO_ITEM_GROUP = 6;
    /**
     * A menu item with this id is passed to the superclass without any group handling.
     */
    private static final int ITEM_ID_NONE = -1;

    /**
     * The context menu item id carries the track index and the group id carries the action, as set
     * up in buildTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != ITEM_ID_NONE) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case RINGTONE_ITEM_GROUP:
                    if (ringtoneAllowed) {
                        // Setting a sound takes two permissions in turn: system settings write
                        // access first, then external storage write. The chosen index travels
                        // through pendingPermissionItemId across both prompts.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                        } else {
                            // With write access already granted, the flow skips the settings
                            // screen and goes straight to the storage check.
                            requestRingtoneSet(RINGTONE_REQUEST_CODE, index);
                        }
                    }
                    break;
                case NOTIFICATION_ITEM_GROUP:
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                        } else {
                            requestRingtoneSet(NOTIFICATION_REQUEST_CODE, index);
                        }
                    }
                    break;
                case ALARM_ITEM_GROUP:
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                        } else {
                            requestRingtoneSet(ALARM_REQUEST_CODE, index);
                        }
                    }
                    break;
                case SHARE_ITEM_GROUP:
                    // Shares the chosen row rather than the service's current track.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String shareText = buildNowPlayingText(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case TRACK_INFO_ITEM_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The item must be set before showDialog. Dialog 3's onPrepareDialog
                            // reads it to start the lookup and closes the dialog when it is null.
                            pendingTrackInfoItem = track;
                            showDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case AUTOPLAY_DOWNLOAD_ITEM_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Downloads skip live streams and items that are not downloadable, with no
                        // message.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Two separate request codes keep the play and load PendingIntents
                            // from matching each other. PendingIntent equality ignores extras, so
                            // a shared code would reuse one intent's extras for the other.
                            int requestCode = RequestCodes.next();
                            Playlist plist = playlist;
                            String title = track.title;
                            Intent streamIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, Radio122546.this, AudioService.class);
                            streamIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
                            streamIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
                            if (plist != null) {
                                streamIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", plist.id);
                            }
                            streamIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio122546_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                streamIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
                            }
                            // The load intent is carried inside the play intent so the service can
                            // reload this playlist from its JSON file when the download finishes.
                            Intent loadIntent = Radio122546_PlaylistManager.createLoadIntent(this, "Radio122546_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            streamIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingStreamIntent = PendingIntent.getService(this, requestCode, streamIntent, 0);
                            if (pendingStreamIntent != null) {
                                // With the cache service bound, the download is started directly.
                                // Otherwise the same request goes through an intent and the cache
                                // service is started for it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, pendingStreamIntent);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", track.uri);
                                    i.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pendingStreamIntent);
                                    startService(i);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_ITEM_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A plain download is enqueued on the bound cache service, or sent as
                            // a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", track.uri);
                                i.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_ITEM_GROUP:
                    // Cancelling needs the bound cache service. Without it, the choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case REMOVE_DOWNLOAD_ITEM_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            } else {
                                // Without the bound cache service, a DELETE intent asks
                                // AudioCacheService to remove the cached copy.
                                Intent i = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", track.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                case STREAM_ITEM_GROUP:
                // Stream and play both go through playTrack, which hands the index to the service.
                case PLAY_TRACK_ITEM_GROUP:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_TRACK_ITEM_GROUP:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the service's current track of this same
                        // playlist. Other rows are ignored.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case STOP_TRACK_ITEM_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case RESET_TRACK_PROGRESS_ITEM_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean restartViews = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the track the service is on, the player is reset as well as the
                        // stored progress. For any other track, only the cache's progress is
                        // cleared, and the list is redrawn only when that was possible.
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            restartViews = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                restartViews = true;
                            }
                        }
                        if (restartViews) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups, such as entries added by the superclass, are passed on to
                    // it.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a check above skipped the action.
        return true;
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so this check
     * always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE, as
     * on a Wi-Fi-only device, returns false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Stores the action and index first, then asks the user to allow changing system settings. OK
     * opens the system screen for this package, whose return reaches onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE. Cancel or back clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionItemId = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener actionClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    // The same listener serves the negative button, so Cancel lands here.
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItemId = -1;
            }
        };
        showPermissionDialog(message, actionClickListener, cancelListener);
    }

    /**
     * Grants go straight to setRingtone. Without the storage permission, a rationale dialog is
     * shown first when Android asks for one, and otherwise the system prompt. The result arrives
     * in onRequestPermissionsResult under the same code.
     */
    private void requestRingtoneSet(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionItemId = index;
        boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            // This is true after an earlier denial, so the user first sees why the storage
            // permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener actionClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionType, which equals requestCode because
                                // both were set at the top. The result comes back through
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio122546.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItemId = -1;
                    }
                };
                showPermissionDialog(message, actionClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Already granted, so the sound is set now and onRequestPermissionsResult is not
            // involved.
            if (requestCode == RINGTONE_REQUEST_CODE) {
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            } else if (requestCode == NOTIFICATION_REQUEST_CODE) {
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            } else if (requestCode == ALARM_REQUEST_CODE) {
                setRingtone(index, RingtoneManager.TYPE_ALARM);
            }
            // The synchronous path finishes the action here, so the pending fields are not left
            // set.
            pendingPermissionType = -1;
            pendingPermissionItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. The cancel listener covers a
     * dialog closed without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener actionClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog permissionDialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionClickListener)
                .setNegativeButton(android.R.string.cancel, actionClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        permissionDialog.show();
    }

    /**
     * Checks run in order: mounted storage, a valid index, not a live stream, and, for ringtones
     * only, telephony. Each failure shows a toast and sends nothing to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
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
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // 1 is RingtoneManager.TYPE_RINGTONE. Notification and alarm sounds are still
                // allowed without telephony.
                if (!hasTelephony() && type == 1) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The folder goes with the item because asset URIs are relative to it, as in
                // onPrepareDialog.
                intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Cases follow the RingtoneManager constants: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and
     * TYPE_ALARM is 4. Any other value throws, so callers must pass only these.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Hands the manager an empty playlist with the same key, id and modes as the one built in
     * onCreate. The key must stay the same in both places for the two to be treated as one
     * playlist. The resource arrays travel as ids, and the manager saves after expanding.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio122546_PlaylistManager.class);
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(Radio122546.this);
        plb.folder = "Radio122546/radio_playlist_12";
        plb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = Playlist.RepeatMode.OFF;
        plb.id = getClass().getName();
        Playlist plist = plb.build();
        // Set before startService, so the manager's static pending playlist is in place before the
        // intent is handled.
        Radio122546_PlaylistManager.setCurrentPlaylist(plist);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio122546_track_files);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio122546_track_titles);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio122546_track_descriptions);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio122546_track_types);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME",
                "Radio122546_playlist.json");
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop.
        startRefreshAnimation();
    }

    /**
     * If the menu has not been built yet, this only records the request. onCreateOptionsMenu then
     * starts the spinner once the refresh item exists.
     */
    private void startRefreshAnimation() {
        boolean restartSpinner = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            restartSpinner = false;
        }
        // True means "still owed a spinner". It is false once the action view is expanded, and
        // stopRefreshAnimation always clears it.
        refreshProgressActive = restartSpinner;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * The adapter is created once and later only given the new playlist, so the RecyclerView keeps
     * its scroll state.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // First call only: the adapter gets this activity as its three listeners, plus the row
            // layout for this screen.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio122546));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row is applied after the adapter holds the new playlist, so the position
        // refers to the new rows.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist). A stopped service always
                // gets the track, and a paused one only when it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                // Both autoplay requests are cleared after one attempt, even when the condition
                // above skipped playback, so a later list refresh does not start a track.
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * One preferences file holds PLAYLIST_MODE and REPEAT_MODE. Its name is fixed, so any class
     * that opens that name shares these values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved choice, else the local playlist's mode, else the service's, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // savedMode is what setPlaylistMode stored. valueOf throws when it is not a ShuffleMode
        // constant.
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
     * Reads listIndex from this activity's own preferences, 0 when never saved, and jumps there
     * without animation.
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
     * NO_POSITION, for an empty or not yet laid out list, is stored as 0. commit writes
     * synchronously before the activity pauses.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Only a fully visible row counts. A half-visible top row is skipped, so the next row
            // is what gets restored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        // When a playlist exists its playerState must be non-null, because name()
                        // is called on it.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, even when paused or stopped, not only
     * while it plays.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The empty body means the superclass's version is not called when the user leaves with Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The mode is applied to both the service and the local playlist, then kept under REPEAT_MODE
     * in the shared AudioActivity preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoStatusText) {
        if (audioService != null) {
            // Both the service's playlist and the local one get the mode, since they may be
            // different objects.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        // Menu items pass null and get no toast; only the indicator button passes text.
        if (infoStatusText != null && infoStatusText.length() > 0) {
            showToast(infoStatusText);
        }
    }

    /**
     * The service's playlist gets the mode as well, since it can be a different object from the
     * local one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String infoStatusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist actualPlaylist = null;
        if (audioService != null) {
            actualPlaylist = audioService.getPlaylist();
        }
        if (actualPlaylist != null) {
            actualPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (infoStatusText != null && infoStatusText.length() > 0) {
            showToast(infoStatusText);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of stacking new toasts.
     */
    private void showToast(String infoStatusText) {
        if (infoStatusText != null && infoStatusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio122546.this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(infoStatusText);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file. It answers with PLAYLIST_LOADED, which
     * replaces the playlist, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. Callers
     * pass one day or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent i = new Intent(
                "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.action.LOAD",
                null, this,
                Radio122546_PlaylistManager.class);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122546_playlist.json");
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(i);
    }

    /**
     * The playlist reaches the manager through its static slot, which is set just before the SAVE
     * intent. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.action.SAVE",
                null, this,
                Radio122546_PlaylistManager.class);
        i.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122546_playlist.json");
        Radio122546_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Brings the given playlist in line with the one the audio service is playing
    private void syncPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // oldPlaylist is the service's current list. It is compared both with the field and
            // with newPlaylist.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches the field, the index step is skipped. If it is
                // a different playlist from newPlaylist, the method returns without giving
                // newPlaylist to the service.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item at that index is the
                    // item the service reports as current. Otherwise the current item is searched
                    // for in newPlaylist, first as an item and then by URI, and the result can
                    // still be -1.
                    int oldCurrentIndex = oldPlaylist.getCurrentIndex();
                    if (oldCurrentIndex == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(oldCurrentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem oldCurrentItem = audioService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            oldCurrentIndex = newPlaylist.indexOf(oldCurrentItem);
                            if (oldCurrentIndex == -1) {
                                oldCurrentIndex = newPlaylist.indexOfUri(oldCurrentItem.uri);
                            }
                        } else {
                            oldCurrentIndex = -1;
                        }
                    }
                    // The index is applied only when valid for newPlaylist, so a track missing
                    // from the reloaded list leaves newPlaylist's own current index untouched.
                    if (newPlaylist.isValidIndex(oldCurrentIndex)) {
                        newPlaylist.setCurrentIndex(oldCurrentIndex);
                    }
                }
                // Copies the player state whenever the service already had a playlist, even when
                // the position above was left alone.
                newPlaylist.playerState = audioService.getState();
            }
            // Apart from that early return, the service always ends up holding newPlaylist with
            // player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or a file name. Otherwise it is true only when the file
     * exists at the service's cache path.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * activity must be set before execute, since doInBackground reads it without a null check. The
     * task returns TRUE when any cache entry changed, so the list is redrawn once at the end.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio122546 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // With no playlist or no cache service, nothing is checked and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache files are checked only on Wi-Fi. Off Wi-Fi every "exists" test is false,
                // so cached items are marked uncached and downloaded ones reset to NONE.
                boolean allowCacheRead = NetworkState.isWifi();
                boolean allowCacheWrite = NetworkState.isDownloadAllowed();

                // With the service bound, play states are also brought in line with playback.
                // Without it, only the cached flags are fixed.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and the later checks also require samePlaylist, so no row is treated as
                    // current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Stops early once cancel(true) is called from onStop.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only downloaded entries are checked here; the others keep their
                            // stored state.
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cache = activity.audioCacheService.getCacheItem(itemUri);
                                if (cache.cached) {
                                    boolean exists = allowCacheRead && activity.cacheFileExists(cache.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemCached(itemUri, false);
                                        result = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = allowCacheRead && activity.cacheFileExists(cache.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemCached(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                // With downloads blocked, a QUEUED entry falls to the else branch
                                // and is left alone, since it is neither PLAYING nor STREAMING.
                                if (allowCacheWrite && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark left on a track other than the
                                    // service's current one is reset to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!samePlaylist || !isCurrent)) {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's state follows the live service whether or not it
                            // was downloaded. Playing gives STREAMING or PLAYING, and paused gives
                            // PAUSED.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // When the current track is neither playing nor paused, its
                                    // stored state is left as it was.
                                    continue;
                                }
                                // Setting the state counts as a change, so the list is redrawn at
                                // the end.
                                activity.audioCacheService.setItemState(itemUri, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                boolean dirty = false;
                                CacheItem cache = activity.audioCacheService.getCacheItem(itemUri);
                                if (cache.cached) {
                                    boolean exists = allowCacheRead && activity.cacheFileExists(cache.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemCached(itemUri, false);
                                        dirty = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = allowCacheRead && activity.cacheFileExists(cache.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemCached(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                if (dirty) {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object oResult) {
            // doInBackground always returns a Boolean, so the unboxing never meets null.
            boolean result = (Boolean)oResult;
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Turns the service's broadcasts into screen changes. State changes update buttons, blinking
     * and progress, and position ticks move the seek bar and time. Now-playing text and errors go
     * to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different playlist, so its state
            // never shows on this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name, so STATE_CHANGED must carry
                // a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            // The title shows the service's text as soon as preparation starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // The time returns to 0:00 because a track is starting from its beginning.
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real track title is cleared, but the "no track" text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also starts the position ticker while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused blinks the time label until another state stops it.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar may be missing, in which case only the time text moves.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    // A missing SEEK_POSITION extra counts as 0, so the bar and label show the
                    // start.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. A title arriving while the service is
                // stopped is blanked unless the status already reads "no track".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the field, is synced
     * with the service and shown. A failed load starts an expand, and an ERROR_EXPANDING status
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean startPlaying;

            if ("com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the previous playlist. It is true when the service has no playlist or
                // already plays this one.
                startPlaying = audioService != null && (
                        audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) || audioService.getPlaylist() == null);
                // Repeat is reset to OFF on every load, while shuffle keeps the saved choice.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result from the manager leaves the old playlist and the list unchanged.
                Playlist oldUnmodifiedPlaylist = Radio122546_PlaylistManager.getCurrentPlaylist();
                if (oldUnmodifiedPlaylist != null) {
                    playlist = oldUnmodifiedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistState runs before updatePlaylistView, so the list is drawn with
                    // the service's current index.
                    syncPlaylistState(playlist);
                    updatePlaylistView();
                    // Only the loaded path saves straight away. The expanded path relies on the
                    // manager's own save-after-expanding flag.
                    savePlaylist();
                    if (startPlaying) {
                        // audioService is non-null here, because startPlaying requires it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are refreshed for the new playlist, and blinking resumes if the
                    // service was paused on it.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a fresh expand, which the manager saves afterwards
                // because expandPlaylist sets SAVE_AFTER_EXPANDING.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the immediate save and the blink check.
                startPlaying = audioService != null && (
                        audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) || audioService.getPlaylist() == null);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist oldUnmodifiedPlaylist = Radio122546_PlaylistManager.getCurrentPlaylist();
                if (oldUnmodifiedPlaylist != null) {
                    playlist = oldUnmodifiedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    updatePlaylistView();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never stays up
                // after an expand finishes.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app502656.Radio122546.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws on a name it does not know, so the status extra must be
                    // a PlaylistStatus constant name.
                    PlaylistStatus statusId = PlaylistStatus.valueOf(status);
                    switch (statusId) {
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
     * Used by onStart and playTrack to bind, and by onStop to unbind.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Gets the service through the binder's serviceRef. audioService can still be null
            // after this, so each use below checks it.
            audioService = ((ServiceBinder<AudioService>) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without autoplay. If it already plays the
                // same playlist, that object is adopted so the activity and the service share one
                // instance.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay is honoured here with the stopped/paused check used in
                // updatePlaylistView. Whichever path runs first consumes the request.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist();
                // For example, a stopped service with autoPlayTrackIndex 4 plays row 4, and the
                // index then goes back to -1.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Always returns the listening_to format. For example, title "Song", artist "A" and album "B"
     * give "Song (A, B)", plus " " and the URI when the item has a link. With no title, only the
     * URI is used.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                // Only the parts present are joined, separated by commas. Artist "A" and year "Y"
                // with no album give "Song (A, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    boolean addSeparator = false;
                    if (hasArtist) {
                        title += artist;
                        addSeparator = true;
                    }
                    if (hasAlbum) {
                        if (addSeparator) {
                            title += ", ";
                        }
                        title += album;
                        addSeparator = true;
                    }
                    if (hasYear) {
                        if (addSeparator) {
                            title += ", ";
                        }
                        title += year;
                        addSeparator = true;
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
                // With neither a title nor a URI, the format is filled with an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch. The controls then keep their background and only the toolbar colours
        // are applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(primaryColor);
    }

    private void applyToolbarColor(int primaryColor) {
        ImageView iv;
        // -1 asks for the colour from the toolbar theme. If that theme attribute is missing, the
        // previous toolbarColor is kept.
        if (primaryColor == -1) {
            // 0 means the current theme does not set the toolbar_theme attribute.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeSpec = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getPrimaryColor(themeSpec);
                toolbarColor = primaryColor;
            }
        } else {
            toolbarColor = primaryColor;
        }
        // The accent colour starts as the toolbar colour and is replaced by the theme's secondary
        // colour when a toolbar theme exists.
        toolbarAccentColor = toolbarColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeSpec = ThemeUtils.getThemedContext(this, themeId);
            toolbarAccentColor = ThemeUtils.getSecondaryColor(themeSpec, toolbarColor);
        }

        // Play, pause, stop, the title and the time label all take toolbarColor. SRC_IN keeps each
        // icon's shape and replaces its colour.
        iv = (ImageView) findViewById(R.id.play);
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

    /**
     * statusText is updated even when the title view is missing, so the text survives in saved
     * state.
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
     * Refreshes title, time and buttons from the service. It returns at once unless the service is
     * bound and holds this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is set only when the cached view was dropped, as after onStop, so live
            // broadcast text is not overwritten.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String positionText = null;
            int position = audioService.getPosition();
            // -1 means no known position and shows 0:00.
            if (position != -1) {
                positionText = TimeFormatter.format(position);
            } else {
                positionText = "0:00";
            }
            setCurrentTimeText(positionText);
            // Starts the once-per-second position ticker. progressTask keeps rescheduling itself
            // only while the service is playing.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressTask, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Looks the label up once and caches it. With no label in the layout, this does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looks the seek bar up again after onStop dropped it, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Forces the time label visible, because the blink timer may have stopped it in the hidden
        // phase.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private int autoPlayTrackIndex = -1;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Cached views. onStop drops trackTitleView and seekBar so they are found again later.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Created with the activity, so its posts run on the main thread's looper.
     */
    private final Handler handler = new Handler();

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while this playlist is the one playing. Otherwise play shows.
        boolean isShown = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isShown) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isShown) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AdLoader metadataLoader;
    private boolean cacheServiceBound;
    /**
     * On connect it fills audioCacheService, which the download, cache and progress actions use,
     * and loads the cache data.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = ((ServiceBinder<AudioCacheService>) service).serviceRef.get();
            cacheServiceBound = true;
            // The current cache filename is set before the activity-specific cache file is merged
            // in.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio122546_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and metadataLoader are cleared; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };
    /**
     * Null until the cache service connects. Until then, most cache actions fall back to an intent
     * to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private SeekBar seekBar;
    /**
     * Each tick flips the time label between visible and invisible; labelVisible holds the phase
     * for the next tick.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });
    private boolean labelVisible = false;

    /**
     * Reposts itself every 1000 ms on the seek bar, or on the time label when there is no seek
     * bar, until playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // seekBar is null after onStop until resetProgress looks it up again, so during that
            // time the ticker posts on the time label.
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
                    seekBar.postDelayed(progressTask, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressTask, 1000);
                }
            }
        }
    };

    /**
     * True for any non-null URI other than the last one recorded as giving unusable HTML.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Clears the task and the pending item at once. The dialog work is posted to the main handler
     * because the task callback can arrive mid-layout.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG_ID);

                    String title = null;
                    // A null or empty info shows just the item title and leaves the status section
                    // empty.
                    if (info == null || info == StreamInfo.empty()) {
                        title = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream title, when present, follows the track title after two line
                        // separators. The online flag, listener counts and bitrate each get a line
                        // of their own.
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + line + line + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // For example, with a non-zero status the lines read: the online text,
                        // current and unique listeners, peak, maximum, then bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + line +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year stay empty for streams, and the description still
                    // comes from the item.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
     * to cancel and no item waits for its info.
     */
    static void resetTrackInfo(Radio122546 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the trackInfo
     * fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio122546 radio) {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio122546 radio) {
        radio.trackInfoScrollY = 0;
    }
}
