/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, with download and cache actions through AudioCacheService and playlist load,
 * expand and save through Radio122539_PlaylistManager. In onCreate the playlist is either built
 * directly from resource arrays or requested from the manager. The manager answers with local
 * broadcasts, which PlaylistManagerReceiver handles by taking the shared playlist, syncing it into
 * the service and rebinding the adapter. The service's state, position and title broadcasts drive
 * the play and pause buttons, the title text and the time text. Binding and receiver registration
 * happen in onStart and are undone in onStop, so UI updates from broadcasts arrive only while the
 * screen is started. Track details use dialog 3 for progress while a background task fetches them
 * and dialog 2 to show them, and the task callbacks post back through the handler.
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

public class Radio122539 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable
	 * delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set in onCreate from the track type and file arrays and kept across recreation. When false,
	 * onRestart skips reloading and onStop skips saving the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. The first of
	 * onServiceConnected or refreshAdapter to see it with a bound service plays track 0 and clears
	 * it.
	 */
	private boolean autoStartPending;

	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	//region UI
	protected RecyclerView recyclerView;
	/**
	 * Used to scroll the list back to the index stored under "listIndex" and to read the first
	 * fully visible row when saving.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, or when the menu drops it;
	 * startRefreshAnimation then records the request in progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
	 * can start it once the item is found. Saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist can be
	 * expanded.
	 */
	private boolean refreshActionNeeded;
	//endregion

	//region Base UI
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and restored by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These track info strings are what dialog 2 displays. They are filled by showTrackInfo or
	 * TrackInfoListener.onResult and survive recreation through the instance state. An empty or
	 * null field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// track info
	private View trackInfoView;
	/**
	 * Background task that fetches details for dialog 3; cancelled when that dialog is cancelled
	 * or the activity is destroyed, and cleared by each callback.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose details dialog 3 is fetching. It is saved as a parcelable, and when it is present
	 * onCreate treats the start as a forced refresh.
	 */
	AudioItem pendingItem;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Compared against a live stream's uri in isNewBadHtml; while they are equal the remote lookup
	 * is skipped and the dialog shows the item without stream data.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle. The Stopped handling compares it with the no_track string
	 * to decide whether to blank the title.
	 */
	private String statusText;
	//endregion Base UI

	int stationId = -1;
	private Playlist playlist;
	/**
	 * Context menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission; -1 when
	 * none. Every grant, denial, cancel or completion resets it together with pendingTrackIndex.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position that goes with pendingPermissionRequest; -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Created lazily by showToast and reused, so a new message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for the transport buttons and the title and time text until applyThemeColor sets it
	 * from the toolbar colours.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop. playTrack uses it to
	 * decide whether it must bind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart and playTrack do not bind twice before the
	 * connection arrives. onStop unbinds if this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * The four flags below gate the ringtone, notification, alarm and share entries of the row
	 * context menu, and shareAsAction decides whether share is shown in the toolbar.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareAsAction = false;
	private AudioService audioService;
	/**
	 * Flipped on every blink tick; the tick shows the time view when it is true and hides it when
	 * it is false, giving a one-on, one-off blink.
	 */
	private boolean titleBlinkOn = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set when the cache service connects. While it is null, the cache actions fall back to
	 * starting the service with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	/**
	 * Created on the thread that builds the activity, so work posted from task callbacks runs
	 * there and can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Blinks the time text while playback is preparing, playing or stopped; it is stopped on pause
	 * and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AdLoader serviceLink;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
	 * -1 means none. It takes priority over autoStartPending and is reset after use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * May be null: the seek bar is looked up lazily on a Stopped broadcast and dropped in onStop.
	 * Each update path checks it and falls back to the time text alone.
	 */
	private SeekBar seekBar;

	// region Runnables

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					// A position of -1 means the service has none, so the text shows 0:00 rather
					// than a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Falls back to the time view as the posting target when no seek bar is
						// present.
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// endregion

	// region Service connections

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on each bind. It stores the service, refreshes the now-playing controls and then
		// reconciles the screen's playlist with the one the service holds before any auto-start.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef, and the result may be null, which
			// is why later steps check audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();

			// A paused service on this playlist keeps the time text steady instead of blinking.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			// Without a playlist or a service there is nothing to reconcile or auto-start; a later
			// refreshAdapter can still start playback.
			if (playlist == null || audioService == null) {
				return;
			}

			Playlist servicePlaylist = audioService.getPlaylist();
			// An empty service gets this screen's playlist, with auto-play off, so the first play
			// command has a list to index into.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else {
				// When both describe the same playlist, the screen adopts the service's instance
				// so its current index and state match the player, and the adapter shows that
				// instance.
				if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}

			// A track named by the launching intent wins over the plain auto-start. Both flags are
			// cleared, so playback starts at most once from here.
			// As in refreshAdapter, playback starts only if the service is stopped, or paused on
			// another list.
			boolean canAutoStart = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
			if (autoPlayTrack >= 0) {
				if (canAutoStart) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoStartPending = false;
			}
			else if (autoStartPending) {
				if (canAutoStart) {
					playTrack(0);
				}
				autoStartPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio122539_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// The ad link is also dropped when the cache service goes away.
			serviceLink = null;
		}
	};

	// endregion

	// region Intent receivers

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
				String string = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws on null or an
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(string)) {
					// Preparing: the service's title is shown, the pause button is offered, the
					// time starts blinking and the position resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// The seek bar reference is dropped in onStop, so it is looked up again
						// here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// After a stop the title is blanked, unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Playing: position, title and buttons are refreshed from the service,
						// which also restarts the once-a-second progress polling.
						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows, so the row markers follow the player's
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent, and TimeFormatter turns it into
				// the shown text.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track. A real title is blanked while the service is
				// stopped and the status shows something other than no_track, which matches the
				// Stopped handling above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
			}
			else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Handles Radio122539_PlaylistManager replies. A loaded or expanded playlist is read from the
	 * manager's shared slot rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the new list goes into the
				// service only if the service holds no playlist or holds the one this screen
				// showed.
				boolean playPlaylistWhenReady = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A newly arrived playlist gets repeat OFF and the stored shuffle mode, whatever
				// values the manager saved.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentOrder();
				Playlist sharedPlaylist = Radio122539_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The playlist is synced into the service before the adapter is rebound, so
					// refreshAdapter's auto-start sees the service's current index. It is then
					// written back through the manager.
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();

					if (playPlaylistWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// As in onServiceConnected, a paused service on this playlist stops the blink.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			}
			else if ("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be loaded, so the list is rebuilt from the resource arrays
				// through an expand request.
				requestPlaylistExpand();
			}
			else if ("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playPlaylistWhenReady = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getCurrentOrder();
				Playlist sharedPlaylist = Radio122539_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();

					if (playPlaylistWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Reached whether or not a shared playlist was present, so the refresh spinner
				// stops in either case.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status;
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, which is to stop the refresh spinner.
					status = PlaylistStatus.valueOf(statusExtra);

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
	// endregion

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs only with a bound service and a new playlist. When the service holds no playlist,
		// the new one is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's list does not match the screen's current list and is not the
				// same playlist as the new one, the service is left untouched. A match skips the
				// index search and copies only the player state.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item equals the service's
					// current item. Otherwise the current item is searched in the new list, first
					// by item and then by uri. For example, if the playing item moved from index 2
					// to index 5, indexOf returns 5 and that becomes the current index.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index that is not found (-1) or out of range leaves the new playlist's
					// current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list carries the player's state, so a saved copy records whether it was
				// playing or paused.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// region UI
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click on a row that is being removed, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		// These analytics helpers are called for their effect on the base class; their return
		// values are discarded.
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item; a missing item gets the generic
			// header and no info entry.
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a phone radio, since a device without telephony has no
		// ringtone to set.
		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	// endregion

	// region Context menu actions
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position; entries added without one (-1) are passed on to the
		// base class.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		boolean trackEvent = false;
		Intent intent = null;
		switch (groupId) {
			case 1:
				// ringtone
				if (ringtoneEnabled) {
					// The three sound groups first need permission to write system settings (API
					// 23 and up). setRingtoneAfterPermission then also checks storage permission
					// before handing the file over.
					if (canWriteSettings()) {
						setRingtoneAfterPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				// notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				// alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				// share
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String text = buildNowPlayingText(item);
							// If the built text comes out empty, the share falls back to
							// listening_to with the app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
				}
				break;

			case 6:
				// track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Dialog 3 shows a progress spinner, and its onPrepareDialog starts
						// fetching details for pendingItem.
						pendingItem = item;
						showDialog(3);
					}
				}
				break;

			case 11:
				// cache and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// The play and load PendingIntents each take a fresh request code.
						// PendingIntents that differ only in extras are otherwise treated as the
						// same one, so reusing a code could deliver stale extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio122539_PlaylistManager.actionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
						}
						// The play intent carries a PendingIntent that reloads this screen's
						// playlist file, so the service can rebuild the list when it starts the
						// cached track.
						Intent loadIntent = Radio122539_PlaylistManager.createLoadIntent(this, "Radio122539_playlist.json");
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// The download goes through the bound cache service when available.
							// Otherwise the service is started with the same autoplay intent as an
							// extra.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, pendingIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							trackEvent = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Without a bound cache service, an intent is built here and started after
						// the switch; with one, the uri is queued directly.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
						}
						else {
							audioCacheService.enqueueDownload(item.uri);
						}
					}
				}
				break;

			case 13:
				// cancel caching
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			case 15:
				// play
				playTrack(position);
				trackEvent = true;
				break;
			case 16:
				// pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				break;

			case 17:
				// stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				break;

			case 18:
				boolean dataChanged = false;

				// reset
				if (audioService != null && playlist != null) {
					// For the playing row, the player's position and the cached progress are both
					// reset. For any other row, only the cached progress is reset, which needs the
					// cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						dataChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						dataChanged = true;
					}

					if (dataChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// delete
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item.uri);
						}
						else {
							audioCacheService.deleteCache(item.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		// Groups 12, 16, 17 and 19 leave an intent here rather than starting it themselves.
		if (intent != null) {
			startService(intent);
		}

		if (trackEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		// Every handled group reports true, even when a check inside it skipped the action.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	// endregion

	// region Analytics

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio122539_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gives "radio_event": "Radio" lowercased plus the "_event" suffix.
	 */
	private static String getEventName() {
		return ("Radio").toLowerCase() + "_event";
	}
	// endregion
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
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
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColor(foregroundColor);
	}
	private int toolbarSwatchColor;
	/**
	 * Chooses the foreground tint and applies it to the play, pause and stop icons and to the
	 * title and time text. A value of -1 falls back to the primary colour of the toolbar theme.
	 * When no theme is set, primaryColor keeps its earlier value.
	 */
	private void applyThemeColor(int foregroundColor) {
		if (foregroundColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = foregroundColor;
			}
		}
		else {
			primaryColor = foregroundColor;
		}
		// The secondary colour starts equal to the primary one and is replaced by the theme's
		// secondary colour when a toolbar theme exists.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			String message;
			switch (id) {
				case R.id.play:
					if (audioService != null) {
						// Play hands the screen's playlist to the service before starting, and
						// asks for the list's current index, or 0 with no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// With the service on this playlist, previous goes to the player. Otherwise
					// only the local cursor moves and the rows redraw, without starting playback.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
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
					break;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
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
					break;

				case R.id.indicator_shuffle:
					// Any mode other than SEQUENTIAL counts as on, so a tap switches it to
					// SEQUENTIAL.
					Playlist.ShuffleMode shuffleMode = getCurrentOrder();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						message = getString(R.string.audio_shuffle_is_on);
						setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, message);
					}
					else {
						message = getString(R.string.audio_shuffle_is_off);
						setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, message);
					}
					break;

				case R.id.indicator_repeat:
					// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when
					// there is no playlist or mode.
					Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							message = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
							break;

						case ONE_TRACK:
							message = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
							break;

						case ALL_TRACKS:
							message = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.RepeatMode.OFF, message);
							break;

						default:
							break;
					}
					break;
				default:
			}
		}
	}
	/**
	 * Resolves the shuffle mode. The value stored under PLAYLIST_MODE wins, then the playlist's
	 * mode, then the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getCurrentOrder() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null){
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// region Helpers
	private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist and stores it under REPEAT_MODE; a null
	 * or empty message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Formats an item as listening_to text. A title gets a bracket with whichever of artist, album
	 * and year are present, joined by ", ", and remote items also get their uri. For example,
	 * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no title the
	 * uri is used alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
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
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				text = title;

				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Completes a ringtone, notification or alarm request once storage can be written. The request
	 * is stored first, so a permission reply can finish it. The group number doubles as the
	 * permission request code, which is how onRequestPermissionsResult maps it back to a sound
	 * type.
	 */
	private void setRingtoneAfterPermission(int type, int position) {
		pendingPermissionRequest = type;
		pendingTrackIndex = position;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// At this point pendingPermissionRequest still equals type, so it
								// serves as the same request code as in the direct request below.
								ActivityCompat.requestPermissions(Radio122539.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Permission is already granted, so the sound is set at once and the pending request
			// is cleared.
			switch (type) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setRingtoneAfterPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request and asks the user to open the system screen for writing settings for this
	 * package. The answer returns through onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionRequest = type;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
						startActivityForResult(settingsIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks run in this order: storage is mounted, a playlist exists, the index is valid and has
	 * an item, the item is not a live stream, and a ringtone also needs telephony. Each failure
	 * shows its own toast. The copy itself is left to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (!item.type.isLiveStream()) {
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Counts as having telephony unless the manager reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also gives true.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Null or empty messages are dropped.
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
	private void setTrackTitle(String title) {
		// statusText is recorded even when the view cannot be found. The view is looked up lazily
		// because onStop and playTrack drop the cached reference.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
	}

	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types have a name; any other value throws
		// IllegalArgumentException.
		int nameId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		String name = getString(nameId);
		return name;
	}

	/**
	 * Binds the current playlist to the list and restores the scroll position, creating the
	 * adapter the first time. With a bound service it also performs a pending auto-start, on the
	 * same terms as onServiceConnected: the service must be stopped, or paused on another
	 * playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio122539);
			recyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The explicit track is consumed even when the service was busy, so it is never
				// started later.
				autoPlayTrack = -1;
			}
			else if (autoStartPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// With nothing pending, the method returns without touching autoStartPending.
				return;
			}
			autoStartPending = false;
		}
	}

	private void restoreListScroll() {
		// Uses the activity's own preferences file, separate from getAudioPreferences, keyed by
		// "listIndex".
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
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so 0 is stored instead.
			if (first == -1) {
				first = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (playlist != null) {
						// The player state and current track are saved with the scroll index when
						// a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    private void playTrack(int index) {
		// Moves the playlist's cursor, then takes the item from the adapter, so the adapter must
		// already be bound to this playlist for the index to match. It needs recyclerView to be
		// set.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
			startService(intent);
			// updateNowPlayingUi sets the title only when this view reference is null, so dropping
			// it forces the new track's title to be shown.
			trackTitleView = null;
			// The play intent doubles as the bind intent when the service is not bound yet;
			// updateNowPlayingUi then runs from onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
    }

    /**
     * Puts a fresh shared playlist with this screen's folder, id and modes in the manager's slot.
     * The manager then expands it from the track resource arrays and saves the result, replying
     * with PLAYLIST_EXPANDED or an error. The refresh spinner runs until that reply.
     */
    private void requestPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio122539_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio122539.this);
		builder.folder = ("Radio122539/radio_playlist_4");
		builder.expandMode = (Playlist.ExpandMode.AUTOMATIC);
		builder.shuffleMode = (getCurrentOrder());
		builder.repeatMode = (Playlist.RepeatMode.OFF);
		builder.id = (getClass().getName());
		Radio122539_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122539_track_files);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122539_track_titles);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122539_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122539_track_types);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122539_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
    }

    private boolean isPlayingThisPlaylist() {
    	// See if the playlist in the service is the same as our playlist.
    	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updateNowPlayingUi() {
    	// Does nothing unless the service is on this playlist. It then shows the title when the
    	// view was dropped, the current position, and the button that matches the playing state.
    	if (audioService == null || !isPlayingThisPlaylist()) {
 			return;
    	}

    	if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			if (position != -1) {
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying() && currentTimeView != null) {
				// Starts the once-a-second progress polling while playing.
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
    }

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause appears only while this screen's
		// playlist is the one playing.
		boolean shouldHidePlayButton = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)(findViewById(R.id.play));
		}
		if (playButton != null) {
			if (shouldHidePlayButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)(findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (shouldHidePlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist() {
		// The shared slot is filled before the service starts, so the manager saves this exact
		// playlist under the screen's file name.
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.action.SAVE", null, this, Radio122539_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122539_playlist.json");
		Radio122539_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager for the saved playlist file no older than maxAge milliseconds; the
		// reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.action.LOAD", null, this, Radio122539_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122539_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    private void startRefreshAnimation() {
    	// Expanding the refresh item's action view shows the spinner. Without the item yet, the
    	// request is deferred through progressPending.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
    	else {
    		progressPending = true;
    	}
    }

    private void stopRefreshAnimation() {
    	// progressPending is cleared even without a menu item, so a deferred start is dropped.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	progressPending = false;
    }

	// endregion

	// region Life cycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved UI state, and starts or builds the
		// playlist. Playback itself waits for the bind in onStart.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio122539_activity_title);

		// The control stub is swapped for the radio layout. An inflation that yields no view hides
		// the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)(findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)(findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)(findViewById(R.id.stop));
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; the calls below and later adapter access
		// depend on it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.stationId == -1) {
			this.stationId = AppUtils.getStationId(this);
		}

		boolean forceRefresh = false;
		if (savedInstanceState != null) {
			// Reopening while track info was showing, or while it was being fetched, counts as
			// forced, which sets maxAge to 0 for the playlist load below.
			forceRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = forceRefresh;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				forceRefresh = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is honoured only on a fresh start, so a rotation does not replay
			// the track.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = (savedInstanceState == null && !fromNotification);

		// While the manager is busy, no new load or build is started; its reply will deliver the
		// playlist.
		if (!Radio122539_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio122539_track_types, R.array.Radio122539_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				long maxAge = 0;
				if (!showingTrackInfo && !forceRefresh) {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old
					// is accepted.
					maxAge = 24 * 60 * 60 * 1000L;
				}
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built directly from the resource arrays and bound
				// at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio122539.this);
				builder.folder = ("Radio122539/radio_playlist_4");
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(Radio122539.this, R.array.Radio122539_track_files, R.array.Radio122539_track_titles, R.array.Radio122539_track_descriptions, R.array.Radio122539_track_types);
				trackBuilder.expandMode = (Playlist.ExpandMode.AUTOMATIC);
				trackBuilder.shuffleMode = (getCurrentOrder());
				trackBuilder.repeatMode = (Playlist.RepeatMode.OFF);
				trackBuilder.id = (getClass().getName());
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		}
		else {	// handle being called while playlist manager is loading or expanding
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio122539_track_types, R.array.Radio122539_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			if (Radio122539_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Unlike the other lookups, this one dereferences the window manager without a null check.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// The START action with player type 3 is used for the bind; onServiceConnected then
		// finishes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio122539.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes right away in case the service is already bound from an earlier start.
		updateNowPlayingUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (!playlistExpandable) {
			return;
		}

		AdManager.refresh();
		PlaylistStatus status = Radio122539_PlaylistManager.loadStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			requestPlaylistExpand();
		}
		else if (status == PlaylistStatus.SAVED) {
			long maxAge = 24 * 60 * 60 * 1000L;	// 24 hours
			loadPlaylist(maxAge);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		// Saves the scroll position and current track every time the screen leaves the foreground.
		super.onPause();
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable && !Radio122539_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding is tied to either flag, so a bind still waiting for its connection is also
		// released.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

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

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels the info fetch and drops the service reference and the pending item before the
		// base teardown; the blink timer is stopped so it no longer touches the time view.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	// endregion

	// region Options menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base overload receives the inflater and the menu, with false as its flag.
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)(trackInfoView.findViewById(R.id.title_text));
					if (titleText != null) {
						String title = trackInfoTitle;
						// A missing title shows the track_has_no_title text instead of an empty
						// line.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)(trackInfoView.findViewById(R.id.artist_text));
					boolean shouldHide = true;
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						shouldHide = false;
					}
					if (!shouldHide) {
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)(trackInfoView.findViewById(R.id.album_text));
					shouldHide = true;
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						shouldHide = false;
					}
					if (!shouldHide) {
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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)(trackInfoView.findViewById(R.id.year_text));
					shouldHide = true;
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						shouldHide = false;
					}
					if (!shouldHide) {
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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
					shouldHide = true;
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						shouldHide = false;
					}
					if (!shouldHide) {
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)(trackInfoView.findViewById(R.id.description_text));
					shouldHide = true;
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						shouldHide = false;
					}
					if (!shouldHide) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
							if (scrollView != null) {
								// The scroll is posted so it runs after the description text has
								// been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
				}
				break;

			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is queried remotely unless its uri equals lastBadHtml. In
						// that case the info dialog opens at once with empty stream data.
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							Radio122539TrackResolveListener callback = new Radio122539TrackResolveListener(this, item);
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						pendingItem = item;
						Radio122539TrackInfoLoadedCallback callback = new Radio122539TrackInfoLoadedCallback(this, item);
						// Packaged assets are read through a file descriptor; other items are read
						// by uri in a StreamInfoTask.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							AssetFileDescriptor afd;
							try {
								String fromUri = item.uri;
								String folder = playlist != null ? playlist.folder : "Radio122539/radio_playlist_4";
								// Asset paths are relative to the playlist folder. For example,
								// folder "Radio122539/radio_playlist_4" and uri "a.mp3" open
								// "Radio122539/radio_playlist_4/a.mp3".
								if (folder != null && folder.equals("") == false) {
									fromUri = folder + "/" + fromUri;
								}
								afd = getAssets().openFd(fromUri);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// When the asset cannot be opened, the task and item are cleared
								// and the progress dialog is removed on a later handler pass.
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new AssetFailureRunnable(this, item));
								}
							}
						}
						else {
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no pending item, for example after it was cleared, the progress dialog
					// is removed on a later pass.
					if (handler != null) {
						handler.post(new MissingItemRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progress;
		switch (id) {
		case 2: 	// track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
						// after recreation.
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

		case 3: 	// getting track info
			progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the spinner cancels the fetch. removeDialog makes the next
                    // showDialog(3) create and prepare a fresh dialog.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.share:
				String message = "";
				// With a track in the service, the message is its now-playing text (unless it is
				// no_track), plus the uri for remote items. Otherwise it is built from the
				// playlist's current item, and failing both it names the app.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += item2.uri;
						}
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.refresh:
				// The scroll is saved before expanding, so restoreListScroll can return to the
				// same rows when the new playlist is bound.
				saveListState();
				requestPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				handled = false;
				break;
		}
		if (!handled) {
		    handled = super.onOptionsItemSelected(item);
		}
	    return handled;
	}

	// endregion

	// region Track info update
    private static class TrackInfoListener {
    	private AudioItem item;
    	private MivorioActivity activity;

    	public TrackInfoListener(MivorioActivity activity, AudioItem item) {
    		this.activity = activity;
    		this.item = item;
    	}

    	public MivorioActivity getActivity() {
    		return activity;
    	}

    	public AudioItem getItem() {
    		return item;
    	}

    	public void onCancelled() {
			// The callback holds the activity as MivorioActivity, and acts only when it is this
			// class.
			if (activity instanceof Radio122539) {
				// Clearing the task and the item comes first, and the dialog removal is posted.
				final Radio122539 activity = ((Radio122539)this.activity);
				activity.infoTask = null;
				activity.pendingItem = null;

				if (activity.handler != null) {
					activity.handler.post(new Runnable() {
						@Override
						public void run() {
							activity.removeDialog(3);
						}
					});
				}
			}
    	}

    	public void onResult(final TrackInfo trackInfo, final Exception exception) {
    		if (activity instanceof Radio122539) {
    			final Radio122539 activity = ((Radio122539)this.activity);
    			if (activity.handler != null) {
    				activity.handler.post(new Runnable() {
						@Override
						public void run() {
							activity.infoTask = null;
							activity.pendingItem = null;
							activity.removeDialog(3);
							// A null result only removes the spinner. A result shows dialog 2 with
							// the tags and the item's own title and description.
							if (trackInfo != null) {
								activity.trackInfoTitle = item.title;
								activity.trackInfoAlbum = trackInfo.album;
								activity.trackInfoArtist = trackInfo.artist;
								activity.trackInfoYear = trackInfo.year;
								// An empty value hides the stream status section for file tracks.
								activity.trackInfoShoutcast = "";
								activity.trackInfoDescription = item.description;
								activity.trackInfoScrollY = 0;
								activity.showingTrackInfo = true;
								activity.showDialog(2);
							}
						}
					});
    			}
    		}
    	}
    }
	/**
	 * Receives the remote lookup result for a live stream and hands it to showTrackInfo on the
	 * activity's handler; cancellation clears the task and removes the spinner as above.
	 */
	private class RemoteTrackCallback {
		private AudioItem item;
		private MivorioActivity activity;

		public RemoteTrackCallback(MivorioActivity activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public MivorioActivity getActivity() {
			return activity;
		}

		public AudioItem getItem() {
			return item;
		}

		public void onCancelled() {
			if (activity instanceof Radio122539) {
				final Radio122539 activity = ((Radio122539)this.activity);
				activity.infoTask = null;
				activity.pendingItem = null;

				if (activity.handler != null) {
					activity.handler.post(new Runnable() {
						@Override
						public void run() {
							activity.removeDialog(3);
						}
					});
				}
			}
		}

		public void onResult(final StreamInfo streamInfo, final Exception exception) {
			if (activity instanceof Radio122539) {
				final Radio122539 activity = ((Radio122539)this.activity);
				if (activity.handler != null) {
					activity.handler.post(new Runnable() {
						@Override
						public void run() {
							activity.showTrackInfo(item, streamInfo);
						}
					});
				}
			}
		}
	}

	/**
	 * Fields are cleared at once, and the dialog switch is posted. Removing the spinner and
	 * showing dialog 2 therefore happen together on the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title = "";
					String status = "";
					String eol = System.getProperty("line.separator");
					// Stream data that is present and not the same object as StreamInfo.empty()
					// adds the current song under the item title, plus the online state, listener
					// counts and bitrate, one per line.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						if (streamInfo.getSongTitle().length() > 0) {
							title = item.title + eol + eol + streamInfo.getSongTitle();
						}
						else {
							title = item.title;
						}
						// A non-zero status counts as online.
						status += getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						status += eol + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
						status += eol + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						status += eol + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						status += eol + getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else {
						title = item.title;
					}
					trackInfoTitle = title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = status;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewBadHtml(String html) {
		// A null uri is never new; any other value counts as new unless it equals lastBadHtml.
		boolean result = (html != null && (!html.equals(lastBadHtml)));
		return result;
	}

	/**
	 * Posted when dialog 3 has no item to fetch, so the spinner is removed on a later handler
	 * pass.
	 */
	private static class MissingItemRunnable implements Runnable {
		private Radio122539 activity;

		public MissingItemRunnable(Radio122539 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	/**
	 * Posted when an asset cannot be opened; it removes the spinner and takes no other action.
	 */
	private static class AssetFailureRunnable implements Runnable {
		private Radio122539 activity;

		public AssetFailureRunnable(Radio122539 activity, AudioItem item) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the player state for
	 * every row, off the main thread. owner must be set before execute, and onPostExecute redraws
	 * the rows if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio122539 owner;

		@Override
		protected final Object doInBackground(Object... args) {
			boolean dataChanged = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				// A cached file counts only when the device is on wifi and the file exists at the
				// cache path; otherwise the cached flag is cleared or the state reset.
				boolean isWifi = NetworkState.isWifi();
				boolean isNetworkReady = NetworkState.isDownloadAllowed();

				if (owner.audioService != null) {
					boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// For another playlist, AudioItem.empty() is compared instead of the service's
					// current item.
					AudioItem currentItem = (isSamePlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					// The loop checks cancellation on each row, so onStop's cancel ends it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSameTrack = (item.isSameAs(currentItem));
							if (owner.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean isCached = (isWifi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									if (!isCached) {
										owner.audioCacheService.setItemCached(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = (isWifi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									if (isCached) {
										owner.audioCacheService.setItemCached(uri, true);
									}
									else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued rows are queued with the cache service again when
								// downloading is allowed.
								if (isNetworkReady && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A row still marked playing or streaming is set to STOPPED
									// once it is no longer the service's current track on this
									// playlist.
									if (!isSamePlaylist || !isSameTrack) {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}

							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, and PAUSED while paused.
							if (isSamePlaylist && isSameTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service, only the file checks run; the playback states are
					// left as they are.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean isCached = (isWifi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									if (!isCached) {
										owner.audioCacheService.setItemCached(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = (isWifi && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists());
									if (isCached) {
										owner.audioCacheService.setItemCached(uri, true);
									}
									else {
										owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			// The flag is boxed as the task result and read back in onPostExecute.
			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean)result;
			// Rows redraw only when the task finished without cancellation and something changed.
			if (!isCancelled() && dataChanged.booleanValue()) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
