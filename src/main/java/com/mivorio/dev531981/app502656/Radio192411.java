/*
 * Radio player screen: it lists the tracks of one playlist in a RecyclerView, binds to
 * AudioService to play, pause, stop and step through them, and mirrors the service's state in a
 * control bar driven by local broadcasts. The playlist is either built straight from resource
 * arrays or, when Playlist.isExpandable says so, loaded, expanded and saved through the
 * Radio192411_PlaylistManager service, whose broadcasts replace the shown list and hand it to
 * AudioService. Shuffle and repeat choices are written to shared preferences and pushed to both
 * the local and the service playlist. A long-press menu sets ringtones through SetRingtoneService
 * after two permission steps, shares tracks, drives the download cache and opens a track-info
 * dialog filled by background lookup tasks. Service binding and receiver registration happen in
 * onStart and are undone in onStop, so the activity only reacts to playback while it is visible.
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
import android.content.res.Resources;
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

public class Radio192411 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean firstLaunch = true;
	/**
	 * One checker is shared by every instance of this activity because the field is static;
	 * isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The localized activity title, also read into local activityName variables next to user
	 * actions such as play, refresh and item taps.
	 */
	protected String getActivityTitleForAnalytics()
	{
	    Resources res = getResources();
	    return res.getString(R.string.Radio192411_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

    /**
     * Starts as STREAM and is overwritten in onStart from PodcastPreferences.getPlayerType each
     * time the activity becomes visible.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Sets a ringtone, notification or alarm sound once storage permission is held. type is 1, 2
	 * or 3 and doubles as the permission request code, which is how onRequestPermissionsResult
	 * later knows which sound to set. The type and track are stored before any branch so every
	 * path (granted now, rationale dialog, system prompt, write-settings screen) can find them
	 * again; they go back to -1 once the sound is set or the user declines.
	 */
	private void setRingtoneWithPermission(int type, int itemIndex)
	{
		// Need WRITE_EXTERNAL_STORAGE permission to set a ringtone.
		pendingPermissionRequest = type;
		pendingPermissionTrack = itemIndex;
		int permResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permResult == PackageManager.PERMISSION_GRANTED) {
			// Maps the menu type to the RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
			// TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other value sets nothing but still clears
			// the pending pair below.
			switch (type) {
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request is finished, so the pending pair is reset; -1 in both fields means no
			// ringtone request is waiting.
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
		else {
			// The rationale flag is true when the user has declined the permission before without
			// choosing not to be asked again. Without a rationale the system prompt is requested
			// at once with type as the request code, so the result arrives in case 1, 2 or 3 of
			// onRequestPermissionsResult.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				// Need a rationale, present it before asking for permission
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingPermissionRequest at click
								// time, which still holds the type stored when this method ran
								// unless another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Radio192411.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				// No rationale needed, request the permission directly
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument;
	 * dismissing with back or outside the dialog goes to cancelListener instead, so all three
	 * exits are covered.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Filename for serialized Playlist object.
	private static final String playlistFilename = "Radio192411_playlist.json";

	// MAX_PLAYLIST_AGE_MILLISECS is the maximum age for the saved playlist at startup, in milliseconds
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day

	// Playlist shown in the list
	private Playlist playlist;


	/**
	 * Picks the shuffle mode in order of precedence: the saved "PLAYLIST_MODE" preference, then
	 * the local playlist's mode, then the service's, then SEQUENTIAL. For example with no saved
	 * value, no local playlist and no bound service the result is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException when the stored text is not the name of a
		// ShuffleMode constant; setShuffleMode only ever stores mode.name().
		Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist
	 * (possibly the same object) and the audio preferences, so the next getPlaybackMode call
	 * returns it. A non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		// Save preference
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is on disk before the toast appears
				// and before any later getPlaybackMode read.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Applies a repeat mode through AudioService.setRepeatMode and on the local playlist, then
	 * stores it under "REPEAT_MODE" in the audio preferences. onClick's repeat indicator reads the
	 * local playlist's mode back to decide the next step of its cycle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save preference
		SharedPreferences prefs = getAudioPreferences();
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
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge as its
	 * maximum-age extra. The answer comes back asynchronously as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent startPlaylistManagerIntent = new Intent("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.action.LOAD", null, this, Radio192411_PlaylistManager.class);
		startPlaylistManagerIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", playlistFilename);
		startPlaylistManagerIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startPlaylistManagerIntent);
	}

	private void savePlaylist()
	{
		Intent startPlaylistManagerIntent = new Intent("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.action.SAVE", null, this, Radio192411_PlaylistManager.class);
		startPlaylistManagerIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", playlistFilename);
		// The intent only carries the file name; the playlist object itself travels through the
		// manager's static setCurrentPlaylist, so it has to be set before the service is started.
		Radio192411_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startPlaylistManagerIntent);
	}

	/**
	 * Cancelled and cleared in onStop so its background pass stops at the next isCancelled check.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; captured in onSaveInstanceState, restored in
     * onCreate and applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Item whose info lookup is running or about to run. A non-null value restored in onCreate
     * means the progress dialog (id 3) was up, and it counts as showing track info there.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared when showTrackInfo starts.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a uri equal to this value as one to skip, so a live stream with that uri is
     * shown without a remote lookup. volatile makes a write from another thread visible to the UI
     * thread. Kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

	/**
	 * Whether the playlist goes through the playlist manager; decides the load path in onCreate
	 * and the reload and save work in onRestart and onStop. Restored from saved state so a
	 * recreated activity does not recompute it while the manager is busy.
	 */
	private boolean playlistExpandable;

    /**
     * True only on a fresh launch not opened from a notification; setupAdapter or
     * onServiceConnected clears it after the first auto-play attempt so playback is not restarted
     * later.
     */
    private boolean autoPlayOnStart;

	protected boolean isDetailActivity()
	{
		return false;
	}

	// Parent
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		String [] results = resources.getStringArray(R.array.activity_000_classes);

		return results;
	}

	/**
	 * Asks the shared checker whether a parent screen is reachable, using the key "material".
	 */
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	// Views
	int accentColor = -1;

    /**
     * Created in onCreate; setupAdapter, playTrack and the receivers read its adapter, and
     * playTrack casts that adapter to AudioListAdapter.
     */
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Supplies the audio_main layout; onCreate then looks up the control stub and the recycler
     * inside it.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Carries a ringtone request across permission prompts and the write-settings screen: the type
	 * (1 to 3) and the track index, or -1 when nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	// Toast
	private Toast toast = null;

    /**
     * Sets up the screen in this order: control bar, list, restored state, then the playlist
     * source. The playlist source needs the restored flags, since a showing track-info dialog
     * changes the load age and a restored playlistExpandable must not be recomputed while the
     * manager is still working.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// Set first because onStart registers the three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Radio192411_activity_title);

		// CONTROLS
		ViewStub controlsHolder = (ViewStub) findViewById(R.id.music_controls);
		if (controlsHolder != null) {
			// The controls layout is chosen here rather than in XML, so the same audio_main layout
			// can carry different control bars.
			controlsHolder.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of being
			// renamed.
			controlsHolder.setInflatedId(View.NO_ID);

			View controlsView = controlsHolder.inflate();
			if (controlsView == null) {
				controlsHolder.setVisibility(View.GONE);
			}
		}

		// The button fields may already be set, so each one is looked up only when missing, and a
		// layout without it leaves the field null.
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

		// LIST
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that item changes do not change its own size, which spares a full
		// layout pass on every update.
		recyclerView.setHasFixedSize(true);

		// Set layout manager, which is used by the view and the adapter methods
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent colour as not yet known; it is then taken from
        // AppUtils.getStationId.
        if (accentColor == -1) {
            accentColor = AppUtils.getStationId(this);
        }
        // Local copy that also turns true when a pending lookup is restored, so the load age below
        // treats a running lookup like an open dialog.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restored by getParcelable, so the AudioItem must be Parcelable; it was put there
            // only while a lookup was pending.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring statusText also pushes it into the title view so the control bar shows the
			// last text right away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Brings back a refresh spinner that was asked for before the options menu existed;
			// onCreateOptionsMenu starts it when this is true.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // "AutoPlayTrack" names a track index to start playing (default -1 for none);
        // "fromNotification" marks a launch from the playback notification.
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a brand-new launch: a recreated activity (saved state present) or one
        // opened from the notification leaves playback as it is.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is still loading or expanding, no new request is sent; the result will
		// arrive as a broadcast. On a fresh create the expandable flag and refresh action are
		// still computed, and an expansion in progress shows the spinner.
		if (Radio192411_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192411_track_types, R.array.Radio192411_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192411_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		else {
			// Idle manager: an expandable playlist is loaded through it, anything else is built
			// from resources here and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192411_track_types, R.array.Radio192411_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
                long maxAge;
				// Either flag counts: the field restored from "ShowingTrackInfo" or the local one
				// that also covers a pending lookup. Either way the maxAge extra is 0 instead of
				// one day.
				if (this.showingTrackInfo || showingTrackInfo) {
					// Showing track info, use cached playlist
					maxAge = 0L;
				}
				else {
					maxAge = MAX_PLAYLIST_AGE_MILLISECS;
				}
				loadPlaylist(maxAge);
			}
			else {
				// Build playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Asset folder of the tracks; onPrepareDialog prefixes it to an asset uri and
				// setRingtone passes it to SetRingtoneService.
				builder.folder = "Radio192411/radio_playlist_52";
				// The four resource arrays are read in parallel by fromResources: files, titles,
				// descriptions and track types.
				builder = builder.fromResources(this, R.array.Radio192411_track_files, R.array.Radio192411_track_titles, R.array.Radio192411_track_descriptions, R.array.Radio192411_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaybackMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name becomes the playlist id, which is also sent as the PLAYLIST_ID
				// extra when a download starts playback.
				builder.id = getClass().getName();
				playlist = builder.build();

				// Only this direct path sets up the adapter here; the manager path does it when
				// PlaylistManagerReceiver gets the loaded or expanded playlist.
				setupAdapter();
			}
		}

		// Volume control is for music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch colour yet, so the tint comes from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTint(-1);
	}

	/**
	 * Receives colours for the toolbar; -1 in toolbarColor leaves the control bar background
	 * alone, while accentColor -1 is passed on and makes applyToolbarTint fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
	{
		if (toolbarColor != -1) {
			int backgroundColor = toolbarColor;
			this.toolbarColor = backgroundColor;
			LinearLayout progressWrapper = (LinearLayout) findViewById(R.id.music_controls);
			if (progressWrapper != null) {
				progressWrapper.setBackgroundColor(backgroundColor);
			}
		}

		applyToolbarTint(accentColor);
	}

	/**
	 * Works out tintColor and accentTintColor, then tints the play, pause and stop icons and
	 * colours the title and time texts. With color -1 and no toolbar theme, tintColor keeps its
	 * previous value, which starts at the field default.
	 */
	private void applyToolbarTint(int color)
	{
		// Without a color, take it from the toolbar theme
		if (color == -1) {
			// ThemeUtils.getThemeResId returns 0 when the toolbar_theme attribute is not set; both
			// lookups in this method guard on that.
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				tintColor = color;
			}
		}
		else {
			tintColor = color;
		}

		// The secondary colour defaults to the tint and is replaced only when a toolbar theme
		// exists to derive it from.
		accentTintColor = tintColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), tintColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN paints the icon's opaque pixels in the tint colour while keeping its shape
			// and transparency.
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(tintColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds the options menu from radio_list_options_menu, keeps or removes the share and refresh
	 * items, then hands the menu to the base class overload with a false third argument.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With showShareInMenu set, share is pinned to the toolbar with its own icon; otherwise
		// the item is removed.
		if (showShareInMenu) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for playlists that need it. Its reference is kept so start
		// and stopRefreshProgress can expand or collapse its action view, and a spinner requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			// Null makes startRefreshProgress defer and stopRefreshProgress skip the menu step.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles toolbar actions; anything not marked handled goes to the base class. Shuffle items
	 * leave handled false, so after changing the mode they still reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				handled = true;
				break;
			}
			// No current track is looked up; this action always shows the no-current-track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Share text is built in order: the service's now-playing text (unless it is the
			// no_track string) plus the uri of a remote current item; otherwise the local current
			// item via buildListeningText; if still empty, "listening to" with the app name.
			case R.id.share: {
				String shareText = "";
				// hasTrack also covers a paused track, so sharing works while paused.
				if (audioService != null && audioService.hasTrack()) {
					// If track is playing (or just paused) use as current track
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only when the service has no track and the local playlist has a current
					// index other than -1.
					shareText = buildListeningText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;

				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved first because setupAdapter, run when the expanded
				// playlist arrives, scrolls back to the saved "listIndex".
				saveListPosition();

				refreshPlaylist();

				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		else {
			return true;
		}
	}

	/**
	 * Starts an expansion in the playlist manager. The playlist object goes through the static
	 * setCurrentPlaylist and is built without fromResources, carrying only folder, modes and id;
	 * the four resource array ids travel as extras for the manager to read. The result comes back
	 * as PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner started at the
	 * end.
	 */
	private void refreshPlaylist()
	{
		// The application context keeps the intent from holding this activity.
		Intent playlistManagerIntent = new Intent("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192411_PlaylistManager.class);
		// Build playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio192411/radio_playlist_52";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio192411_PlaylistManager.setCurrentPlaylist(builder.build());

		playlistManagerIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192411_track_files);
		playlistManagerIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192411_track_titles);
		playlistManagerIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192411_track_descriptions);
		playlistManagerIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192411_track_types);
		playlistManagerIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", playlistFilename);

		// Tells the manager to save the expanded playlist itself, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		playlistManagerIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


		startService(playlistManagerIntent);

		startRefreshProgress();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Custom things
	private boolean needRefreshAction;
	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; lookup callbacks use it to touch dialogs and fields.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shows the info dialog for a track once a lookup ends. It can be reached from lookup
	 * callbacks, so the view work is posted to the UI thread. The title is the track title,
	 * followed by a blank line and the song title when the stream reports one, e.g. "Jazz Radio",
	 * blank line, "Blue Train". The stream section lists online or offline status, current and
	 * unique listeners, peak, maximum and bitrate; artist, album and year are blanked and the
	 * description comes from the item.
	 */
	void showTrackInfo(final AudioItem currentPlaying, final StreamInfo streamInfo)
	{
		// Clearing these first means a later cancel of the progress dialog no longer targets a
		// finished lookup.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// Removes the progress dialog so it is created anew on the next lookup, then
					// dialog 2 is shown in its place.
					removeDialog(3 /* DIALOG_GET_TRACK_INFO */);
					String sc;
					// Compared by reference: only null or the very object returned by
					// StreamInfo.empty() skips the stream section.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						sc = "";
						trackInfoTitle = currentPlaying.title;
					}
					else {
						String crlf = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = currentPlaying.title + crlf + crlf + streamInfo.getSongTitle();
						}
						else {
							trackInfoTitle = currentPlaying.title;
						}

						// Any non-zero status shows as online; 0 shows as offline.
						int streamStatusResId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

						StringBuilder sb = new StringBuilder();
						sb.append(getString(streamStatusResId));
						sb.append(crlf);

						String currentListenersStr = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						sb.append(currentListenersStr);
						sb.append(crlf);

						String peakListenersStr = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						sb.append(peakListenersStr);
						sb.append(crlf);

						String maxListenersStr = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						sb.append(maxListenersStr);
						sb.append(crlf);

						String bitrateStr = getString(R.string.metadata_bitrate, streamInfo.bitrate);
						sb.append(bitrateStr);

						sc = sb.toString();
					}

					// Every field onPrepareDialog reads is set here, so no value from an earlier
					// track survives into this dialog.
					trackInfoShoutcast = sc;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentPlaying.description;

					// A new track's info always opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2 /* DIALOG_TRACK_INFO */);

					isNewHtml(currentPlaying.uri);
				}
			});
		}
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. On return the permission is checked again; if granted and a
	 * request is pending, the ringtone flow resumes at the storage-permission step, otherwise the
	 * pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case 50: {
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					// Use pendingPermissionRequest as type
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
					}

				}
				else {
					// Clear pendingPermissionRequest and -Track
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the control bar and indicator buttons. Play, pause and stop go to AudioService as
	 * action intents; prev and next go to the service only while it plays this playlist and
	 * otherwise just move the local index and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			// Play hands the local playlist to the service before starting it, so the service
			// plays the list on screen.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts from the playlist's current index, or 0 without a playlist;
					// getCurrentIndex can give -1 when no track is current.
					int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", startTrack);
					audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
					startService(audioIntent);

					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else if (id == R.id.prev) {
				// Needs both a bound service and a match between its playlist and the local one;
				// isPlaylistActive checks both, so audioService is non-null inside.
				if (isPlaylistActive()) {
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null) {
					// Moving the local index changes which row is marked current, so the whole
					// list is redrawn.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles on the effective mode from getPlaybackMode, so a saved preference wins
				// over the playlist's own value.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Without a playlist the current
				// mode counts as OFF, so the next one is ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
		}
	}

	/**
	 * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1) for a row
	 * being removed, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Track item click
		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

    /**
     * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which is how
     * onContextItemSelected finds the track. Nothing is added without a playlist or for an invalid
     * index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                // Set title
                AudioItem thisItem = playlist.getItem(position);
                if (thisItem != null) {
                    menu.setHeaderTitle(thisItem.title);
                    // The info entry is added only when the row has an item; otherwise only a
                    // generic header is set.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs isNotPhone to return true, the same test
                // setRingtone applies before it will set TYPE_RINGTONE.
                if (canSetRingtone && isNotPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (canSetNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (canSetAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

				if (canShare) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
            }
        }
    }

	/**
	 * Dispatches context actions by group id; the item id is the track index. Items with id -1 and
	 * unknown groups go to the base class, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (groupId) {
			// Sound actions need two grants in turn: the write-settings permission here, then
			// storage permission inside setRingtoneWithPermission. Without write access the
			// request is stored and the settings screen is offered first.
			case 1: {
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}

			case 2: {
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}

			case 3: {
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}

			// Shares one selected track; buildListeningText formats it and an empty result falls
			// back to the app name.
			case 4: {
				if (!canShare) {
					break;
				}

				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						String shareText = buildListeningText(selectedItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}

				break;
			}

			// Stores the item and shows the progress dialog; the lookup itself starts in
			// onPrepareDialog case 3.
			case 6: {
				// Track info
				if (playlist != null) {
					AudioItem thisItem = playlist.getItem(itemId);
					if (thisItem != null) {
                        pendingTrackItem = thisItem;
                        showDialog(3 /* DIALOG_GET_TRACK_INFO */);
					}
				}
				break;
			}

			// Download then play: a play intent for this track is wrapped in a PendingIntent and
			// given to the cache so it can start playback once the file is downloaded. Only
			// downloadable items that are not live streams qualify.
			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						String filename = selectedItem.uri;
						AudioCacheService cacheService = audioCacheService;
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so it is not merged with an earlier PendingIntent for an equal intent.
						int startIndex = RequestCodes.next();

						Playlist p = playlist;
						String itemTitle = selectedItem.title;
						Intent audioIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", itemId);
						audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						if (p != null) {
							audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", p.id);
						}
						// Gives the service the manager's action prefix and, below, a
						// PendingIntent that reloads the saved playlist file, so playback can get
						// the playlist without this activity.
						audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192411_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", itemTitle);
						}
						Intent managerIntent = Radio192411_PlaylistManager.createLoadIntent(this, playlistFilename);
						PendingIntent managerPendingIntent = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
						audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", managerPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, startIndex, audioIntent, 0);
						if (pendingIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// the same request goes to it as a DOWNLOAD intent carrying the
							// autoplay PendingIntent.
							if (cacheService != null) {
								cacheService.startDownload(filename, false, true, pendingIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", filename);
								cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							String eventName = getEventName();
							String activityName = getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Queues a download without autoplay, by direct call when bound or by DOWNLOAD intent
			// otherwise.
			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						String filename = selectedItem.uri;
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(filename);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", filename);
							cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}

			// Has no break, so control falls through to case 15 and plays the track.
			case 14: {
				// Same thing as short tap (play item)
			}

			case 15: {
				playTrack(itemId);

				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop (case 17) act only on the track the service is playing from this same
			// playlist; any other row is ignored.
			case 16: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			}

			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			}

			// Resets playback progress. For the current track the service position and the cached
			// progress both go to 0; for another track only the cached progress does. The list is
			// redrawn only when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					boolean doUpdate = false;
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						doUpdate = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						doUpdate = true;
					}

					if (doUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached file, by direct call when bound or by DELETE intent otherwise.
			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(selectedItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Runs every time a managed dialog is shown. Dialog 2 is filled from the trackInfo fields;
	 * dialog 3 starts the lookup that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
            case 2 /* DIALOG_TRACK_INFO */: {
                // Skips filling when the dialog is not meant to be showing or its content view has
                // not been created yet.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

				// Title
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String theTitle = "";
					if (trackInfoTitle != null) {
						theTitle = trackInfoTitle;
					}
					// An empty or missing title shows the track_has_no_title string instead.
					int titleResId = R.string.track_has_no_title;
					titleView.setText(theTitle != null && theTitle.length() > 0 ? theTitle : getString(titleResId));
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				// Each section (artist, album, year, stream details, description) shows its
				// heading, divider line and text together when the text is non-empty, and hides
				// all three otherwise, so an empty section leaves no gap.
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				}
				else {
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

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				}
				else {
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

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				}
				else {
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

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				}
				else {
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

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so scrollTo runs after the new description text has been laid
							// out and the scroll range includes it.
							scroll.post(new Runnable() {
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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

				break;
			}

			// Picks the lookup by item type: live streams go to RemoteInfoTask, assets to
			// AssetInfoTask, everything else to StreamInfoTask. Each task reports through a helper
			// listener that holds this activity and the item.
			case 3 /* DIALOG_GET_TRACK_INFO */: {
				// Start up a task to get the track info
				if (pendingTrackItem != null) {
					if (pendingTrackItem.type.isLiveStream()) {
						AudioItem itemToUse = pendingTrackItem;
						// A live stream whose uri equals lastBadHtml skips the network and is
						// shown at once with empty stream info.
						if (!isNewHtml(itemToUse.uri)) {
							showTrackInfo(itemToUse, StreamInfo.empty());
						}
						else {
							// Pass itemToUse into anonymous listener implementation
							final AudioItem currentPlaying = itemToUse;
							pendingTrackItem = currentPlaying;
							final RemoteInfoTask.DownloadListener2 listener = new Radio192411TrackResolveListener(this, currentPlaying);
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(itemToUse.uri);
						}
					}
					else if (pendingTrackItem.isAsset()) {
						// Asset paths are relative to the playlist folder, or to the built-in
						// folder when no playlist exists yet.
						AudioItem itemToUse = pendingTrackItem;
						// Pass itemToUse into anonymous listener implementation
						final AudioItem currentPlaying = itemToUse;
						pendingTrackItem = currentPlaying;
						final TrackInfoCallback listener = new Radio192411TrackInfoLoadedCallback(this, currentPlaying);
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String path = itemToUse.uri;
							// An empty folder leaves the uri as it is; otherwise, for example,
							// folder "Radio192411/radio_playlist_52" and uri "a.mp3" become
							// "Radio192411/radio_playlist_52/a.mp3".
							String folder = playlist != null ? playlist.folder : "Radio192411/radio_playlist_52";
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							// openFd throws IOException when the asset is missing or compressed in
							// the package; the catch below then shows the item without extra info.
							AssetFileDescriptor asset = getAssets().openFd(path);

							task.execute(asset);
						}
						catch (IOException e) {
							// Failed to open asset file
							e.printStackTrace();

							// Cancel, cleanup, and report
							trackInfoTask = null;
							pendingTrackItem = null;
							// Posted so the info dialog replaces the progress dialog after this
							// prepare call returns.
							if (handler != null)
							{
								final AudioItem theItem = itemToUse;
								handler.post(new Runnable()
								{
									public void run()
									{
										showTrackInfo(theItem, StreamInfo.empty());
									}
								});
							}
						}
					}
					else {
						AudioItem itemToUse = pendingTrackItem;
						// Pass itemToUse into anonymous listener implementation
						final AudioItem currentPlaying = itemToUse;
						pendingTrackItem = currentPlaying;
						final TrackInfoCallback listener = new Radio192411TrackInfoLoadedCallback(this, currentPlaying);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(itemToUse.uri);
					}
				}
				else {
					// No pending item, for example after a restore without one: the progress
					// dialog is removed in a posted step.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3 /* DIALOG_GET_TRACK_INFO */);
							}
						});
					}
				}
				break;
			}
		}
	}

    /**
     * Managed dialogs are created once per id and reused until removeDialog drops them. Dialog 2
     * keeps its content view in trackInfoView for onPrepareDialog; both its OK button and cancel
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2 /* DIALOG_TRACK_INFO */: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
                    .create();

				break;
            }

            case 3 /* DIALOG_GET_TRACK_INFO */: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                String msg = getString(R.string.getting_track_info);
                pd.setMessage(msg);
                // Indeterminate because the lookup reports no progress.
                pd.setIndeterminate(true);
                // Cancelling stops the lookup and clears the pending item so a later callback is
                // not tied to a dialog the user left; removeDialog makes the next lookup create a
                // fresh progress dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending trackInfoTask
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3 /* DIALOG_GET_TRACK_INFO */);
                        }
                    }
                });

                break;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Request codes 1 to 3 are the sound types from setRingtoneWithPermission; a grant sets that
     * sound for pendingPermissionTrack. Other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear pendingPermissionRequest and -Track
		pendingPermissionRequest = -1;
		// The pending pair is cleared on every result, granted or not, and for any request code.
		pendingPermissionTrack = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml, true otherwise; for example with
     * lastBadHtml "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewHtml(String currentHtml)
    {
        boolean isNew;
		isNew = !(currentHtml == null || currentHtml.equals(lastBadHtml));

        return isNew;
    }

    /**
     * The steps below serve the track-info helper classes. This one ends a lookup: no task is
     * left to cancel and no item waits for its info.
     */
    static void resetTrackInfo(Radio192411 radio)
    {
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
    }

    /**
     * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
     * trackInfo fields each time it is shown.
     */
    static void refreshTrackInfoViews(Radio192411 radio)
    {
    }

    /**
     * A new track's info is shown from the top.
     */
    static void prepareTrackInfoDialog(Radio192411 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

	/**
	 * Cancels a running lookup so its callback does not show a dialog on a destroyed activity,
	 * drops the service reference and stops the blink timer before the base class tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Cleanup
		audioService = null;
		blinkAnimator.stop();

		super.onDestroy();
	}

	protected void onUserLeaveHint()
	{
	}

	/**
	 * Shows the current playlist, creating the adapter once and afterwards only swapping its
	 * playlist, then scrolls to the saved position. With both a playlist and a service it may
	 * start playback: an explicit autoPlayTrack first, else track 0 on a fresh launch, and only
	 * when the service is stopped or paused on another playlist. onServiceConnected runs the same
	 * logic, so whichever of the two happens second with both pieces present does the auto-play.
	 * For example, autoPlayTrack 2 with a stopped service plays track 2 and resets both flags.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// This activity is passed for the adapter's context and for the item-click and
			// context-menu listener interfaces it implements.
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192411);
			recyclerView.setAdapter(adapter);
		}
		else {
			// The cast assumes any adapter already set is an AudioListAdapter, as created above.
			AudioListAdapter listAdapter = (AudioListAdapter) adapter;
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			}
			else {
				// Nothing to auto-play: returns before clearing autoPlayOnStart, which is already
				// false here.
				return;
			}

            autoPlayOnStart = false;
        }
    }

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 after one auto-play attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Reads "listIndex" from this activity's own preferences file (default 0) and scrolls there.
     */
    private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Get (first visible) scroll position
			int scrollPos = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}
	}

	/**
	 * Stores the first completely visible row as "listIndex", falling back to 0 when no row is
	 * fully visible (-1), for example on a very short screen. With a playlist, its player state
	 * name and current track index are stored too.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			// Save scroll position
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == -1) {
				// None are completely visible, fall back to the top
				scrollPosition = 0;
			}

			// Persist scroll position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPosition);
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
	 * Separate shared preferences file holding the "PLAYLIST_MODE" and "REPEAT_MODE" values
	 * written by the mode setters.
	 */
	private SharedPreferences getAudioPreferences()
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

    /**
     * Marks the track current in the local playlist, then, only when the adapter has an item at
     * that index and the service is bound, hands the playlist to the service and sends a play
     * intent with the track index.
     */
    private void playTrack(final int trackIndex)
    {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);

			// Clearing the cached view makes updateNowPlaying look it up again and rewrite the
			// title, which it only does while this field is null.
			trackTitleView = null;

            // Binds with the play intent when not yet bound, which also flags binding as started
            // for onStop; once bound, the control bar is refreshed at once.
            if (!serviceBound) {
				bindingStarted = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
		}
	}

	/**
	 * Reuses a single Toast, so a quick series of mode messages replaces the text instead of
	 * queuing several toasts.
	 */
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

	// Service, binding
	private boolean serviceBound = false;
    /**
     * Set when bindService is called, before the connection arrives, so onStart does not bind
     * twice and onStop still unbinds a binding that is not yet connected.
     */
    private boolean bindingStarted = false;

	private AudioService audioService;

	// Broadcasts
	private LocalBroadcastManager broadcastManager;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
	 * null check in onStart keeps each from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * When the service connects: refresh the control bar, blink the time if this playlist is
	 * paused, reconcile playlists, then try the same auto-play as setupAdapter.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder hands over the service through serviceRef, and get() may return null;
			// every later step checks audioService.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update now playing, button state, etc.
			updateNowPlaying();

			if (audioService != null) {
				boolean serviceIsPlayback = isPlaylistActive();
				if (serviceIsPlayback && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkAnimator != null) {
						blinkAnimator.start();
					}
				}
			}

            // Set the service's playlist if the local one hasn't changed
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // A service with no playlist or an empty one takes the local playlist.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(p)) {
                    // Use the service's copy of the playlist
                    playlist = p;
                    // The service's copy replaces the local object so both share one current index
                    // and state; the adapter is pointed at it as well.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // We'll use the Playlist from the service for updates
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Auto play on start? As in setupAdapter, only when the service is stopped, or
                // paused on another playlist.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only when the service is stopped, or paused on a different playlist,
                // so connecting never interrupts something already playing.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy clears it.
			serviceBound = false;
		}
	};

	// AUDIO CACHE
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AdLoader loadTask;

	/**
	 * When the cache service connects, it is pointed at "audio_cache.dat" and then the entries of
	 * the file "Radio192411_cache.dat" are loaded and merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.setCurrentFilename("audio_cache.dat");

			String oldFilename = "Radio192411_cache.dat";
			audioCacheService.loadAndMerge(oldFilename);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			loadTask = null;
		}
	};

	// SeekBar and time-elapsed
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time text between visible and invisible; it runs while playback is
	 * paused. The flag starts false, so the first tick hides the text.
	 */
	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Control buttons and states
	private ImageButton stopButton;

	// Colors and drawables
	private int tintColor = 0xdfffffff;
	/**
	 * Default tint used until applyToolbarTint finds a colour from a swatch or the theme.
	 */
	private int accentTintColor = 0xdfffffff;

	/**
	 * Mirrors AudioService broadcasts into the control bar. Every broadcast is ignored unless the
	 * service is playing this playlist, so another screen's playback does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the STATE extra is missing or not a
				// PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {
					// Preparing shows the new title and the pause button, stops blinking and
					// rewinds the seek bar and time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinkAnimator != null && currentTimeView != null) {
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);

						if (blinkAnimator != null && currentTimeView != null) {
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					// Paused shows the play button and starts blinking the elapsed time.
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinkAnimator != null) {
							blinkAnimator.start();
						}

						break;
					}

					// Stopped rewinds the seek bar and time and blanks the title unless it already
					// shows the no_track string.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkAnimator != null && currentTimeView != null) {
							blinkAnimator.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						    setTrackTitle("");
                        }

						break;
					}
				}

				// Rows show playback state, so the list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;

				// The seek bar is updated only when it has been looked up; the time text is
				// updated either way.
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no_track string. While the service is
				// stopped and the title is not no_track, the title is blanked instead, matching
				// the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
				}
                setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it as it is.
				String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Background pass that reconciles cache entries with files on disk and with the service's
	 * playback state. activity must be assigned before execute, since doInBackground reads its
	 * playlist and services. The loops stop early once the task is cancelled, and onPostExecute
	 * redraws the list when something changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192411 activity;

		@Override
		protected Boolean doInBackground(Object ... params) {
			boolean someUpdated = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// File checks run only when NetworkState.isWifi() is true; auto-queued downloads
				// need NetworkState.isDownloadAllowed().
				boolean allowCaching = NetworkState.isWifi();
				boolean allowAutoDownloading = NetworkState.isDownloadAllowed();
				AudioCacheService cacheService = activity.audioCacheService;

				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this playlist is not the active one, AudioItem.empty() is compared
					// instead of the service's item.
					AudioItem nowPlayingItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i ++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null) {
							continue;
						}
						boolean isNowPlaying = ai.isSameAs(nowPlayingItem);
						String filename = ai.uri;
						if (cacheService.isDownloaded(filename)) {
							CacheItem item = cacheService.getCacheItem(filename);

							// A cached entry whose file cannot be confirmed loses its cached flag.
							if (item.cached) {
								boolean isDownloaded = false;
								File file = null;
								if (allowCaching && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
									String path = activity.audioCacheService.getCachePath(item.fileName);
									file = new File(path);
									isDownloaded = file.exists();
								}

								if (!isDownloaded) {
									activity.audioCacheService.setItemCached(filename, false);
									someUpdated = true;
								}
							}
							else {
								CacheItem.CacheState currentState = item.state;
								// A DOWNLOADED entry that is not flagged cached becomes cached
								// when its file exists and is reset to NONE otherwise.
								if (currentState == CacheItem.CacheState.DOWNLOADED) {
									// File may not exist, check and set appropriate cache state if it does not
									File file = null;
									boolean shouldCache = false;

									if (allowCaching && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										String path = activity.audioCacheService.getCachePath(item.fileName);
										file = new File(path);
										shouldCache = file.exists();
									}

									if (shouldCache) {
										activity.audioCacheService.setItemCached(filename, true);
									}
									else {
										activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
									}

									someUpdated = true;
								}
							}

							CacheItem.CacheState newState = item.state;

							// Queued entries are handed to the download queue only for
							// downloadable items that are not live streams.
							if (allowAutoDownloading && newState == CacheItem.CacheState.QUEUED) {
								if (ai.isDownloadable() && !ai.type.isLiveStream()) {
									String audioFilename = ai.uri;
									cacheService.enqueueDownload(audioFilename);
								}
							}
							
							// A PLAYING or STREAMING entry for anything but the service's current
							// track of this playlist is set back to STOPPED.
							if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
								if (!playlistActive || !isNowPlaying) {
									// If playlist is not active, or this is not the current track
									// set state to STOPPED
									cacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
									someUpdated = true;
								}
							}
						}

						// If this is the current track, update state to PAUSED or PLAYING
						if (playlistActive && isNowPlaying) {
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState state;
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								}
								else {
									state = CacheItem.CacheState.PLAYING;
								}
								cacheService.setItemState(filename, state);
								someUpdated = true;
							}
							else if (activity.audioService.isPaused()) {
								cacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
								someUpdated = true;
							}
						}
					}
				}
				else {
					// No service (playlist is not active), just look for downloaded/non-downloaded files
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i ++) {
						// Without a bound service only the file checks run; entries that need no
						// change are skipped with continue and do not count as updated.
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null) {
							continue;
						}
						String filename = ai.uri;
						if (activity.audioCacheService.isDownloaded(filename)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(filename);
							boolean doesFileExist = false;
							if (ci.cached) {
								// Check cache path filename
								File file = null;
								if (allowCaching && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
									String path = activity.audioCacheService.getCachePath(ci.fileName);
									file = new File(path);
									doesFileExist = file.exists();
								}

								if (!doesFileExist) {
									activity.audioCacheService.setItemCached(filename, false);
								}
								else {
									continue;
								}
							}
							else if (ci.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							else {
								File file = null;
								boolean shouldCache = false;

								if (allowCaching && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
									String path = activity.audioCacheService.getCachePath(ci.fileName);
									file = new File(path);
									shouldCache = file.exists();
								}

								if (shouldCache) {
									activity.audioCacheService.setItemCached(filename, true);
								}
								else {
									activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
								}
							}
							someUpdated = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return someUpdated;
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * A cancelled task never touches the list, since the activity may be stopping.
		 */
		@Override
		protected void onPostExecute(Object result) {
			if (!isCancelled()) {
				boolean someUpdated = (Boolean) result;
				if (someUpdated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the service position on the seek bar and time text and posts itself again every 1000
	 * ms while the service is playing; once playback stops it is not rescheduled. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						setCurrentTimeText("0:00");
					}

					// Without a seek bar the repeat is posted on the time view, so both views must
					// have been looked up before this runs.
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Cached view lookups; onStop nulls the seek bar and title view so they are found again after
	 * the activity restarts.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;

	/**
	 * Refreshes the control bar from the service, but only while it plays this playlist. The title
	 * is written only when the title view is not cached yet, which is the case after playTrack or
	 * onStop cleared it. While playing, the one-second progress updater is started.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlaylistActive()) {

			if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

				int pos = audioService.getPosition();
				String timeText = "0:00";
				if (pos != -1) {
					timeText = TimeFormatter.format(pos);
				}
				setCurrentTimeText(timeText);

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Play and pause buttons swap visibility: pause is shown only when playing and the service
	 * plays this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Only show the playing state when the service plays this playlist
		boolean showPlaying = isPlaying && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * True when a service is bound, a local playlist exists and the service's playlist is the same
	 * playlist.
	 */
	private boolean isPlaylistActive()
	{
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

		return result;
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	@Override
	public void onPause() {
		super.onPause();

		// Saving on every pause keeps "listIndex", player state and current track current before
		// the activity can be stopped or killed.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The banner is loaded again once the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Add the ad now
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Coming back to an expandable playlist, the manager's status picks the action: EXPANDED
     * repeats the expansion, SAVED reloads the saved file with the one-day age limit; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio192411_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = MAX_PLAYLIST_AGE_MILLISECS;
				loadPlaylist(maxAge);
			}
		}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the state onCreate reads back, under the same keys. The dialog's scroll offset is read
     * from its scroll view only while the dialog shows; otherwise no offset is stored and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save pendingTrackItem, lastBadHtml
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Stored even when null, so a recreated activity starts with the same lastBadHtml.
        outState.putString("LastBad7Html", lastBadHtml);

        // Track info dialog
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

		// Keeps a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
		// start it after recreation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
    }

    /**
     * True while the track-info dialog should be on screen; set by showTrackInfo, cleared by its
     * OK button and cancel, and saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); earlier versions are treated as able
     * to write system settings.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system screen that grants
     * write-settings access for this package with request code 50, answered in onActivityResult.
     * Cancel, the negative button or dismissal drop the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri makes the settings screen open on this app's entry
                        // rather than the full list.
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }

	// Hands a newly loaded playlist to the service, keeping its current track and state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. A service without a playlist
		// just receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign playlist before calling, so here the service playlist is checked
				// against the new playlist. When it does not match, only the same playlist (by
				// isSamePlaylist) is carried over; a different one is left untouched and the
				// method returns.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's current index is kept when it still points at the service's
					// current item; otherwise that item is searched in the new playlist, first as
					// an item and then by uri. For example, with index -1 and the current item's
					// uri at position 7 of the new list, trackIndex becomes 7.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = newPlaylist.indexOf(track);
							if (trackIndex == -1) {
								// Track not found; try comparing filenames
								trackIndex = newPlaylist.indexOfUri(track.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copy state from the service
				newPlaylist.playerState = audioService.getState();
			}

			// Hands over the new playlist with the player state copied from the service, so the
			// service keeps playing the same track in it.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the local playlist with
     * the manager's, reset repeat to OFF, keep the effective shuffle mode, sync the service and
     * show the list; NOT_LOADED starts an expansion instead; an ERROR with ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceHasPlaylist = false;

				// Computed before the local playlist is replaced, so it compares the service's
				// playlist with the old local one; a service without a playlist counts as having
				// this one.
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						serviceHasPlaylist = true;
					}
				}

				Playlist.RepeatMode originalRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode originalShuffleMode = getPlaybackMode();

				// The loaded playlist travels through the manager's static field rather than the
				// broadcast; a null value leaves everything as it was.
				Playlist loadedPlaylist = Radio192411_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;

					syncServicePlaylist(playlist);

					// Rebuilds the list and may auto-play, now that a playlist exists.
					setupAdapter();

					// Save playlist
					savePlaylist();

					// audioService is non-null here because serviceHasPlaylist can only be true
					// with a bound service.
					if (serviceHasPlaylist) {
						// This is either the current playlist or this is the
						// only playlist; set service playlist to current
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null) {
						boolean serviceIsPlayback = isPlaylistActive();
						if (serviceIsPlayback && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkAnimator != null) {
								blinkAnimator.start();
							}
						}
					}
				}
			}
			else if("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			}
			else if("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that the playlist is not saved here, since
				// refreshPlaylist asked the manager to save after expanding, and the spinner is
				// stopped afterwards.
				boolean serviceHasPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						serviceHasPlaylist = true;
					}
				}

				Playlist.RepeatMode originalRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode originalShuffleMode = getPlaybackMode();

				Playlist loadedPlaylist = Radio192411_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = originalRepeatMode;
					playlist.shuffleMode = originalShuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					if (serviceHasPlaylist) {
						// This is either the current playlist or this is the only
						// playlist; set service playlist to current
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException when the STATUS extra is not a
					// PlaylistStatus name.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch(statusEnum) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							// Nothing
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Refresh menu item, or null when the menu is not built yet or has no refresh action.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Starts the refresh spinner by expanding the menu item's action view. Without the menu item
	 * yet, it records startProgressWhenReady so onCreateOptionsMenu starts it once the item
	 * exists.
	 */
	private void startRefreshProgress()
	{
		boolean deferProgress = true;

		if (refreshMenuItem != null) {
			// Start refresh progress animation
			MenuItemCompat.expandActionView(refreshMenuItem);
			deferProgress = false;
		}

		// Mark to start when menu is ready
		startProgressWhenReady = deferProgress;
	}

	/**
	 * Collapses the spinner and cancels any deferred start, so a later menu rebuild does not start
	 * it again.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

    /**
     * Last text put in the title; saved and restored with the instance state and compared with the
     * no_track string by the service receiver.
     */
    private String statusText;
	private int toolbarColor;

	private void setCurrentTimeText(String currentTimeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

	/**
	 * statusText is stored even when the title view cannot be found, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    /**
     * These capability flags start false and gate both the context menu entries and the actions in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
	private boolean canShare = false;
	private boolean showShareInMenu = false;

    /**
     * Reads the player type, binds to AudioService unless already bound or binding, registers the
     * three receivers on the local broadcast manager, then refreshes the control bar from whatever
     * state is known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service unless bound or binding
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			// The binding intent uses the START action and player type 3, the same type the play
			// paths set on the service.
			Intent audioIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter, so only broadcasts that match one of its
			// actions and carry at most this category are delivered.
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.mivorio.dev531981.app502656.Radio192411.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
			}
		}

		updateNowPlaying();
    }

    /**
     * Returns true when there is no TelephonyManager or its phone type is anything but
     * PHONE_TYPE_NONE; setRingtone refuses TYPE_RINGTONE when this returns false.
     */
    private boolean isNotPhone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters and nulls the receivers so onStart
     * registers them afresh, drops cached views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

		// Save playlist
		if (playlistExpandable) {
			boolean isSavingOrExpanding = Radio192411_PlaylistManager.isSavingOrExpanding(this);
			if (!isSavingOrExpanding) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever binding was started, even before the connection arrived, and resets
		// both flags so onStart binds again.
		if (serviceBound || bindingStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingStarted = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
    }

    /**
     * Sets one track as ringtone, notification or alarm sound through SetRingtoneService. It
     * requires mounted external storage, an existing playlist, a valid index, an item that is not
     * a live stream, and for TYPE_RINGTONE isNotPhone returning true; each failure shows its own
     * toast naming the sound type.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if (isExternalStorageMounted()) {
			AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					String setTypeName = getRingtoneTypeName(type);
					String message = getString(R.string.unable_to_set_live_stream, setTypeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				boolean wifi = isNotPhone();
				if (!wifi && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The service receives the item itself, the playlist folder it lives in and the
				// RingtoneManager type.
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
        else {
            String setTypeName = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, setTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * True only when the external storage state is MEDIA_MOUNTED; a read-only mount does not
	 * count.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a RingtoneManager type to its display name; callers pass only the three types from the
	 * menu mapping, and any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
    {
        int resId;
        String s;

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

		s = getString(resId);

		return s;
    }

    /**
     * Builds the "listening to" share text. The title comes first, then album, artist and year in
     * brackets, separated by commas and only those present; a remote track adds its uri. For
     * example title "Song", album "A", year "1999" and no artist give "Song (A, 1999)". Without a
     * title the uri alone is used, and a null track gives an empty detail.
     */
    private String buildListeningText(AudioItem track) {
	    String details = "";
	    if (track != null) {
	        if (track.title != null && track.title.length() > 0) {
	            boolean haveAlbum = track.album != null && track.album.length() > 0;
	            boolean haveArtist = track.artist != null && track.artist.length() > 0;
	            boolean haveYear = track.year != null && track.year.length() > 0;
				boolean haveMetadata = haveAlbum || haveArtist || haveYear;
	            details = track.title;
	            if (haveMetadata) {
		            details += " (";
		            if (haveAlbum) {
			            details += track.album;
			            if (haveArtist) {
				            details += ", " + track.artist;
			            }
			            if (haveYear) {
				            details += ", " + track.year;
			            }
		            }
		            else if (haveArtist) {
			            details += track.artist;
			            if (haveYear) {
				            details += ", " + track.year;
			            }
		            }
		            else if (haveYear) {
			            details += track.year;
		            }
		            details += ")";
	            }

	            if (track.isRemote()) {
		            if (details.length() > 0) {
			            details += " ";
		            }
		            details += track.uri;
	            }
		    }
	        else if (track.uri != null && track.uri.length() > 0) {
		        details = track.uri;
	        }
	    }

	    // The details are inserted into the listening_to format string, so the result is never
	    // empty even when the details are.
	    String listeningTextPrefix = getString(R.string.listening_to, details);
	    return listeningTextPrefix;
    }
}
