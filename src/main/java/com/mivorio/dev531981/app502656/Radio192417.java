/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with an optional AudioCacheService for downloads. onStart binds the audio service and registers
 * local broadcast receivers for the player, the ringtone service and the playlist manager, and
 * onStop unbinds and unregisters them. The playlist is either built directly from resource arrays
 * or, when expandable, loaded or expanded by Radio192417_PlaylistManager, which answers with
 * broadcasts. A loaded or expanded playlist is handed to the service so both sides agree on the
 * current track. Buttons, options and context menu items send play, pause, stop, download, share,
 * ringtone and track-info requests, and the track-info text and other UI state are kept across
 * recreation in the saved-state bundle.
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

import com.mivorio.dev531981.app502656.AudioService.PlaybackState;
import com.mivorio.dev531981.app502656.Playlist.AdvanceReason;
import com.mivorio.dev531981.app502656.Playlist.ExpandMode;
import com.mivorio.dev531981.app502656.Playlist.RepeatMode;
import com.mivorio.dev531981.app502656.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so the adapter's row
 * callbacks land in onItemClick and onCreateItemContextMenu and the control buttons land in
 * onClick.
 */
public class Radio192417 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean sFirstRun = true;
	/**
	 * A single checker is shared by every instance of the activity; isParentReachable asks it with
	 * the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Passed to the playlist manager on every load, save and expand request, and as the load
	 * target of the download-then-play path, so all of them work on the same saved file.
	 */
	private static final String PLAYLIST_FILENAME = "Radio192417_playlist.json";
	private static final String PLAYLIST_FOLDER = "Radio192417/";
	/**
	 * Handed to loadAndMerge as soon as the cache service connects.
	 */
	private static final String CACHE_RECEIVER_FILENAME = "Radio192417_cache.dat";
	/**
	 * Name of the preferences file that getAudioPreferences opens; it holds the shuffle and repeat
	 * modes under the two keys below.
	 */
	protected static final String PREFS_NAME = "com.mivorio.dev531981.app502656.AudioActivity";

	/**
	 * The stored values are enum constant names written with name(); getShuffleMode reads them
	 * back with ShuffleMode.valueOf, so any other text here would make that call throw.
	 */
	protected static final String SET_PLAYLIST_MODE_STATE = "PLAYLIST_MODE";
	protected static final String SET_REPEAT_MODE_STATE = "REPEAT_MODE";

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; 2 is the info display and 3
	 * the progress dialog that starts the lookup.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_INFO_DIALOG = 3;

	// Request code for the write settings screen
	private static final int REQUEST_SETTINGS = 50;

	// user permission result codes
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	/**
	 * These codes are stored in pendingPermissionType and also given to requestPermissions as its
	 * requestCode, so onRequestPermissionsResult can tell which kind of sound to set.
	 */
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

	// Ringtone types
	private static final int ACTION_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	/**
	 * RingtoneManager type constants; they travel to SetRingtoneService as the RINGTONE_TYPE extra
	 * and ringtoneTypeName turns them into display text.
	 */
	private static final int ACTION_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
	private static final int ACTION_ALARM_SOUND = RingtoneManager.TYPE_ALARM;

	/**
	 * A value of -1 in either field means no ringtone request is waiting. Both are set before any
	 * prompt and reset to -1 on denial, cancel or completion, so the asynchronous permission and
	 * settings results know which track and sound type to finish.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Obtained in onCreate; receivers are registered with it in onStart and unregistered in
	 * onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Receivers are non-null only between onStart and onStop; the null checks in onStart keep a
	 * receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// Activity resources
	private SeekBar seekBar;
	/**
	 * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
	 * found again after a restart.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one already
	 * showing.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyThemeColors from the toolbar theme or swatch; themeAccentColor is
	 * derived from it there.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeAccentColor = 0xDFFFFFFF;

	// The service is considered bound if we've received a connected callback
	private boolean serviceBound = false;

	// The service is considered binding if bindService was called but we haven't received a connected callback yet
	private boolean serviceBinding = false;

	/**
	 * Set when the audio service connects and cleared in onDestroy; every use checks for null
	 * because playback commands can arrive before binding completes.
	 */
	private AudioService audioService;

	/**
	 * The connect callback adopts or supplies the playlist and then handles any pending auto-play
	 * request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The null checks on audioService that follow cover a binder whose reference yields no
			// service.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();

			serviceBound = true;

			useTimeText();
			syncPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			// With an empty service playlist the activity hands over its own. When the service
			// already holds the same playlist, the activity adopts the service's instance so both
			// share one current index and state, and points the adapter at it.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(useAudioCache());
				} else {
					// The service may hold another copy of this playlist; use its copy
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(useAudioCache());
						useAudioCache();
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				useAudioCache();
				// Auto-play is allowed only when the service is stopped, or paused on a different
				// playlist; a paused track of this very playlist is left paused instead of being
				// restarted.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A track index from the launch intent wins over plain auto-play on start, which
				// begins at track 0. Both requests are consumed here so a later rebind does not
				// replay them.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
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

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	
	private AudioCacheService audioCacheService;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// Filenames are set before anything else uses the cache service.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;
			// Initialize the service with filenames
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge(CACHE_RECEIVER_FILENAME);
			useAudioCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Losing the cache service also drops any pending ad loader.
			pendingAdLoader = null;
			useAudioCache();
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current blinkVisible and then flips it, so successive ticks
			// alternate visible and invisible; BlinkTimer controls the timing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created on the thread that builds the activity, so runnables posted here from task callbacks
	 * run on the UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	private Playlist playlist;
	/**
	 * -1 until onCreate reads the station id; the share fallbacks use it to fetch the app name.
	 */
	int radioId = -1;
	/**
	 * True only for a fresh launch that did not come from a notification; cleared once playback
	 * has been considered.
	 */
	private boolean autoPlayOnStart;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Text for the info dialog. showTrackInfo fills these fields, onPrepareDialog copies them into
	 * the views, and they are saved and restored with the instance state so a recreated dialog
	 * shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress should show but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainedInstance;
	/**
	 * -1 means no track was requested by the launch intent.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	
	private AdLoader pendingAdLoader;
	
	// Not null if we have a pending info task
	AudioItem pendingTrackItem;
	/**
	 * Cancelled when the progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a live stream item's uri; when they are equal, onPrepareDialog skips the
	 * remote lookup and shows the item with empty stream info. Saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;
	
	// Context menu configuration flags
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareActionEnabled = false;
	/**
	 * Last toolbar swatch color, also applied to the music controls background.
	 */
	private int toolbarColor;
	
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists, and saved with the
	 * instance state.
	 */
	private String statusText;
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	private boolean blinkVisible = false;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Runs when the user returns from the write-settings screen. If writing is now allowed and
		// a request is pending, the storage-permission step continues; otherwise the pending
		// request is dropped.
		switch (requestCode) {
		case REQUEST_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Stores the request first because the permission answers arrive asynchronously and read it
	 * back. Without storage permission it either explains and asks, or asks directly, and returns;
	 * the sound is then set from onRequestPermissionsResult. With permission it maps the request
	 * code to a RingtoneManager type and sets it at once.
	 */
	private void setRingtoneWithPermission(int permissionType, int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// pendingPermissionType equals permissionType here, since both were just assigned, so
			// the rationale dialog asks with the same request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio192417.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(Radio192417.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
			// Nothing is set yet; the outcome comes back through onRequestPermissionsResult.
			return;
		}
		switch (permissionType) {
		case PERMISSIONS_REQUEST_SET_RINGTONE:
			setRingtoneFromItem(trackIndex, ACTION_RINGTONE);
			break;
		case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
			setRingtoneFromItem(trackIndex, ACTION_NOTIFICATION_SOUND);
			break;
		case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
			setRingtoneFromItem(trackIndex, ACTION_ALARM_SOUND);
			break;
		default:
			break;
		}
		// Clearing the pending request here keeps a later settings result from repeating it.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks for the system write-settings permission. Confirming opens the settings screen with
	 * REQUEST_SETTINGS, and onActivityResult resumes the pending request on return; declining or
	 * cancelling clears it.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen show this app's own
							// switch.
							intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
							startActivityForResult(intent, REQUEST_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and switches on which one was pressed;
		// dismissing with back or outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio192417_activity_title);

		// Inflate the music controls placeholder so its views can be found
		ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from radio_controls instead of taking an
			// id from the stub.
			placeholder.setInflatedId(View.NO_ID);
			View inflated = placeholder.inflate();
			if (inflated == null) {
				placeholder.setVisibility(View.GONE);
			}
		}

		// Each control button is looked up once and wired to onClick; a button missing from the
		// layout stays null and is skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets it skip relayout on adapter
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Radio192417.this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (radioId == -1) {
			radioId = AppUtils.getStationId(this);
		}

		// True when the saved state had the info dialog open or a lookup pending; it chooses the
		// max age passed to loadPlaylist below.
		boolean showingOrGettingInfo;
		if (savedInstanceState != null) {
			showingOrGettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingOrGettingInfo;
			// The bundle keys read here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingOrGettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Restored status text is pushed to the title view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingOrGettingInfo = false;
		}

		boolean resumedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A launch intent may name a track to play once the service and playlist are ready; -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			resumedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// For example a fresh launch gives true, while recreation after rotation or a launch from
		// the notification gives false.
		autoPlayOnStart = savedInstanceState == null && !resumedFromNotification;

		// When the manager is idle, expandable playlists are loaded from the saved file and other
		// playlists are built directly from resource arrays. When it is already loading or
		// expanding, no new request is sent; the result arrives by broadcast and progress is shown
		// if it is expanding.
		if (!Radio192417_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192417_track_types, R.array.Radio192417_track_files);
			// The normal max age 24*60*60*1000 is 86,400,000 ms, one day.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist; a max age of 0 while track info is shown
				loadPlaylist(!showingTrackInfo && !showingOrGettingInfo ? 24*60*60*1000L : 0);
			} else {
				// Tracks come from the files, titles, descriptions and types arrays. The id is the
				// class name, the same id expandPlaylist gives, and repeat starts off.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = PLAYLIST_FOLDER + "radio_playlist_57";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio192417_track_files, R.array.Radio192417_track_titles, R.array.Radio192417_track_descriptions, R.array.Radio192417_track_types);
				resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			// On recreation the restored values from the bundle are kept instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192417_track_types, R.array.Radio192417_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192417_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Set the hardware buttons to control stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Passing -1 makes applyThemeColors take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone, the device has a phone. Each failure shows
	 * its own toast; success hands the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setRingtoneFromItem(int trackIndex, int type)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneCapable() && type == ACTION_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any value other than the three ACTION constants; the calls in this class pass
	 * only those.
	 */
	private String ringtoneTypeName(int type) 
	{
		int id;
		switch (type) {
		case ACTION_RINGTONE:
			id =  R.string.ringtone;
			break;
		case ACTION_NOTIFICATION_SOUND:
			id = R.string.notification_sound;
			break;
		case ACTION_ALARM_SOUND:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case GETTING_INFO_DIALOG:
			ProgressDialog d = new ProgressDialog(this);
			dialog = d;
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			// Cancelling stops the lookup task, forgets the item and removes the dialog.
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;
						removeDialog(GETTING_INFO_DIALOG);
					}
				}
			});
			break;
		case TRACK_INFO_DIALOG:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// text and scroll views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Both OK and cancel clear the flag, so a later save does not reopen the
					// dialog.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	private View trackInfoView;

	/**
	 * Task callbacks call this, so the dialog work is posted to the handler and runs on the UI
	 * thread. It builds the title and stream text, clears artist, album and year, resets the
	 * scroll and shows dialog 2, whose onPrepareDialog fills the views.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(GETTING_INFO_DIALOG);
					String title;
					String shoutcast;
					// StreamInfo.empty() is compared by reference. For example a song title "S"
					// gives the item title, two line separators and "S"; a non-zero status picks
					// the online text, followed by listener counts and bitrate on separate lines.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							title = item.title
									+ lineSeparator
									+ lineSeparator
									+ streamInfo.getSongTitle();
						} else {
							title = item.title;
						}
						shoutcast = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ lineSeparator
						+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
						+ lineSeparator
						+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
						+ lineSeparator
						+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
						+ lineSeparator
						+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						title = item.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Runs on every showDialog: for dialog 2 it copies the stored text into the views, and for
	 * dialog 3 it starts the lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			// Without stored info or an inflated view the views are left as they are.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			} else {
				// An empty or null title falls back to the no-title text.
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0
							? getString(R.string.track_has_no_title)
									: trackInfoTitle);
				}
				
				// For each optional section the heading, its divider line and the text are hidden
				// together when the field is empty, and shown with the text otherwise; artist,
				// album and year are always empty after showTrackInfo.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}

				// The shoutcast section has text only when stream info was found.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied after layout by posting, and only
						// when a description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}

				// The if branch returns and the else branch breaks here, so this case never runs
				// into the lookup case below.
				break;
			}
		// The task type follows the item: live streams use RemoteInfoTask unless their uri equals
		// lastBadHtml, assets use AssetInfoTask on an opened file descriptor, and other items use
		// StreamInfoTask. Each result reaches showTrackInfo through its callback.
		case GETTING_INFO_DIALOG:
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrackItem = item;
						RemoteInfoTask task = new RemoteInfoTask(new Radio192417TrackResolveListener(this, item));
						infoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback taskListener = new Radio192417TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(taskListener);
						infoTask = task;
						try {
							String path = item.uri;
							// The path is the folder, a slash and the uri, for example
							// "Radio192417/radio_playlist_57" and "a.mp3" give
							// "Radio192417/radio_playlist_57/a.mp3"; an empty or null folder
							// leaves the uri alone.
							String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER + "radio_playlist_57";
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_INFO_DIALOG);
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(taskListener);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed on the next pass of the
				// message loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_INFO_DIALOG);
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
	 * The item id carries the track index and the group id the action: 6 is track info, 1 to 3
	 * ringtone, notification and alarm, 4 share. onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) 
	{
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry also needs a device with phone capability.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegated to the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch of -1 means none was found, so the controls keep their background; the accent goes
	 * to applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchAccent)
	{
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchAccent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items added here carry the track index as their id; -1 is left to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 set a sound directly when settings are writable and otherwise go through
		// the write-settings screen first; every handled group returns true even when its flag is
		// off.
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
				}
			}
			return true;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
				}
			}
			return true;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
				}
			}
			return true;

		// The share text comes from buildNowPlayingText, falling back to the listening-to text
		// with the app name when empty.
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					String message = "";
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						message = buildNowPlayingText(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppUtils.getAppName(this, radioId));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		
		// Storing the item and showing dialog 3 starts the lookup from onPrepareDialog.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(GETTING_INFO_DIALOG);
				}
			}
			return true;
			
		// Download then play: a PLAY request for this track is wrapped in a PendingIntent,
		// together with a playlist-manager load PendingIntent, and handed to the cache service or
		// to a DOWNLOAD intent. Each PendingIntent gets its own request code from
		// RequestCodes.next.
		case 11:
			if (playlist == null) {
				return true;
			}
			AudioItem audioItem = playlist.getItem(index);
			// Only downloadable items that are not live streams are fetched.
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				return true;
			}
			int playRequestCode = RequestCodes.next();
			Intent playIntent = new Intent(
					"com.mivorio.dev531981.app502656.audio.action.PLAY",
					null,
					this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			if (playlist != null) {
				playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist.id);
			}
			playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192417_PlaylistManager.getKeyPrefix());
			String playIntentTitle = audioItem.title;
			if (playIntentTitle != null && !playIntentTitle.isEmpty()) {
				playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", playIntentTitle);
			}
			Intent loadIntent = Radio192417_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
			PendingIntent afterLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
			playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", afterLoadIntent);
			PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
			if (pendingPlayIntent != null) {
				if (audioCacheService != null) {
					audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
				} else {
					Intent downloadIntent = new Intent(
							"com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pendingPlayIntent);
					startService(downloadIntent);
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
			return true;
		// Queues a download without playing, through the bound cache service or a DOWNLOAD intent
		// with AUTOPLAY false.
		case 12:
			if (playlist == null) {
				return true;
			}
			audioItem = playlist.getItem(index);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				return true;
			}
			if (audioCacheService == null) {
				Intent downloadIntent = new Intent(
						"com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
				startService(downloadIntent);
			} else {
				audioCacheService.enqueueDownload(audioItem.uri);
			}
			return true;
		// Cancelling needs the bound cache service; without it the request is ignored.
		case 13:
			if (playlist == null || audioCacheService == null) {
				return true;
			}
			audioItem = playlist.getItem(index);
			if (audioItem == null) {
				return true;
			}
			audioCacheService.cancelDownload(audioItem.uri);
			return true;
		// Both groups simply play the track.
		case 14:
		case 15:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the index is the current track of the playlist the service
		// is using, and they turn off auto-play first.
		case 16:
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (isCurrentPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			return true;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (isCurrentPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			return true;
		// Resets the saved position. For the service's current track it also rewinds the player;
		// otherwise only the cache progress is reset, which needs the cache service. The list is
		// redrawn when anything changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				boolean updateAdapter = false;
				if (isCurrentPlaylist) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
					}
					updateAdapter = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						updateAdapter = true;
					}
				}
				if (updateAdapter) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Deletes the cached file through the bound service, or through a DELETE intent when it is
		// not bound.
		case 19:
			if (playlist == null) {
				return true;
			}
			audioItem = playlist.getItem(index);
			if (audioItem == null) {
				return true;
			}
			if (audioCacheService != null) {
				audioCacheService.deleteCache(audioItem.uri);
			} else {
				// Without the cache service, ask it to delete through an intent
				Intent deleteIntent = new Intent(
						"com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
						null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
				startService(deleteIntent);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int index) {
		// Called when user selects a song to play
		if (index < 0) return;

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Starts playback of the given track in the audio service
	private void playTrack(int index)
	{
		// The index is set before the playlist is handed over, so the service starts from the
		// chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter=(AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		// Nothing happens without an adapter item or a bound service.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes syncPlaybackUi take the title from the service
			// again.
			trackTitleView = null;
			// When not yet bound the service is bound with the same intent; the connect callback
			// then syncs the UI, so this call returns early.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so it cannot show a dialog after destruction; the blinker
		// is stopped for the same reason.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkRunnable.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) 
	{
		if (v != null) {
			int viewId = v.getId();
			// Play resends the playlist and asks for its current index, or 0 without a playlist.
			if (viewId == R.id.play) {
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
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service when it is playing this playlist; otherwise
				// only the local current index moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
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

			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, updating both playlists and saving the
				// choice.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,	getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, using the
				// default when no playlist exists.
				RepeatMode mode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();

				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192417_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	// Event name for this activity type
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Receives player broadcasts and ignores them all unless the service is using the playlist
	 * this activity shows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button and zero time; Stopped resets progress and
				// clears the title unless it is the no-track text; Playing resyncs the UI; Paused
				// shows play and starts blinking the time.
				switch (PlaybackState.valueOf(state)) {
				case Preparing:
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
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					useSeekBar();
					useTimeText();
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Every state change redraws the list so row markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);
					setCurrentTimeText(time);
				} else {
					// No seek bar, just a simple running time field
					useTimeText();
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(position);
					setCurrentTimeText(time);
				}
			} else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				useNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track message; while stopped with some other status
				// showing, the title is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update on a track change
			} else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the message.
				String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Results from the ringtone service are not acted on here
			if (!"com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			useAudioCache();
		}
	}

	/**
	 * Receives playlist manager results: a loaded or expanded playlist replaces the current one, a
	 * failed load starts an expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the same one as the old list.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatModeDefault();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio192417_PlaylistManager.getLoadedPlaylist();

				if (p != null) {
					playlist = p;
					// The new playlist takes the default repeat mode and the saved shuffle mode
					// before it reaches the service.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Rebuild the track list
					refreshTrackList();

					// Save the playlist in background thread
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					useSeekBar();
					useTimeText();
					syncPlaybackUi();
					// Blinking resumes if the service is paused on this playlist.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
					useAudioCache();
				}
			} else if ("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatModeDefault();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio192417_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Rebuild the track list
					refreshTrackList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					useAudioCache();
				}

				// Cancel the progress display
				hideRefreshItem();
			} else if ("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be a PlaylistStatus constant name.
					PlaylistStatus s = PlaylistStatus.valueOf(status);

					switch (s) {
					case ERROR_EXPANDING:
						// Cancel the indeterminate progress bar on errors
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Points the service at the new playlist, keeping its current track and state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing is done without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service's list does not match the activity's playlist, the current
				// index is carried over only if it is the same playlist. The service's current
				// item is found first by item and then by uri, for example playing item U at index
				// 3 with U at index 5 in the new list gives index 5; an index rejected by
				// isValidIndex leaves it unchanged.
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int localIndex = serviceList.getCurrentIndex();
					if (localIndex == -1 || !AudioItem.areSame(serviceList.getItem(localIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							localIndex = newPlaylist.indexOf(currentItem);
							if (localIndex == -1) {
								localIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							localIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(localIndex)) {
						newPlaylist.setCurrentIndex(localIndex);
					}
				}
				// The new playlist takes the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// True when the cached file for the given path exists
	private boolean hasLocalFile(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Runs in the background to reconcile cache entries with the network and files on disk, and
	 * redraws the list afterwards when any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask 
	{
		Radio192417 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refresh = (Boolean)result;

			// When the list has been updated, refresh it
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] results) {
			boolean refresh = false;
			Playlist p = activity.playlist;
			if (p != null && activity.audioCacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean autoQueue = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Off this playlist an empty item stands in for the current one, so no row
					// counts as current.
					AudioItem item = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int l = activity.playlist.size();
					for (int index = 0; index < l && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String key = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(item);

							if (activity.audioCacheService.isDownloaded(key)) {
								CacheItem cachedItem = activity.audioCacheService.getCacheItem(key);
								// A cached entry loses its cached flag when not on wifi or when
								// its file is gone; a downloaded entry becomes cached on wifi with
								// its file present and is otherwise reset to NONE.
								if (cachedItem.cached) {
									if (!wifi || !activity.hasLocalFile(cachedItem.fileName)) {
										activity.audioCacheService.setItemCached(key, false);
										refresh = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.hasLocalFile(cachedItem.fileName)) {
										activity.audioCacheService.setItemCached(key, true);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}

								CacheItem.CacheState state = cachedItem.state;
								// Queued entries are sent to the downloader when downloads are
								// allowed, but only for downloadable items that are not live
								// streams.
								if (autoQueue && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									// Reset the state of items that are no longer playing
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// Mirror the service's state on the current item
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
									}
									refresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// Without a player only the cached flags are reconciled; the continue
					// statements skip entries that need no change, so refresh becomes true only
					// when one changed.
					int l = activity.playlist.size();
					for (int index = 0; index < l && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String key = audioItem.uri;

							if (activity.audioCacheService.isDownloaded(key)) {
								CacheItem cachedItem = activity.audioCacheService.getCacheItem(key);
								if (cachedItem.cached) {
									if (wifi && activity.hasLocalFile(cachedItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemCached(key, false);
								} else {
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && activity.hasLocalFile(cachedItem.fileName)) {
										activity.audioCacheService.setItemCached(key, true);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
								}
								refresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return refresh;
		}
	}

	/**
	 * A parameter of -1 means read the primary color from the toolbar theme; any other value is
	 * used as the color itself. The accent is derived from it, and the play, pause and stop icons
	 * and the title and time text are tinted with it.
	 */
	private void applyThemeColors(int homeIconIid) {
		if (homeIconIid == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				homeIconIid = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				themeColor = homeIconIid;
			}
		} else {
			themeColor = homeIconIid;
		}

		themeAccentColor = themeColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The view is looked up on first use and ignored when absent.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is recorded even when no title view exists, so it can be saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * True when the service is using the playlist shown here, whether playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean isPlaying) 
	{
		// Playing on another playlist is shown as not playing, so the play button stays visible.
		if (isPlaying) {
			if (!isPlayingCurrentPlaylist()) {
				isPlaying = false;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking()
	{
		// Stopping restores visibility, since the blinker may have left the time hidden.
		if (blinkRunnable != null && currentTimeView != null) {
			blinkRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkRunnable != null) {
			blinkRunnable.start();
		}
	}

	private void resetProgress()
	{
		// Zeroes the seek bar if present and the time text.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Fixed feature switches of this activity
	private static boolean useSeekBar() {
		return false;
	}

	private static boolean useTimeText() {
		return true;
	}

	private static boolean useNowPlayingText() {
		return true;
	}

	private static boolean useAudioCache() {
		return false;
	}

	// Sync the UI with the current track
	private void syncPlaybackUi()
	{
		// Nothing is synced unless the service is using this playlist.
		if (audioService == null || !isPlayingCurrentPlaylist()) return;

		if (audioService.hasTrack()) {
			// The title is taken from the service only when the cached view was cleared, as
			// playTrack and onStop do.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			// A position of -1 shows "0:00".
			String nowPlayingText = position != -1 ? TimeFormatter.format(position) : "0:00";
			setCurrentTimeText(nowPlayingText);
			if (audioService.isPlaying() && currentTimeView != null) {
				// The progress runnable first runs one second later and keeps itself going while
				// playing.
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setCurrentTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Updates the time every 1000 ms and reposts itself only while the service is playing, so it
	 * stops after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setCurrentTimeText(time);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// No seek bar, just a simple running time field
					useTimeText();
					position = audioService.getPosition();
					if (position != -1) {
						String time = TimeFormatter.format(position);
						setCurrentTimeText(time);
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private static final Playlist.ShuffleMode DEFAULT_PLAYLIST_MODE = Playlist.ShuffleMode.SEQUENTIAL;
	private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;

	/**
	 * The saved preference wins, then the playlist's mode, then the service's, then SEQUENTIAL;
	 * for example with nothing saved and no playlist a bound service's mode is used.
	 */
	private ShuffleMode getShuffleMode() {
		String savedMode = getAudioPreferences().getString(SET_PLAYLIST_MODE_STATE, null);
		ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = DEFAULT_PLAYLIST_MODE;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * Returns DEFAULT_REPEAT_MODE.
	 */
	private RepeatMode getRepeatModeDefault() {
		RepeatMode repeatMode = DEFAULT_REPEAT_MODE;
		return repeatMode;
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Updates both the activity's and the service's playlists, then stores the name with commit,
	 * which writes synchronously.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SET_PLAYLIST_MODE_STATE, mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * The service is told through setRepeatMode, the local playlist directly, and the mode name is
	 * stored.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) 
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SET_REPEAT_MODE_STATE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise sets the flag so
	 * onCreateOptionsMenu shows progress later.
	 */
	private void showRefreshItem() {
		// Without the menu item yet, remember to start once it is ready
		boolean refreshInitializing = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			refreshInitializing = true;
		}
		startProgressWhenReady = refreshInitializing;
	}

	/**
	 * Collapses the progress view and clears any deferred request.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is shown as an always-visible action when enabled and removed otherwise.
		if (shareActionEnabled) {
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
		// The refresh item is kept and cached only for expandable playlists, and deferred progress
		// is started now that it exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		// Shuffle items return false after acting, so the superclass also sees them; other handled
		// items return true.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String message = "";
			// With a service track the text is the listening-to line plus, for a remote item, its
			// uri after a space; otherwise it describes the local current item; an empty result
			// falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = message.length() == 0
					? getString(R.string.listening_to, AppUtils.getAppName(this, radioId)) : message;
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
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
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// The keys written here match the reads in onCreate.
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing.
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

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to an expandable playlist re-expands it if the saved status is EXPANDED, or
		// reloads it with a one-day limit if SAVED.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio192417_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// True from this call until the next onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * list position.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(Radio192417.this, this, this, playlist, R.layout.audio_list_row_radio192417));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Applies the same auto-play rules as the connect callback, so whichever of the two runs
		// first with both a playlist and a service consumes the request.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// The loaded playlist may be a different instance than the service's
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending auto-play request nothing is started.
				if (!autoPlayOnStart) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainedInstance = false;
	}

	/**
	 * The track comes from pendingTrackIndex; codes other than the three ringtone codes go to the
	 * superclass, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, ACTION_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, ACTION_NOTIFICATION_SOUND);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, ACTION_ALARM_SOUND);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private void restoreScrollPosition()
	{
		// Reads from the activity's own preferences, defaulting to row 0.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int position = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 from the layout manager, when no row is fully visible, is stored as 0.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// The player state and current track are stored with the row position.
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
	public void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio192417_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding is also needed while binding, because bindService has already been called.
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

		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev531981.app502656.audio.action.START",
					null,
					this, 
					AudioService.class);
			// Player type 3 is the same value this activity sets on audioService elsewhere.
			startIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening for messages from the player service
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
		
		// Start listening for messages from the set ringtone service
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Start listening for messages from the playlist manager service
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Syncing here covers a service that is already bound from before.
		syncPlaybackUi();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no runtime check exists, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	private boolean isPhoneCapable() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony manager the device counts as phone-capable; only PHONE_TYPE_NONE
		// makes it false.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
			result = false;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void showToast(String text) {
		// Empty or null text shows nothing.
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

	/**
	 * Builds a listening-to line. For title T, album A, artist B and year Y the text is "T (A, B,
	 * Y)"; with only a year it is "T (Y)". Remote items get their uri after a space, an item
	 * without title uses its uri alone, and a null item gives an empty detail.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String disc = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDisc = disc != null && disc.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasDisc || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasDisc) {
							details += ", " + disc;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasDisc) {
						details += disc;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				nowPlayingText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	private boolean isDifferentFromLastBad(String url) {
		// A null url counts as not different, which sends a live stream straight to showing empty
		// info.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The steps below serve the track-info helper classes. This one ends a lookup: no task is
	 * left to cancel and no item waits for its info.
	 */
	void resetTrackInfo() {
		infoTask = null;
		pendingTrackItem = null;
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
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.action.LOAD", null,
				this, Radio192417_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {

		Intent expandIntent = new Intent("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192417_PlaylistManager.class);
		// The manager receives a new playlist carrying folder, modes and id, which it fills from
		// the resource arrays named in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = PLAYLIST_FOLDER + "radio_playlist_57";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio192417_PlaylistManager.setLoadedPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192417_track_files);
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192417_track_titles);
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192417_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192417_track_types);
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The expanded playlist is saved by the manager itself, which is why the expanded handler
		// does not save it again.
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Expansion may take a while, so show progress
		showRefreshItem();
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev531981.app502656.Radio192417.PlaylistManager.action.SAVE", null,
				this, Radio192417_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist to save from its static slot, so it is set before the
		// service starts.
		Radio192417_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}
}
