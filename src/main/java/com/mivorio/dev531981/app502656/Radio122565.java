/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService and shows the
 * player's state in a control bar. The playlist is either built at once from resource arrays or,
 * when it is expandable, loaded, expanded and saved by Radio122565_PlaylistManager, whose answers
 * arrive as local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers
 * three receivers, and onStop undoes both, so the fields audioService, playlist and the pending
 * flags are shared between lifecycle callbacks, service callbacks and receivers. Auto-play on
 * start is done by whichever of refreshList or onServiceConnected first sees both a playlist and a
 * service. Row context menus open track-info dialogs, set ringtone-style sounds after permission
 * steps, and start or cancel downloads through AudioCacheService.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * Serves as click listener for the control bar buttons and as the adapter's row-click and
 * context-menu callback, so row actions and button actions both end up in the playback methods
 * below.
 */
public class Radio122565 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static final String LOGTAG = "Radio122565";
	/**
	 * With LOGTAG as shown this is "Radio122565_cache.dat", merged into the cache service's data
	 * when the cache connection comes up.
	 */
	private static final String LOCAL_CACHE_FILENAME = LOGTAG + "_cache.dat";
	/**
	 * Evaluates to "Radio122565_playlist.json" and is the file name the playlist manager is given
	 * for every load, save and expand request.
	 */
	private static final String PLAYLIST_FILENAME = LOGTAG + "_playlist.json";
	/**
	 * Evaluates to "Radio122565/radio_playlist_21". It is the asset folder for bundled tracks, so
	 * an asset item "a.mp3" is opened as "Radio122565/radio_playlist_21/a.mp3".
	 */
	private static final String PLAYLIST_FOLDER = LOGTAG + "/radio_playlist_21";
	/**
	 * Request code for the system write-settings screen. It differs from the codes 1, 2 and 3 used
	 * for the storage permission, so onActivityResult and onRequestPermissionsResult can tell the
	 * two steps apart.
	 */
	private static final int REQUEST_SETTINGS_PERMISSION = 50;

	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentReachabilityChecker = new MivorioActivity.ParentChecker();

	// Ringtone receiver stuff
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Ids for the managed dialogs: showDialog builds them through onCreateDialog and fills or
	 * starts them in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO_DETAILS = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Services and receivers
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only by cacheConnection's callbacks.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled in onStop; its loop checks isCancelled on each track so a cancel ends the pass
	 * early.
	 */
	private CacheSyncTask cacheSyncTask;
	private AdLoader cacheObserver;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindPending is set as soon as
	 * bindService is called. onStart checks both so a bind still in flight is not requested twice,
	 * and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	// views and widgets
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	private Toast toast = null;

	private int toolbarSwatchColor;
	/**
	 * Keeps this initial value only when applyToolbarColor is asked for the theme colour and no
	 * toolbar theme resolves.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;

	private View trackInfoView;
	// Track info stuff
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the details dialog is up. Its OK and cancel handlers clear it, and onCreate uses
	 * it to choose the playlist load age.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A uri equal to this value skips the remote metadata lookup in shouldFetchMetadata. Being
	 * volatile, a write from any thread is seen by the next read. It is kept across recreation
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// Playlist state
	private Playlist playlist;
	/**
	 * Replaced in onStart with the value stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Records a refresh-animation request made before the refresh menu item exists.
	 * onCreateOptionsMenu starts the animation when it finds this set, and the value survives
	 * recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
	 * it.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start that did not come from a notification. It is cleared by the first
	 * auto-play attempt that sees a bound service.
	 */
	private boolean playFirstTrackOnStart;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 meaning none. It takes priority over
	 * playFirstTrackOnStart and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	// Context menu options
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInToolbar = false;

	/**
	 * Flipped on each blink tick so the elapsed time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread's looper; track-info callbacks use
	 * it to touch dialogs from the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppUtils.getStationId.
	 */
	int stationId = -1;
	/**
	 * Remember which sound request (1, 2 or 3) and which track wait for a permission answer,
	 * across the rationale dialog, the settings screen and the system prompt. -1 in both means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service, and the null checks below cover the
			// case where that reference gives back null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls first, so the title and time are right even when no playlist
			// handoff follows.
			updatePlaybackUi();
			// A service left paused on this playlist resumes the blinking time that signals pause.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that is null or empty is replaced by this screen's playlist.
				// A non-empty one for the same list is adopted instead, so the screen sees the
				// service's current index and state. A non-empty one for a different list is left
				// alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// The same player type value onStart sends as the PLAYER_TYPE extra; every
						// handoff to the service sets it again.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// autoPlayTrack takes priority over playFirstTrackOnStart. Both are cleared here
				// so a later reconnect does not start playback again. As in refreshList, playback
				// starts only when the service is stopped, or paused on a different playlist.
				boolean canStart = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: with autoPlayTrack 2 and a stopped service, track 2 plays. With the
				// service playing this same playlist, nothing starts, but both flags are still
				// cleared.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstTrackOnStart = false;
					return;
				}
				if (playFirstTrackOnStart) {
					if (canStart) {
						playTrack(0);
					}
					playFirstTrackOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service. On connect it switches the service to "audio_cache.dat"
	 * and merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge(LOCAL_CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropped together with the connection, since it belongs to the cache service that
			// went away.
			cacheObserver = null;
		}
	};

	// Toggles the elapsed time on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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

	// Refreshes the playback position once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time then reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio122565.this.progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(Radio122565.this.progressUpdater, 1000L);
				}
			}
		}
	};

	// Standard MivorioActivity stuff
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker, keyed with "material", whether the parent screen can be
		// reached.
		return parentReachabilityChecker.isReachable(this, "material");
	}

	// Android lifecycle stuff

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Order matters: the controls are inflated before their buttons are looked up, and the
		// recycler is set up before any path below calls refreshList.
		setToolbarTitle(R.string.Radio122565_activity_title);

		// Inflate a stub for the player's controls
		ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
		// After a first inflate the stub is replaced in the hierarchy, so findViewById gives null
		// and this step is skipped.
		if (audioStub != null) {
			audioStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated controls keep the id from radio_controls rather
			// than taking the stub's id.
			audioStub.setInflatedId(View.NO_ID);
			View audioInflated = audioStub.inflate();
			if (audioInflated == null) {
				audioStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up lazily here and again in updatePlayPauseButtons, so either
		// place may be the first to find them.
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
		// Row content changes never resize the list itself, which lets the recycler skip a
		// relayout on adapter updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppUtils.getStationId(this);
		}

		boolean restoredTrackInfo;
		boolean startedFromNotification;

		// Retrieve saved instance state if present
		if (savedInstanceState != null) {
			// restoredTrackInfo ends true when the details dialog was showing or a lookup was
			// pending. Either way the playlist load below is asked for age 0 instead of one day.
			restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoredTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title shown is pushed back into the title view right away, before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoredTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read on every create, restored or not, so a relaunch intent can still choose a
			// track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			startedFromNotification = false;
		}

		// Only play the first track on start if we don't have to restore our state
		// and we didn't get started from a notification
		playFirstTrackOnStart = (savedInstanceState == null) && !startedFromNotification;

		// Three paths. With the manager idle and an expandable list, the saved playlist is
		// requested. With it idle and a fixed list, the playlist is built from resources at once.
		// With the manager busy, no new job starts and only the flags and the animation are
		// restored.
		if (!Radio122565_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio122565_track_types, R.array.Radio122565_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
			} else {
				// Build the playlist from the resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = PLAYLIST_FOLDER;
				// The four resource arrays are parallel: entry i of files, titles, descriptions
				// and types describe the same track.
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio122565_track_files, R.array.Radio122565_track_titles, R.array.Radio122565_track_descriptions, R.array.Radio122565_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlayMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The same id is set in refreshPlaylist, so a playlist built here and one expanded
				// by the manager carry one id.
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				// Attaches the adapter now. Auto-play waits for onServiceConnected when the
				// service is not bound yet.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes the flags, since after a restore they come from
				// the saved state read above.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio122565_track_types, R.array.Radio122565_track_files);
			}
			if (Radio122565_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys on this screen adjust the music stream, not the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Determine initial device rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks for the toolbar theme's primary colour; onToolbarSwatchReady may later call it
		// with a real colour.
		applyToolbarColor(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_DETAILS:
				// Kept in a field because onPrepareDialog and onSaveInstanceState read the
				// dialog's views through it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Clearing the flag on both OK and cancel keeps a closed dialog
								// from being reopened after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog builds a new one and calls onPrepareDialog afresh.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_DETAILS) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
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
				} else {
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
				} else {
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
				} else {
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
				} else {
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
						// Restore the saved scroll position once the layout is done
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's layout; scrolling now
							// would act on a view with no size yet.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Description is the last section, so returning here skips nothing.
						return;
					}
				} else {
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
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams query the remote server unless their uri matches lastBadHtml. In
				// that case the details show with StreamInfo.empty(), which leaves the stream
				// section empty.
				if (item.type.isLiveStream()) {
					if (shouldFetchMetadata(item.uri)) {
						pendingTrackInfoItem = item;
						Radio122565TrackResolveListener metadataListener = new Radio122565TrackResolveListener(this, item);
						RemoteInfoTask shoutcastTask = new RemoteInfoTask(metadataListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingTrackInfoItem = item;
				Radio122565TrackInfoLoadedCallback tagListener = new Radio122565TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						// Example: folder "Radio122565/radio_playlist_21" with uri "a.mp3" opens
						// "Radio122565/radio_playlist_21/a.mp3"; a null or empty folder opens
						// "a.mp3".
						String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO_DETAILS);
								}
							});
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are read by uri.
				StreamInfoTask fileTask = new StreamInfoTask(tagListener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to look up, the progress dialog is only closed, on a later main-thread
			// turn after this method returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With shareInToolbar the share item is pinned to the toolbar with its icon; otherwise it
		// is taken out of the menu.
		if (shareInToolbar) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; holding it lets
		// startRefreshAnimation expand its action view.
		if (needRefreshAction) {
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
		Intent intent;
		switch (item.getItemId()) {
			case R.id.share:
				// Do our best to figure out what to share, based on what is playing
				String status = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (status.length() > 0) {
							status += " ";
						}
						status += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					status = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (status.length() == 0) {
					status = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle cases leave handled false, so the result comes from the superclass after
			// the mode changes.
			case R.id.shuffle_mode_on:
				setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshList can restore it once the
				// expanded playlist arrives.
				saveScrollPosition();
				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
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
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop action is sent to the service's own class as a start command, not
					// as a call on the bound object.
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Without the menu item the request is only recorded, and onCreateOptionsMenu honours it once
	 * the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			startProgressWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when there is no menu item, so a pending start does not fire after the work
		// has finished.
		startProgressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running lookup so its callback finds no pending item on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists look at the manager's state. EXPANDED makes a new expansion
		// and SAVED a reload that accepts data up to one day old; any other state does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio122565_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service when needed. The START action and
		// player type extra travel in the intent, and onServiceConnected completes the handoff.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// them, so each start pairs with one stop. LocalBroadcastManager delivers only broadcasts
		// sent inside this process.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// audioService is not cleared in onStop, so on a return this refreshes from the previous
		// reference before the new bind completes.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position and playlist state each time the screen leaves the foreground.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the playlist on every stop unless the manager is already saving or expanding, in
		// which case that job writes the file.
		if (playlistExpandable && !Radio122565_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds a completed or pending connection. bindPending is reset so the next onStart
		// binds again.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		// The receivers last only as long as the activity is running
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

		// Dropping these views makes the next updatePlaybackUi look them up and rewrite the title,
		// since it sets the title only when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh animation. A refresh that finishes while the activity is stopped
		// is not heard, because its receiver has been unregistered.
		stopRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The keys match those read in onCreate, and the scroll offset is taken from the dialog
		// only while it is showing.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SETTINGS_PERMISSION:
				// On return from the system settings screen the permission is checked again. When
				// granted, the pending sound request moves on to the storage step; otherwise the
				// pending fields are cleared.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestSoundPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request codes 1, 2 and 3 map to sound types 1, 2 and 4.
			// An empty array, as for an interrupted request, counts as a
			// refusal.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, granted or not, including codes handled by the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 (M) there is no runtime write-settings grant, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isPhoneAvailable() {
		boolean available = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// PHONE_TYPE_NONE marks a device without telephony, such as a Wi-Fi-only tablet. A
			// missing manager counts as available.
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				available = false;
			}
		}
		return available;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestSoundPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Only without the storage permission does the request go through
		// a rationale dialog or the system prompt.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio122565.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
										return;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// With the storage permission already held, the sound is set at once, using the mapping 1,
		// 2, 3 to types 1, 2, 4.
		switch (requestCode) {
			case 1:
				setSound(trackIndex, 1);
				break;
			case 2:
				setSound(trackIndex, 2);
				break;
			case 3:
				setSound(trackIndex, 4);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the request, then offers the system write-settings screen for this package. The
	 * answer comes back through onActivityResult with code 50.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
								startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
								return;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons, and each caller tells them apart by the which
		// argument: BUTTON_POSITIVE continues and anything else clears the pending request.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	// Hands the selected track to the ringtone service. Type 1 is a ringtone,
	// 2 a notification sound and 4 an alarm sound.
	private void setSound(int trackIndex, int type) {
		// The checks run in order: storage mounted, playlist present, index valid, item not a live
		// stream, and a phone for ringtones. Each refusal shows a toast, and only an item passing
		// all of them goes to SetRingtoneService.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds may be
					// set on a device without a phone.
					if (!isPhoneAvailable() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only types 1, 2 and 4 have names. Any other value throws IllegalArgumentException, and the
	 * callers here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		int resId;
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
	 * Builds "title (details)" when any of artist, album or year is set. Examples: artist "A" and
	 * year "1999" give "Song (A, 1999)"; album "B" with year "1999" gives "Song (B, 1999)"; year
	 * alone gives "Song (1999)". Remote items get " " plus their uri appended, and with no title
	 * the uri alone is used.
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
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver; the
	 * second leads to refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.action.LOAD", null, this, Radio122565_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.action.SAVE", null, this, Radio122565_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is placed in the manager's static slot before the SAVE intent is sent.
		Radio122565_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylist() {
		// Sends an empty playlist that carries the folder, modes and id, together with the ids of
		// the four resource arrays to expand. The answer arrives as PLAYLIST_EXPANDED or as ERROR
		// with ERROR_EXPANDING, and both stop the animation started here.
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122565_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = PLAYLIST_FOLDER;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio122565_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122565_track_files);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122565_track_titles);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122565_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122565_track_types);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshList() {
		// Creates the adapter once and later only swaps its playlist, then restores the saved
		// scroll position.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio122565));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		// The same auto-play rule as onServiceConnected. Without a bound service nothing is
		// cleared, so the connection callback can still start playback later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playFirstTrackOnStart) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			playFirstTrackOnStart = false;
		}
	}

	/**
	 * Hands the new playlist to the service while keeping what the service is playing. If the
	 * service's playlist is neither the old one nor the same list as the new one, the method
	 * returns and the service is untouched.
	 */
	private void applyPlaylistFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is searched in the new list, first as an item and
					// then by uri. Example: a track at index 3 of the old list that sits at index
					// 5 after reordering gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so rows and saved state show what the
				// service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		// A stored mode name wins; Enum.valueOf throws IllegalArgumentException for a name that is
		// not a ShuffleMode. Without one, the mode comes from this playlist, then the service,
		// then SEQUENTIAL.
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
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

	private void setPlayMode(Playlist.ShuffleMode mode, String message) {
		// The mode is set on both this playlist and the service's, then stored with a synchronous
		// commit so getPlayMode reads it back at once.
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
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The service, this playlist and the stored "REPEAT_MODE" value all receive the new
			// mode.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick toggles replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void restoreScrollPosition() {
		// getPreferences gives a file private to this activity, shared with saveScrollPosition; a
		// missing value gives position 0.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and position 0 is
			// stored instead.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// playlist.playerState must be non-null here, since name() is called on it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is playing or holding this same playlist; the receivers and
		// controls use it to ignore other playlists.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean shouldFetchMetadata(String uri) {
		// A null uri gives false, as does the uri stored in lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only when the cache service is bound, the file name is non-empty and the cached
		// file exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
		// Called when a lookup finishes. The task fields are cleared at once, and the dialog swap
		// is posted to the main thread, so a callback from another thread never touches dialogs
		// directly.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, metadata);
					// Each new details dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_DETAILS);
					shouldFetchMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * The steps below serve the track-info helper classes. This one ends a lookup: no task is
	 * left to cancel and no item waits for its info.
	 */
	static void resetTrackInfo(Radio122565 radio) {
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
	}

	/**
	 * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
	 * trackInfo fields each time it is shown.
	 */
	static void refreshTrackInfoViews(Radio122565 radio) {
	}

	/**
	 * A new track's info is shown from the top.
	 */
	static void prepareTrackInfoDialog(Radio122565 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * StreamInfo.empty() is compared by reference. With a stream title, the title reads item
	 * title, a blank line, then the stream title, as in "Station", "", "Song". A non-zero status
	 * shows as online. Artist, album and year are set empty so onPrepareDialog hides those
	 * sections.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void playTrack(int index) {
		// The index is set on the playlist first, so the service receives a playlist already
		// pointing at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at the index and the service is known,
		// so an out-of-range index sends no play command.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces updatePlaybackUi to fetch the title view again and write the new now-playing
			// text.
			trackTitleView = null;
			// When the service is not bound yet, the play intent is also used to bind, and
			// onServiceConnected refreshes the controls.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist, so another screen's playback does
		// not show here.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Starts the one-second progress loop only while playing; progressUpdater keeps it
				// going until playback stops.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only for this playlist's playback, and play and pause are never visible
		// together.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private void setCurrentTimeText(String text) {
		// The time view is looked up lazily and cached on first use.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// Stored in statusText so the title survives recreation and the stopped-state checks can
		// compare against it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopTimeBlink() {
		// With no time view the timer is left running.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio122565_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// A color of -1 means the primary color of the toolbar theme is used
	private void applyToolbarColor(int color) {
		// With -1 the toolbar theme's primary colour is used. With no theme, toolbarColor keeps
		// its previous value, which the accent copies.
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}
		toolbarAccentColor = toolbarColor;      // In case no accent in theme

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			// SRC_IN replaces the icon's colour while keeping its alpha, so only the shape is
			// tinted.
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
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the control bar's background as it is. textColor is passed on,
		// and -1 there also asks for the theme colour.
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;

			// Update the background color of the audio controls
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(textColor);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing shows pause at once and resets the time, so the controls answer
					// before the stream actually plays.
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
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A stop clears the title unless it already reads the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Rows are refreshed after every state change so each row's indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. While the service is stopped, any other
				// text is replaced with an empty title unless the title already reads no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// This receiver listens to the messages from the PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// updateService is computed before the playlist is replaced: true when the service has
			// no playlist or holds the old one. Each load resets repeat to OFF and takes shuffle
			// from the stored mode.
			if ("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist newList = Radio122565_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistFromService(playlist);
					// refreshList may start auto-play; the playlist is then saved back and the
					// service updated if it followed the old list.
					refreshList();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a saved playlist, the list is expanded again from the resource arrays.
				refreshPlaylist();
			} else if ("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, but savePlaylist is not called here, since
				// refreshPlaylist already passes SAVE_AFTER_EXPANDING, and the refresh animation
				// stops.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist newList = Radio122565_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistFromService(playlist);
					refreshList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev531981.app502656.Radio122565.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only ERROR_EXPANDING stops the animation, and Enum.valueOf throws for a
					// status name that is not a PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index, such as -1 for a row that has no adapter position, is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's group id names the action and its item id carries the track index, which
		// onContextItemSelected reads back. Groups 1 to 3 are sounds, 4 is share and 6 is track
		// info.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setSound.
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index, and -1 goes straight to the superclass.
		int index = menuItem.getItemId();
		if (index != -1) {
			Intent intent;
			switch (menuItem.getGroupId()) {
				case 4:
					// Share track
					if (shareAllowed) {
						intent = null;
						AudioItem item = null;
						if (playlist != null) {
							item = playlist.getItem(index);
							if (item != null) {
								String status = buildNowPlayingText(item);
								if (status.length() == 0) {
									status = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, status);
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
				case 6:
					// Track info
					if (playlist != null) {
						final AudioItem item = playlist.getItem(index);
						if (item != null) {
							// Setting the pending item before showDialog lets onPrepareDialog pick
							// it up and start the lookup.
							pendingTrackInfoItem = item;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;
				case 11:
					// Download and play when done
					if (playlist != null) {
						final AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from
							// RequestCodes.next(), so the play and load intents for different
							// downloads do not replace one another.
							int pendingId = RequestCodes.next();

							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio122565_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
							}
							Intent loadIntent = Radio122565_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// The play intent carries a pending load of this playlist's file,
							// alongside the playlist id and manager prefix.
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pending = PendingIntent.getService(this, pendingId, playIntent, 0);
							if (pending != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same autoplay request starts it.
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.uri, false, true, pending);
								} else {
									intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pending);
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
				case 12:
					// Download only
					if (playlist != null) {
						final AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.enqueueDownload(item.uri);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						final AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 1:
					if (ringtoneAllowed) {
						// Sounds need the write-settings grant first and then the storage
						// permission. Each step records the request so its callback can continue
						// or clear it.
						if (canWriteSettings()) {
							requestSoundPermission(1, index);
						} else {
							requestSettingsPermission(1, index);
						}
					}
					break;
				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(3, index);
						} else {
							requestSettingsPermission(3, index);
						}
					}
					break;
				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							requestSoundPermission(2, index);
						} else {
							requestSettingsPermission(2, index);
						}
					}
					break;
				case 14:
				case 15:
					// Play
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// Start over
					if (audioService != null && playlist != null) {
						boolean updateRecycler = false;
						// For the current track the service position is reset as well; with the
						// cache service bound, the track's stored progress goes back to 0 and the
						// rows are redrawn.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							updateRecycler = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							updateRecycler = true;
						}
						if (updateRecycler) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the cached file
					if (playlist != null) {
						final AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCache(item.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Every handled group returns true, even when its action found nothing to do.
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Plays the playlist's current index, or 0 with no playlist.
						intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// With the service on this playlist, prev and next go to the service.
					// Otherwise only the playlist's index moves and the rows are redrawn.
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
					// Toggles shuffle based on the stored mode, not on the playlist field, so the
					// toggle follows what getPlayMode reports.
					boolean shuffle = getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL;
					if (shuffle) {
						setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// A null repeat mode counts as OFF. The cycle is OFF, then ONE_TRACK, then
					// ALL_TRACKS, then back to OFF, each with its toast.
					final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					int nextStringId;
					Playlist.RepeatMode newRepeatMode;
					switch (repeatMode) {
						case OFF:
							newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
							nextStringId = R.string.repeating_current_song;
							break;
						case ONE_TRACK:
							newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
							nextStringId = R.string.repeating_all_songs;
							break;
						case ALL_TRACKS:
							newRepeatMode = Playlist.RepeatMode.OFF;
							nextStringId = R.string.repeat_is_off;
							break;
						default:
							return;
					}
					setRepeatMode(newRepeatMode, getString(nextStringId));
					break;
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground reads the playlist and services
		 * through it.
		 */
		Radio122565 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean update = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Network flags are read once per pass, and a cached file counts as usable only on
				// Wi-Fi.
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// locked means the service holds this playlist. Otherwise AudioItem.empty() is
					// compared, so the same-item checks below apply only to the service's current
					// item on this list.
					boolean locked = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = locked ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean same = item.isSameAs(playingItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem itemFromUri = activity.audioCacheService.getCacheItem(uri);
								// Example: a cached item whose file is missing, or that is seen
								// off Wi-Fi, loses its cached flag. A downloaded but uncached item
								// is marked cached when both hold, and reset to NONE when they do
								// not.
								if (itemFromUri.cached) {
									if (!(wifi && activity.isCachedFileAvailable(itemFromUri.fileName))) {
										activity.audioCacheService.setItemCached(uri, false);
										update = true;
									}
								} else if (itemFromUri.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.isCachedFileAvailable(itemFromUri.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									update = true;
								}
								CacheItem.CacheState state = itemFromUri.state;
								// Queued items are enqueued again when downloads are allowed; a
								// playing or streaming mark on an item that is no longer current
								// turns into STOPPED.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!locked || !same)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (locked && same) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									update = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached flags are brought in line; playback states
					// are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem itemFromUri = activity.audioCacheService.getCacheItem(uri);
								if (itemFromUri.cached) {
									if (wifi && activity.isCachedFileAvailable(itemFromUri.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemCached(uri, false);
								} else {
									if (itemFromUri.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && activity.isCachedFileAvailable(itemFromUri.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								update = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean tells onPostExecute whether any state changed.
			return update;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean update = (Boolean) result;
			// Rows are redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && update && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
