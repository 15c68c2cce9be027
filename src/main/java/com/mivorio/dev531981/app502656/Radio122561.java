/*
 * Shows a list of radio tracks and drives a bound audio service that plays them. The playlist is
 * built from resources, or loaded or expanded in the background by Radio122561_PlaylistManager,
 * which passes the result back through a static setter and getter plus a local broadcast. onStart
 * binds the audio service and registers the receivers. The connection callback hands the
 * activity's playlist to the service and may start a first track. The receivers then keep the
 * title, time, seek bar and play/pause buttons in step with service broadcasts, but only while the
 * service holds this screen's playlist. A context menu on each row offers track info, sound
 * settings, sharing and cache actions; permission steps park the chosen action in
 * pendingRequestCode and pendingItemIndex until the user answers.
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

/**
 * Acts as the click listener for the control buttons and as the adapter's row-tap and context-menu
 * listener, so every row and control callback lands in this class.
 */
public class Radio122561 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean sessionActive = true;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" key for this activity.
	 */
	private static MivorioActivity.ParentChecker mivorioHelper = new MivorioActivity.ParentChecker();

	/**
	 * Activity Callbacks
	 */

	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is dropped here so playTrack
		// never moves the playlist cursor to an invalid index.
		if(position < 0) {
			return;
		}

		// playTrack moves the playlist cursor first, even when the service is not bound yet, so
		// the row shows as current before playback starts.
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid row. The group id picks the action in
		// onContextItemSelected (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// the item id carries the row position back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the flag and a phone radio; hasTelephony counts a
			// missing TelephonyManager as having one.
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio122561_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return mivorioHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The activity's playlist. When the service already holds the same playlist, this field is
	 * replaced by the service's instance, so both then share one object and its current index.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists.
	 * onCreateOptionsMenu starts the animation once the item is found, and the flag survives
	 * recreation through the saved bundle.
	 */
	private boolean startProgressWhenReady;

	// Toolbar
	private int toolbarColor;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Mirrors the last text passed to setTrackTitleText, even if no view was found. It is saved in
	 * the bundle and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and a disconnect or unbind.
	 */
	private boolean audioBound = false;
	/**
	 * True from each bindService call until onStop. onStart then does not bind twice, and onStop
	 * still unbinds when the connection never arrived.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Tint for the control icons and texts; applyThemeColor replaces it from the toolbar swatch or
	 * the theme.
	 */
	private int themeColor = 0xdfffffff;
	private int themeColorSecondary = themeColor;
	/**
	 * -1 means the label has not been looked up yet; onCreate fills it once from
	 * AppUtils.getStationId.
	 */
	int shareLabelId = -1;

	// Pending Read/Write Storage Permission Action
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode holds the sound type (1 ringtone, 2 notification, 3 alarm) and
	 * pendingItemIndex the row. Both are -1 when nothing is pending, and every outcome of a
	 * permission step resets them.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Replaced in onStart by the stored player type from PodcastPreferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * These flags gate the matching context menu entries and are checked again when an entry is
	 * picked. They start false, so those entries stay hidden until set true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareActionVisible = false;

	// Toggled by the blink helper while playback is paused
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so posted runnables run on that thread; dialog
	 * changes from task callbacks go through it.
	 */
	private final Handler handler = new Handler();

	private View trackInfoView;

	/**
	 * Whether the track resources need expanding. When true, the playlist comes from the manager
	 * service and is saved on onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by refreshPlaylistView or by onServiceConnected.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * trackInfoItem is the item whose info is being fetched and is non-null while progress dialog
	 * 3 is up. The string fields below fill dialog 2 and survive recreation through the saved
	 * bundle.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * isDifferentLastBad compares it with a live item's uri; a match skips the remote fetch and
	 * shows empty stream info.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AdLoader pendingLoader;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Expects the binder to be a ServiceBinder whose serviceRef yields the AudioService; any other
	 * binder fails the cast.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The null checks on audioService further down cover a get() that yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;

			hasTimeDisplay();
			updatePlaybackUi();

			// A recreated screen has lost its blink timer, so a service that is paused on this
			// playlist restarts the blinking time.
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();

				// A service with no tracks takes this playlist. A service holding the same
				// playlist hands us its own instance instead, so the index and state it carries
				// show in the list.
				if(pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(hasCacheSupport());
				} else if (playlist.isSamePlaylist(pl)) {
					// From here the activity and the service share one Playlist object, so cursor
					// moves made on either side are seen by both.
					playlist = pl;
					audioService.playerType = 3;
					audioService.setAutoPlay(hasCacheSupport());
					hasCacheSupport();

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					// The adapter can be null the first time through

					if (adapter != null) {
						adapter.setPlaylist(pl);
					}
				}

				hasCacheSupport();

				// The intent's explicit track takes precedence over autoPlayFirst. Both are
				// cleared so the start happens once per launch. As in refreshPlaylistView, playback
				// starts only when the service is stopped, or paused on another playlist.
				boolean shouldStart = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
				// Example: the service is playing another playlist and is not paused, so
				// shouldStart is false and nothing is interrupted, but the flags are still cleared
				// so no later callback starts the track.
				if(autoPlayTrackIndex >= 0) {
					if(shouldStart) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if(shouldStart) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cast follows the same ServiceBinder rule as the audio connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file is named first, and then this screen's own cache file is
			// merged into the service's records.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio122561_cache.dat");
			hasCacheSupport();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The pending ad loader is dropped along with the connection.
			pendingLoader = null;
			hasCacheSupport();
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The current flag decides what this tick shows, and then it flips for the next
				// tick.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. The time then shows 0:00, and
					// ProgressBar clamps the -1 progress to its minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// With a seek bar the repost goes through it; without one the next branch
						// uses the time view instead.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}

				// Reached only when no seek bar has been found; time text alone is kept current.
				hasTimeDisplay();
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Fixed feature switches for this screen: no seeking, a time display, now-playing text and no
	 * cache support. Callers use them only as constant answers.
	 */
	private static boolean hasSeekSupport() {
		return false;
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	private static boolean hasNowPlayingText() {
		return true;
	}

	private static boolean hasCacheSupport() {
		return false;
	}

	/**
	 * Repeat mode given to each playlist that arrives from the manager service, whatever was saved
	 * before.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Does nothing when the time view has not been found. Otherwise it stops the timer and forces
	 * the view visible so it never stays hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily because onStop nulls the field; without one, only the time
	 * text is reset.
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

	// BEGIN PLAYLIST MANAGEMENT

	private void applySoundChoice(int type, int itemIndex) {

		// Save the request already

		pendingRequestCode = type;
		// Both values are stored before any permission step so the dialog,
		// onRequestPermissionsResult or onActivityResult can finish or cancel the request later.
		pendingItemIndex = itemIndex;

		// The request code passed on is the sound type itself (1, 2 or 3), so
		// onRequestPermissionsResult can map it back to a ringtone type.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted yet. Request it directly.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// A rationale is shown when the platform asks for one, typically after an earlier
				// denial; the request follows only on OK.
				String s = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read when the button is pressed, and it
								// still holds the type saved above.
								ActivityCompat.requestPermissions(Radio122561.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel or any other button drops the pending request, so nothing
								// is applied later.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog
						( s
								, clickListener
								, cancelListener
						);
			} else {
				// No rationale needed: the system permission prompt is shown directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
			}
		} else {
			// Permission has already been granted

			switch (type) {
				// Already granted: the action runs now. Example: type 2 for row 5 becomes
				// setRingtoneFromTrack(5, TYPE_NOTIFICATION).
				case 1:
					setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Cleared so a later onActivityResult cannot replay this request.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code equals the sound type chosen in applySoundChoice. An empty result
		// array, which the platform sends when the prompt is interrupted, counts as not granted.
		switch (requestCode) {
			case 1: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				// Codes other than 1 to 3 belong to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending state is cleared for every request code, so a denial leaves nothing to retry.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			hasCacheSupport();
		}
	}

	/**
	 * Maps the audio service's local broadcasts onto the control bar and the list. Every broadcast
	 * is ignored while the service holds a different playlist, so this screen never shows another
	 * screen's playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws NullPointerException for a missing state name and
				// IllegalArgumentException for an unknown one.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// A new track is loading: show its title, the pause button, a steady time and
					// a zeroed position.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						// true shows the pause button, but updatePlayPauseButtons still checks
						// that this playlist is the one playing.
						updatePlayPauseButtons(true);
						stopBlinking();

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// On stop, the title is blanked unless it already shows the no_track text, so
					// that message stays visible.
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}

						break;

					// updatePlaybackUi refreshes the time and restarts the once-a-second progress
					// ticks.
					case Playing:
						hasSeekSupport();
						hasTimeDisplay();
						updatePlaybackUi();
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

				// Rows are redrawn after every state change so each row's state indicator matches
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra counts as 0 and shows as the start of the track.
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					hasTimeDisplay();
					int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, non-empty text is blanked
				// unless the title already shows no_track; for example, stopped with statusText
				// "Song" sets the title to "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))){
					text = "";
				}
				setTrackTitleText(text);
			} else if("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do on a track change
			} else if("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				// Error messages are already localized when they're sent by the service
				String text = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				// A missing message leaves the current title unchanged.
				if(text != null) {
					setTrackTitleText(text);
				}
			}
		}
	}

	/**
	 * Saves the current playlist.
	 */

	private void savePlaylist() {
		// The playlist goes through the manager's static setter before the service is started, so
		// it is in place when the SAVE intent arrives.
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.action.SAVE", null, this, Radio122561_PlaylistManager.class);

		// Add the extra data: filename
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122561_playlist.json");

		Radio122561_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Loads the current playlist.
	 */

	private void loadPlaylist(long maxAgeMillis) {
		// maxAgeMillis caps how old the stored file may be. onCreate passes 0 while track info is
		// showing and otherwise one day, which is 86,400,000 ms, the same value onRestart uses.
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.action.LOAD", null, this, Radio122561_PlaylistManager.class);

		// Add the extra data: filename
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122561_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		// Request the service start
		startService(intent);
	}

	/**
	 * Expands the current playlist from its resources and saves it afterwards.
	 */

	private void expandPlaylist() {
		// Builds only the playlist's settings (folder, modes, id) and parks it in the manager. The
		// manager fills it from the four resource arrays, saves it, and answers with
		// PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122561_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		// Define the playlist
		builder.folder = "Radio122561/radio_playlist_17";

		// Handle playlist-specific requirements
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;

		// Define a stable ID
		builder.id = getClass().getName();

		// The id is this class's name, the same value the static build in onCreate uses, so
		// playlists from either route carry one id.
		Radio122561_PlaylistManager.setLoadedPlaylist(builder.build());

		// Add extra data: resources
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122561_track_files);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122561_track_titles);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122561_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122561_track_types);

		// Add the extra data: filename
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122561_playlist.json");
		// The expanded result is written to the same file that loadPlaylist and savePlaylist use.
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Request the service start
		startService(intent);

		// The animation runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status, or until onStop.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as row and context-menu listener; later
	 * calls only swap its playlist. It then restores the scroll position and may start auto-play.
	 */
	private void refreshPlaylistView() {

		if(recyclerView == null) {
			return;
		}

		// Update the adapter

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio122561));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if(playlist != null && audioService != null) {
			boolean sameAsPlaying;
			boolean shouldStart;

			// The same rule as in onServiceConnected: an explicit intent track beats
			// autoPlayFirst, and playback starts only when the service is stopped, or paused on
			// another playlist.
			if (autoPlayTrackIndex >= 0) {
				sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				shouldStart = audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying);

				if(shouldStart) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else if(autoPlayFirst) {
				sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				shouldStart = audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying);

				if(shouldStart) {
					playTrack(0);
				}
			} else {
				// Nothing is pending. Note also that without a playlist or a bound service both
				// flags stay set, so onServiceConnected can act on them later.
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be the
	 * same object. It stores the name under PLAYLIST_MODE, where getShuffleMode reads it back, and
	 * toasts only a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist pl = null;

		if (audioService != null) {
			pl = audioService.getPlaylist();
		}

		if (pl != null) {
			pl.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode sees the new value at
				// once.
				editor.commit();
			}
		}

		if (message != null) {
			if(message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Sends the mode to the service and the local playlist, stores its name under REPEAT_MODE, and
	 * toasts only a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if(message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Reads "listIndex" from this activity's own preferences; with nothing saved, the list scrolls
	 * to the top (index 0).
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first completely visible row, the playlist's player state name and its current
	 * index. With no row fully visible, findFirstCompletelyVisibleItemPosition returns NO_POSITION
	 * and 0 is stored instead.
	 */
	private void saveListState() {
		if(layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			// getPreferences keeps this file per activity.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);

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
	 * True only with a bound service whose playlist isSamePlaylist this one. The receivers, the
	 * button logic and the prev and next buttons all gate on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the
	 * position of the track the service is currently on.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Only when the service holds a playlist that does not match ours but is the same playlist
		// as the new one is its current track carried over. A service on some other playlist
		// causes an early return and keeps its own.
		if (audioService != null && newPlaylist != null) {
			Playlist pl = audioService.getPlaylist();

			if (pl != null) {
				Playlist.prepare();

				// Compared with the activity's field; callers pass that same field, so this asks
				// whether the service already holds an equal playlist.
				if (!pl.matches((Object) playlist)) {
					if (!pl.isSamePlaylist(newPlaylist)) {
						return;
					}

					int trackIndex = pl.getCurrentIndex();
					// The service's index is not trusted when it is -1 or points at a different
					// item than the one playing. The item is then looked up in the new list by
					// identity and, failing that, by uri. Example: the service plays item X at
					// index 4 of a list that has since been reordered, and X is found at index 2.
					if (trackIndex == -1 || !AudioItem.areSame(pl.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// A track that is not found (-1) leaves the new playlist's own cursor
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The state is copied so the new playlist reports the service's current playback
				// state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// END PLAYLIST MANAGEMENT

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// -1 means no swatch color, and the control bar keeps its current background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

		// The title color, or -1 for none, becomes the tint of the controls.
		applyThemeColor(titleColor);
	}

	private void applyThemeColor(int color) {

		// -1 takes the primary color of the toolbar_theme attribute's theme; when the attribute is
		// unset (0), the previous themeColor is kept.
		if(color == -1) {
			// Get our custom attribute for the toolbar theme
			// If this isn't defined we keep the current color

			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		// The secondary color defaults to the main one and is refined from the theme when one is
		// set.
		themeColorSecondary = themeColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themeColorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		// Apply to corresponding views

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null) {
			// SRC_IN keeps each icon's shape and paints it entirely in the theme color.
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons share one listener, which switches on the button id. Back or an outside touch
	 * goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks, in order, for mounted storage, a playlist, a valid row, a non-live track and, for
	 * ringtones, a phone radio. Each failure shows a toast and returns; SetRingtoneService does
	 * the actual work.
	 */
	private void setRingtoneFromTrack(int itemIndex, int ringtoneType) {

		if (!isExternalStorageMounted()) {
			// getRingtoneTypeName accepts only the three RingtoneManager types and throws
			// IllegalArgumentException for any other.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedTrack = null;

		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				selectedTrack = playlist.getItem(itemIndex);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedTrack == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if(selectedTrack.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", selectedTrack);
		// The service gets the item, the playlist's asset folder and the target ringtone type.
		intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	// BEGIN PLAYER CONTROLS

	private void updatePlayPauseButtons(boolean isPaused) {
		// A true argument shows the pause button and hides play, but only while the service plays
		// this playlist; otherwise play is shown. Callers pass true for Preparing and Playing, and
		// updatePlaybackUi passes isPlaying().
		boolean shouldPause;

		if(isPaused && isPlayingCurrentPlaylist()) {
			shouldPause = true;
		} else {
			shouldPause = false;
		}

		// Looked up lazily because the views can be missing or not yet inflated when this runs.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if(shouldPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if(shouldPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitleText(String text) {
		// Stored first, so the saved bundle keeps the text even when no title view exists.
		statusText = text;

		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the cursor, then starts playback only when the adapter has an item at that index and a
	 * service reference exists.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-play is switched off for a track the user picked.
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service receives the index through the play intent, together with the playlist
			// it was just given.
			intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached view makes updatePlaybackUi reload the title, since it sets the
			// title only when this field is null.
			trackTitleView = null;

			// After a disconnect the reference can remain while the binding is gone. The play
			// intent is then bound again, and onServiceConnected refreshes the UI.
			if (!audioBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	@Override
	public void onClick(View view) {
		if(view == null) {
			return;
		}

		int id = view.getId();

		// Play resumes at the playlist's current index, or at 0 when there is no playlist, and
		// always hands our playlist to the service.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}

				intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);

				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
			// While the service plays this playlist it moves the track; otherwise only the local
			// cursor moves and the rows are redrawn.
			if(isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				// Refresh the view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				// Refresh the view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// The toggle reads the saved mode, so it flips whatever was stored last, even from
			// another screen using the same preferences file.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch(mode) {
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
	// END PLAYER CONTROLS

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1 marks an item this
		// activity did not add.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info shows progress dialog 3; onPrepareDialog then starts the fetch for
		// trackInfoItem.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					trackInfoItem = track;
					showDialog(3);
				}
			}
			return true;
		}

		// Sound entries first need the system write-settings grant. The path is
		// requestWriteSettingsPermission, then onActivityResult, then applySoundChoice, then the
		// storage permission, then setRingtoneFromTrack.
		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applySoundChoice(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applySoundChoice(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applySoundChoice(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							// The share text comes from getNowPlayingText, with the app's name as
							// the fallback.
							String nowPlaying = getNowPlayingText(track);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, shareLabelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

			// Download and play: builds a play intent for AudioService and wraps it in a
			// PendingIntent, which the cache service can fire once the download completes.
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Two separate request codes keep the play and the load PendingIntents
						// distinct from each other and from earlier ones.
						int requestCode = RequestCodes.next();
						Playlist pl = playlist;
						String title = track.title;

						Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio122561_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
						}

						Intent loadIntent = Radio122561_PlaylistManager.createLoadIntent(this, "Radio122561_playlist.json");
						// The playlist load intent travels along so the service can reload this
						// screen's stored playlist when it plays.
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise it is started
							// with the same data as intent extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.enqueueDownload(track.uri);
						}
					}
				}
				break;

			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Both group ids start playback of the chosen row.
				playTrack(itemId);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Clear the cached copy
				if (audioService != null && playlist != null) {
					// For the current track the service's position is reset as well. Any other row
					// is reset only when the cache service is bound, and the list is redrawn only
					// if something changed.
					boolean updated = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the download
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(track.uri);
						}
					}
				}
				break;

			default:
				// Groups not listed here belong to the base class.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	// Properties + Monitoring

	private boolean isDifferentLastBad(String html) {
		// Null input gives false. Otherwise it is true unless the text equals lastBadHtml, which
		// then skips the remote fetch.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * One toast is reused, so rapid messages replace its text instead of queueing up.
	 */
	private Toast toast = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio122561_activity_title);

		// The controls are inflated into the stub before any button lookups below; after inflate
		// the stub leaves the hierarchy.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated controls keep their own ids and the findViewById
			// calls below can find them.
			musicControlsStub.setInflatedId(View.NO_ID);

			View musicControlsView = musicControlsStub.inflate();
			// Without inflated controls the stub is hidden and the button lookups below find
			// nothing.
			if(musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView, since it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(shareLabelId == -1) {
			shareLabelId = AppUtils.getStationId(this);
		}

		// Check for a restore
		boolean fromNotification = false;
		boolean showingInfo = false;

		// Restores the track-info state. A saved trackInfoItem means a fetch was running, so info
		// counts as showing.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingInfo = true;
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
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for an intent
		Intent intent = getIntent();
		if (intent != null) {
			// A track index from the launching intent, or -1 for none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// First-track auto-play happens only on a fresh launch that did not come from the
		// notification. For example, a rotation brings a saved bundle, so the first track does not
		// start again.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// If the manager is already busy, no new request is made; its result arrives at the
		// receiver registered in onStart. Only a fresh launch recomputes whether the playlist is
		// expandable.
		if (Radio122561_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this
						, R.array.Radio122561_track_types
						, R.array.Radio122561_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			// Check for a live expansion
			if (Radio122561_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this
					, R.array.Radio122561_track_types
					, R.array.Radio122561_track_files
			);

			// An expandable playlist is loaded from the stored file, with no age limit while track
			// info is showing and one day (86,400,000 ms) otherwise.
			if (playlistExpandable) {
				needRefreshAction = true;

				// No age limit while track info is being shown
				loadPlaylist((showingTrackInfo || showingInfo) ? 0 : (60 * 24) * 60 * 1000);
			} else {
				// Static, build it from the resources

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				// Define the playlist

				builder.folder = "Radio122561/radio_playlist_17";

				// A playlist that cannot expand is built synchronously from the four resource
				// arrays.
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources
						( this
								, R.array.Radio122561_track_files
								, R.array.Radio122561_track_titles
								, R.array.Radio122561_track_descriptions
								, R.array.Radio122561_track_types
						);

				// Handle playlist-specific requirements
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;

				// Define a stable ID
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();

				// The service may not be bound yet; any auto-play then waits for
				// onServiceConnected.
				refreshPlaylistView();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			// The display rotation is kept in displayRotation.
			displayRotation = display.getRotation();
		}

		// -1 reads the tint from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: 2 shows track info and 3 is the progress shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 2: {
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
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
						})
						.create();
				break;
			}

			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) builds a fresh one.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId) {
			case 2: {
				// Runs on every showDialog(2). Each section is hidden when its value is null or
				// empty, while the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog has laid out its
								// text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				// The fetch depends on the item. A live stream uses RemoteInfoTask, unless its uri
				// equals lastBadHtml, in which case empty info is shown. An asset uses
				// AssetInfoTask, and anything else uses StreamInfoTask.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isDifferentLastBad(item.uri)) {
							trackInfoItem = item;

							Radio122561ResolveListener callback = new Radio122561ResolveListener(this, item);

							RemoteInfoTask liveTask = new RemoteInfoTask(callback);
							trackInfoTask = liveTask;
							liveTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						trackInfoItem = item;

						TrackInfoCallback callback = new Radio122561TrackInfoListener(this, item);

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;

							try {
								String name = item.uri;

								String folder = playlist != null ? playlist.folder : "Radio122561/radio_playlist_17";
								if (folder != null && !"".equals(folder)) {
									// Example: folder "Radio122561/radio_playlist_17" with uri
									// "a.mp3" opens "Radio122561/radio_playlist_17/a.mp3".
									name = folder + "/" + name;
								}

								AssetFileDescriptor afd = getAssets().openFd(name);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								// Opening failed: the fetch state is cleared and empty info is
								// shown, posted so it runs after this prepare call returns.
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without an item to fetch, the progress dialog is removed, posted so it runs
					// after this prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Radio122561.this.removeDialog(3);
							}
						});
					}
				}

				break;
			}
		}
	}

	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

		// Cleared at once; the dialog swap is posted to the handler's thread.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog goes first, then the fields are filled before dialog 2
					// is shown, since onPrepareDialog reads them.
					removeDialog(3);

					setTrackInfo(item, streamInfo);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);
					isDifferentLastBad(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;

		// StreamInfo.empty() is compared by identity, so only real stream data builds the extra
		// text block.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0) {
				// Example: title "Station" with song "Tune" gives "Station", two line separators,
				// then "Tune".
				trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			StringBuilder desc = new StringBuilder();

			// A non-zero status counts as online.
			if (streamInfo.status != 0) {
				desc.append(getString(R.string.metadata_status_online)).append(newline);
			} else {
				desc.append(getString(R.string.metadata_status_offline)).append(newline);
			}

			desc.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(newline);
			desc.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(newline);
			desc.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(newline);
			desc.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
			shoutcastText = desc.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item stays in the menu only when shareActionVisible is set, and then it shows
		// as an action.
		if (shareActionVisible) {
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

		// The refresh item is kept only for expandable playlists; the reference lets the refresh
		// animation expand it.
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
	public void onDelayedAdLoad() {
		// The banner is reloaded into the same layout used in onCreate.
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any running info fetch and drops the service reference and the blink timer
		// before the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt by expansion.
				saveListState();
				expandPlaylist();

				getAnalyticsEvent();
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

			case R.id.share: {
				String nowPlaying = "";

				// The service's now-playing text is used unless it equals no_track, and a remote
				// item's uri is added. Without a track, the playlist's current item is used, and
				// the app's name is the final fallback.
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}

				if(nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, shareLabelId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				// The shuffle items leave handled false, so the base class also sees them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and player state are saved on every pause.
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio122561_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when only the bind request was made, since bindService was already called.
		if (audioBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioBound = false;
			bindRequested = false;
		}

		// The receivers are dropped so nothing updates the UI while stopped; onStart registers
		// them again.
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

		// Cached view references are dropped and looked up again lazily on next use.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Without a menu item, this only sets startProgressWhenReady, and onCreateOptionsMenu starts
	 * the animation later.
	 */
	private void startRefreshAnimation() {
		boolean needFlag;

		if (refreshMenuItem == null) {
			needFlag = true;
		} else {
			needFlag = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		startProgressWhenReady = needFlag;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		// The keys match the reads in onCreate; a non-null trackInfoItem means a fetch was
		// running.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
			// Return from the system write-settings screen. resultCode is not used, the grant is
			// checked again, and on success the storage step follows in applySoundChoice.
			case WRITE_SETTINGS_PERMISSION_CODE:
				if (canWriteSettings()) {
					// Apply the current pending request
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						applySoundChoice(pendingRequestCode, pendingItemIndex);
					}
				} else {
					// Cleanup the pending request
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the configuration change until the next onPause clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	// Started/Bound, Receivers

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */

	@Override
	public void onStart() {
		// Binds only when neither bound nor already requested, and registers each receiver only
		// once.
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if(!audioBound && !bindRequested) {
			bindRequested = true;

			// BIND_AUTO_CREATE creates the service when it is not running yet.
			Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			// Service broadcasts arrive through LocalBroadcastManager, so only senders in this
			// process reach the receiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the state of an already bound service straight away; a first bind refreshes again
		// in onServiceConnected.
		updatePlaybackUi();
	}

	/**
	 * Updates the title, time and play/pause buttons from the audio service
	 * when it is playing this playlist.
	 */

	private void updatePlaybackUi() {
		// Acts only while the service plays this playlist. The title is set only when
		// trackTitleView is null, that is after onStop or playTrack cleared it.
		if(audioService != null && isPlayingCurrentPlaylist()) {
			if(audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getPosition();

				if(currentTime != -1) {
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					setCurrentTimeText("0:00");
				}

				// Progress ticks start only while playing; each later tick reposts itself.
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			// Play or pause visibility follows isPlaying().
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For playlists that can expand, expands or reloads the playlist
	 * depending on its last saved status.
	 */

	@Override
	protected void onRestart() {
		super.onRestart();

		// An expandable playlist is refreshed on restart. EXPANDED status expands again, SAVED
		// loads with a one-day limit (86,400,000 ms), and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio122561_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Reconciles each track's cache record with the files on disk and with the player state, and
	 * returns a Boolean telling whether anything changed. The activity field must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio122561 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;

			// Match up the cache state of each track with the files on disk and the player state

			if (activity.playlist != null && activity.audioCacheService != null) {
				// A cached file counts as present only on Wi-Fi, so off Wi-Fi every cached flag is
				// cleared.
				boolean cacheEnabled = NetworkState.isWifi();
				boolean queuingEnabled = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean sameAsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist an empty item is used, so no track counts as the one
					// being played.
					AudioItem item = sameAsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}

						String link = track.uri;
						boolean found = track.isSameAs(item);

						if (activity.audioCacheService.isDownloaded(link)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(link);

							// A cached item is unflagged when its file is missing or unusable. A
							// downloaded but unflagged one becomes cached when its file exists and
							// is reset to NONE when it does not.
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setItemCached(link, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemCached(link, true);
								} else {
									activity.audioCacheService.setItemState(link, CacheItem.CacheState.NONE);
								}

								updated = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued tracks are queued again when downloads are allowed. A PLAYING
							// or STREAMING mark on any track that is not the one playing becomes
							// STOPPED.
							if (queuingEnabled && state == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(track.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsPlaying || !found)) {
								activity.audioCacheService.setItemState(link, CacheItem.CacheState.STOPPED);

								updated = true;
							}
						}

						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and unchanged otherwise.
						if (sameAsPlaying && found) {
							// The current track is either playing or paused, so set the cache state to match.

							AudioCacheService service;
							CacheItem.CacheState state;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									service = activity.audioCacheService;
									state = CacheItem.CacheState.STREAMING;
								} else {
									service = activity.audioCacheService;
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								service = activity.audioCacheService;
								state = CacheItem.CacheState.PAUSED;
							}

							service.setItemState(link, state);

							updated = true;
						}
					}
				} else {
					// Without a service, only the cached flags are reconciled, with the same rules
					// as above.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}

						String link = track.uri;

						if (activity.audioCacheService.isDownloaded(link)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(link);

							if (cacheItem.cached) {
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}

								activity.audioCacheService.setItemCached(link, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemCached(link, true);
								} else {
									activity.audioCacheService.setItemState(link, CacheItem.CacheState.NONE);
								}
							}

							updated = true;
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			// A cancelled task does not redraw, even if it changed records.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	private boolean isCachedFilePresent(String fileName) {
		// A null or empty name, or no bound cache service, counts as no file.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Takes playlist manager results. A loaded or expanded playlist replaces ours and is synced to
	 * the service; a missing one triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;

			if ("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sameAsPlaying = true;
				// && binds tighter than ||. So this is false without a service, or when the
				// service holds a different playlist; a service holding no playlist counts as the
				// same. It is checked before our playlist is replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameAsPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio122561_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Repeat always resets to the default, while shuffle comes from the saved
					// preference.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The freshly loaded playlist is written back to its file at once.
					savePlaylist();

					if (sameAsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					hasSeekSupport();
					hasTimeDisplay();
					updatePlaybackUi();

					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					hasCacheSupport();
				}
			} else if ("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a usable stored playlist, the screen falls back to expanding from
				// resources.
				expandPlaylist();
			} else if ("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAsPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameAsPlaying = false;
				}

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio122561_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (sameAsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					hasCacheSupport();
				}

				// The animation stops even when no playlist was returned.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved
			} else if ("com.mivorio.dev531981.app502656.Radio122561.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");

				if (status != null) {
					// Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING is
					// acted on.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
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

	private boolean canWriteSettings() {
		// Below API 23 the write-settings permission is granted at install; from 23 on the user
		// must grant it through Settings.System.canWrite.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				? true
				: Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on Wi-Fi-only
		// tablets, counts as none.
		return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private int displayRotation = -1;

	private String getNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; a remote item
		// adds a space and its uri. With no title, the uri alone is used, and the result is
		// wrapped in listening_to.
		String nowPlaying = "";

		if(item != null) {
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

						details = details + artist;

						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					title = details + ")";
				}

				if (item.isRemote()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// A saved name wins; Enum.valueOf throws for an unknown one. Without one, the mode comes
		// from the playlist, then the service, then SEQUENTIAL.
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private SharedPreferences getAppPreferences() {
		// This file holds the shuffle and repeat settings.
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
	}

	private static String getAnalyticsEvent() {
		String type = "Radio";
		return type.toLowerCase() + "_event";
	}

	/**
	 * Request code for the system settings screen, distinct from the 1 to 3 used for runtime
	 * permission requests.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {

		// Save the request already

		pendingRequestCode = requestCode;
		// Stored first so onActivityResult can resume the request after the settings screen
		// closes.
		pendingItemIndex = itemIndex;

		String s = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the write-settings page for this app, and the
						// result comes back to onActivityResult under code 50.
						intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Any button other than OK drops the pending request.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog
				( s
						, clickListener
						, cancelListener
				);
	}

	private void showToast(String message) {
		// Null or empty messages are dropped, so no blank toast appears.
		if(message == null) {
			return;
		}

		if(message.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String labelText;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelText = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelText = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				labelText = getString(R.string.alarm_sound);
				break;

			default:
				// Only the three RingtoneManager types have labels.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return labelText;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if(!"com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
