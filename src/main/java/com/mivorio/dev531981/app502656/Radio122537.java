/*
 * Shows a radio station playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks download state. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Radio122537_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * applies. onStart binds the audio service and registers the receivers, and onStop undoes both, so
 * service and manager broadcasts only reach the UI while the activity is started. Playback
 * broadcasts go to AudioServiceReceiver, which updates the seek bar, time text, buttons and list
 * rows, while progressUpdater polls the position once a second during playback. Context menu group
 * ids choose per-track actions, and the ringtone actions pass through write-settings and storage
 * permission steps whose pending request is kept in two int fields.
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

public class Radio122537 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it about the key "material" with
	 * this activity as context.
	 */
	private static MivorioActivity.ParentChecker sDefaultSettings = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev531981.app502656.R.string.Radio122537_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev531981.app502656.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sDefaultSettings.isReachable(this, "material");
	}

	/**
	 * The body is empty and super is not called, so the superclass handling of a user-initiated
	 * leave does not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev531981.app502656.R.layout.audio_main);
	}

	/**
	 * Passed to the cache service as its current file as soon as that service connects; the
	 * activity-specific cache file is merged in right after.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Stays null until onServiceConnected and is cleared again in onDestroy, so code here
	 * null-checks it before each use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AdLoader cacheStatusHelper;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils.getStationId, and the share
	 * actions use it to name the app when no track text exists.
	 */
	int listIndexOnStart = -1;
	private Playlist playlist;
	/**
	 * Last text written through setTrackTitle, kept even when no title view is attached so it can
	 * be saved in the bundle and compared against the no-track string.
	 */
	private String statusText;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Request code of a ringtone action waiting on a permission: 1 ringtone, 2 notification sound,
	 * 3 alarm sound; -1 when nothing is pending.
	 */
	private int pendingPermissionRequestA = -1;
	/**
	 * Playlist index for the pending ringtone action; it is set and reset to -1 together with
	 * pendingPermissionRequestA.
	 */
	private int pendingPermissionRequestB = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * ARGB white with 0xDF alpha until applyToolbarTheme derives a color; if the theme has no
	 * toolbar theme, this default stays in use.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarTextColorSecondary = 0xDFFFFFFF;
	/**
	 * Set when the connection reports the service and cleared on disconnect or onStop.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Marks a bindService call in flight so onStart does not bind a second time; onStop unbinds
	 * when either this or audioServiceBound is set.
	 */
	private boolean audioServiceBinding = false;
	private boolean cacheServiceBound;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation taken in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected
	 * or refreshPlaylistView, whichever runs with both a playlist and a service, consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service comes out of the binder's reference; later steps check audioService for
			// null before using it.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			audioServiceBound = true;
			// Returns at once unless the service is already on this activity's playlist.
			updateProgress();

			if (audioService != null) {
				// A service already paused on this playlist gets the blinking time display, the
				// same as a Paused broadcast would give.
				boolean playing = isPlayingThisPlaylist();
				if (playing && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (timeCurrentBlinker != null) {
						timeCurrentBlinker.start();
					}
				}
			}

			// Playlist reconciliation: an empty service receives this activity's list; a service
			// already on the same playlist has its instance adopted here and pushed into the
			// adapter, so both sides share one current index and state; a service on a different
			// playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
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

				// Auto play only when it interrupts nothing: the service is stopped, or it is
				// paused on some other playlist. Example: paused on this playlist gives false, so
				// the pending request is dropped without playing.
				boolean canAutoPlay = audioService.isStopped()
						|| audioService.isPaused() && !isPlayingThisPlaylist();
				// An explicit AutoPlayTrack index wins over the generic start at track 0; both
				// flags are cleared either way so neither fires again from this connection.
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
		public void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;

			// The current cache filename is set first, then the entries from Radio122537_cache.dat
			// are loaded and merged.
			audioCacheService.setCurrentFilename(CACHE_FILENAME);
			audioCacheService.loadAndMerge("Radio122537_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// Nothing reads the helper once the cache service is gone, so its reference is dropped
			// with the binding.
			cacheStatusHelper = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer timeCurrentBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the view if the flag is set and hides it otherwise, then flips the
			// flag, so successive ticks alternate between visible and invisible.
			if (timeCurrentView != null) {
				if (timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Background pass that reconciles cache records with files on disk and with the service's
	 * current track. It returns true when any record changed, and onPostExecute then redraws the
	 * list. The activity field must be set before execute, because doInBackground dereferences it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio122537 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Off Wi-Fi allowCache is false, so every cached file below counts as missing and
				// its cached flag is cleared or its state reset.
				final boolean allowCache = NetworkState.isWifi();
				final boolean allowDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {

					// When the service is on another playlist, AudioItem.empty() is what rows are
					// compared with, so no row counts as the current track.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// isCancelled is checked on each item, so cancelling from onStop stops the
					// pass between items rather than mid-update.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fileName = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentAudioItem);

						// If this item is already cached, check that the file
						// still exists.
						if (activity.audioCacheService.isDownloaded(fileName)) {
							CacheItem cachedItem = activity.audioCacheService.getCacheItem(fileName);
							// Two repairs: a record flagged cached loses the flag when its file is
							// gone; a DOWNLOADED record without the flag gains it when the file
							// exists, or falls back to NONE when it does not.
							if (cachedItem.cached) {
								boolean cachedFileExists = allowCache && activity.cachedFileExists(cachedItem.fileName);
								if (!cachedFileExists) {
									activity.audioCacheService.setItemCached(fileName, false);
									changed = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cachedFileExists = allowCache && activity.cachedFileExists(cachedItem.fileName);
								if (cachedFileExists) {
									activity.audioCacheService.setItemCached(fileName, true);
								} else {
									activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// QUEUED items are enqueued again only when downloads are allowed and
							// the item is downloadable and not a live stream; a PLAYING or
							// STREAMING record that is not the service's current track on this
							// playlist is set to STOPPED.
							final CacheItem.CacheState state = cachedItem.state;
							if (allowDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable()
										&& !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!playingThisPlaylist || !isCurrentTrack) {
									activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// For the service's current track on this playlist, live playback state
						// overrides the record whether or not it was downloaded: STREAMING or
						// PLAYING by isStreaming, PAUSED when paused; a stopped service leaves the
						// record as it is.
						if (playingThisPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}

				} else {

					// Update cache info for tracks we already have.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fileName = item.uri;

						// If this item is already cached, check that the file
						// still exists.
						if (activity.audioCacheService.isDownloaded(fileName)) {
							CacheItem cachedItem = activity.audioCacheService.getCacheItem(fileName);
							if (cachedItem.cached) {
								boolean cachedFileExists = allowCache && activity.cachedFileExists(cachedItem.fileName);
								if (!cachedFileExists) {
									activity.audioCacheService.setItemCached(fileName, false);
									changed = true;
								}
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cachedFileExists = allowCache && activity.cachedFileExists(cachedItem.fileName);
								if (cachedFileExists) {
									activity.audioCacheService.setItemCached(fileName, true);
								} else {
									activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only when the task was not cancelled, something changed and the
			// view still exists.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Applies playlist manager results: LOADED and EXPANDED both adopt the manager's current
	 * playlist, NOT_LOADED falls back to expanding from resources, and an ERROR carrying
	 * ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean replacingPlaylist = true;

			if ("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// replacingPlaylist goes false when there is no service or the service holds a
				// different non-null playlist, so the service is handed the new list only when it
				// had none or was already on this playlist.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					replacingPlaylist = false;
				}

				// Repeat is forced OFF on the adopted list while shuffle comes from the saved
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist managedPlaylist = Radio122537_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					playlist = managedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					// A loaded list is saved back at once; the expanded branch below skips this
					// step because expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					if (replacingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgress();
					// Same paused-on-this-playlist check as in onServiceConnected, restarting the
					// blink after the list is swapped.
					boolean timerRunning = audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused;
					if (timerRunning) {
						if (timeCurrentBlinker != null) {
							timeCurrentBlinker.start();
						}
					}
				}

			} else if ("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing loaded means the list is rebuilt by expansion, which also starts the
				// spinner.
				expandPlaylist();

			} else if ("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					replacingPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist managedPlaylist = Radio122537_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					playlist = managedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					if (replacingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusString = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// contain.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Registered for the ringtone service's RINGTONE_SET and ERROR actions in onStart and removed
	 * in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)
					|| "com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)
					) {

			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is on this activity's playlist, so playback
	 * started from another screen leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
				// The STATE extra must carry a PlaybackState name; a missing value makes valueOf
				// throw NullPointerException and an unknown one IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the pause button right away and resets the time display to
					// 0:00 with the blink stopped and the time visible.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (timeCurrentBlinker != null) {
							if (timeCurrentView != null) {
								timeCurrentBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						// onStop nulls seekBar, so it is looked up again here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(com.mivorio.dev531981.app502656.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (timeCurrentBlinker != null) {
							if (timeCurrentView != null) {
								timeCurrentBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// Clear the status text unless it already shows "No Track".
						if (statusText != null
								&& !statusText.equals(getString(com.mivorio.dev531981.app502656.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updateProgress();
						updatePlayPauseButtons(true);
						if (timeCurrentBlinker != null) {
							if (timeCurrentView != null) {
								timeCurrentBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					// Paused swaps back to the play button and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeCurrentBlinker != null) {
							timeCurrentBlinker.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so per-track playing indicators follow
				// the service.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same SEEK_POSITION value, default 0, drives both the seek bar progress
					// and the formatted time.
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track string. While the service is stopped,
				// any other text is blanked unless the title already shows no-track, which matches
				// the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(com.mivorio.dev531981.app502656.R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(com.mivorio.dev531981.app502656.R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);

			} else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				// Errors take over the title line; a missing message leaves the title unchanged.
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

	/**
	 * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu starts
	 * it then. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	boolean showingTrackInfo;
	/**
	 * Item whose track info is being looked up; saved as a parcelable so the lookup can resume
	 * after recreation, and cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Last URL whose remote info lookup failed with code -3 or -1. A later request for the same
	 * URL skips the lookup and shows empty stream info. It is volatile so a write from another
	 * thread is visible here.
	 */
	volatile String lastBad7Html;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved in the bundle and reapplied when the dialog
	 * is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * Reads the service position and reposts itself after 1000 ms only while the service is
	 * playing, so a pause or stop ends the loop at the next tick. A position of -1 is shown as
	 * 0:00.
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
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * True for a non-null URL that differs from the last failed one. Example: once URL u has
	 * failed, isNewBad7Html(u) is false and the live stream info path shows empty info instead of
	 * asking again.
	 */
	private boolean isNewBad7Html(String html) {
		return html != null
				&& !html.equals(lastBad7Html);
	}

	/**
	 * Needs a bound cache service and a non-empty name; the full path comes from the cache service
	 * and existence is a plain file check.
	 */
	private boolean cachedFileExists(String cacheFilename) {
		return audioCacheService != null
				&& cacheFilename != null
				&& cacheFilename.length() > 0
				&& new File(audioCacheService.getCachePath(cacheFilename)).exists();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev531981.app502656.R.string.Radio122537_activity_title);

		// Set up the control panel.
		ViewStub stub = (ViewStub) findViewById(com.mivorio.dev531981.app502656.R.id.music_controls);
		// The control panel layout is swapped into the stub; if inflation gives no view, the stub
		// is hidden.
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev531981.app502656.R.layout.radio_controls);
			// With View.NO_ID, the inflated view keeps the id set in its own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up play/pause/stop buttons when included.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev531981.app502656.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev531981.app502656.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(com.mivorio.dev531981.app502656.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev531981.app502656.R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; the -1 field default marks it as unset.
		if (listIndexOnStart == -1) {
			listIndexOnStart = AppUtils.getStationId(this);
		}

		// Restore track info dialog state.
		boolean showTrackInfoAfterLoad = false;
		// Track info state, status text and menu flags come back from the bundle written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			// A lookup that was running before recreation sets showTrackInfoAfterLoad, which later
			// forces a fresh playlist load.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfoAfterLoad = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored text is pushed straight into the title view so it shows before the
			// service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check for auto play pending.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives -1, meaning no specific track to start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// No auto play when restoring instance or starting from notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is already loading or expanding, no new request is sent; its result
		// arrives through PlaylistManagerReceiver.
		if (!Radio122537_PlaylistManager.isLoadingOrExpanding(this)) {

			// Expandable playlists go through the manager's saved JSON with a max age of 86400000
			// ms (24 hours), or 0 when track info has to be shown again after recreation.
			boolean canExpand = Playlist.isExpandable(this,
					com.mivorio.dev531981.app502656.R.array.Radio122537_track_types,
					com.mivorio.dev531981.app502656.R.array.Radio122537_track_files);
			playlistExpandable = canExpand;
			if (canExpand) {
				needRefreshAction = true;
				final boolean forceRefresh = showingTrackInfo || showTrackInfoAfterLoad;
				loadPlaylist(forceRefresh ? 0L : 86400000L);
			} else {
				// Non-expandable playlists are built synchronously from four resource arrays; the
				// id is the class name, the same id expandPlaylist uses.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Radio122537/radio_playlist_0";

				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
						com.mivorio.dev531981.app502656.R.array.Radio122537_track_files,
						com.mivorio.dev531981.app502656.R.array.Radio122537_track_titles,
						com.mivorio.dev531981.app502656.R.array.Radio122537_track_descriptions,
						com.mivorio.dev531981.app502656.R.array.Radio122537_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {

			// After recreation the bundle already restored playlistExpandable and
			// needRefreshAction, so they are only recomputed on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable
						= Playlist.isExpandable(this,
						com.mivorio.dev531981.app502656.R.array.Radio122537_track_types,
						com.mivorio.dev531981.app502656.R.array.Radio122537_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Picks up a spinner for an expansion that is still running from before.
			if (Radio122537_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev531981.app502656.R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to derive colors from the toolbar theme.
		applyToolbarTheme(-1);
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The banner is loaded again when the deferred ad load fires.
		AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev531981.app502656.R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Player mode is reread on each start so changes made elsewhere take effect.
		playerMode = PodcastPreferences.getPlayerType(this);

		// The START action with player type 3 binds with auto-create; the connection callback then
		// reconciles playlists and any pending auto play.
		if (audioServiceBound == false && audioServiceBinding == false) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev531981.app502656.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so every start registers a fresh set.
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
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Usually returns early here because the binding has not completed; onServiceConnected
		// calls it again.
		updateProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from stopped, the manager's stored status decides: EXPANDED expands again,
		// SAVED reloads the saved JSON with the 24-hour limit.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio122537_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Radio122537_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stops a running cache pass before the services it reads are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when the binding never completed, then clears both flags so onStart binds
		// again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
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

		// These views are dropped so later code looks them up again; setTrackTitle and the Stopped
		// case both re-find them.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// A running info lookup is cancelled so its callback does not post dialog work to a
		// finishing activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		timeCurrentBlinker.stop();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 come from checkPermissionAndSetRingtone and map to ringtone types 1, 2
		// and 4, the same mapping as its granted branch; the playlist index is read from
		// pendingPermissionRequestB.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionRequestB, 1);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionRequestB, 2);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionRequestB, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Both pending fields are cleared after any permission result, including codes passed to
		// super.
		pendingPermissionRequestA = -1;
		pendingPermissionRequestB = -1;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and current track are stored each time the activity leaves the
		// foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Written only while a lookup is pending, so onCreate restarting the lookup depends on
		// this key existing.
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		bundle.putString("LastBad7Html", lastBad7Html);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise no key is
		// written and onCreate's getInt falls back to 0.
		if (showingTrackInfo
				&& trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info
		// lookup runs.
		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev531981.app502656.R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(com.mivorio.dev531981.app502656.R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// OK and cancel both clear showingTrackInfo, so
								// onSaveInstanceState records the dialog as closed.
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
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(com.mivorio.dev531981.app502656.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup, clears the pending item and
				// removes the managed dialog so the next showDialog(3) builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(com.mivorio.dev531981.app502656.R.menu.radio_list_options_menu, menu);

		// The share item is shown as an action only when showShareAction is set; otherwise it is
		// removed from the menu.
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

		// refreshMenuItem is kept so the spinner methods can expand or collapse its action view; a
		// spinner requested before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {

			case com.mivorio.dev531981.app502656.R.id.refresh: {
				// The list position is saved before expanding, since the new list comes back
				// through refreshPlaylistView, which restores it.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case com.mivorio.dev531981.app502656.R.id.share: {
				// Share text priority: the service's now-playing text plus a remote item's URI,
				// then the playlist's current item, then the app name. Example: now playing "Song"
				// on a remote item with URI u gives listening_to("Song") followed by a space and
				// u.
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(com.mivorio.dev531981.app502656.R.string.no_track))) {
						listeningTo = getString(com.mivorio.dev531981.app502656.R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					listeningTo = buildListeningText(item);
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(com.mivorio.dev531981.app502656.R.string.listening_to,
							AppUtils.getAppName(this, listIndexOnStart));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				handled = true;
				break;
			}

			case com.mivorio.dev531981.app502656.R.id.stop: {
				if (audioService != null) {
					// Stop goes through the service's own stop action as a start command rather
					// than a direct call.
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			// The repeat items apply only when a playlist exists; otherwise they fall through to
			// super.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				// handled stays false for the shuffle items, so the superclass also receives them.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}

			case com.mivorio.dev531981.app502656.R.id.goto_current_track: {
				Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Pushes the mode to the service and the activity's playlist and stores it as REPEAT_MODE in
	 * the shared AudioActivity preferences; the menu passes a null message, so only the indicator
	 * button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode is written to both the activity's list and the service's list because they can be
	 * separate instances; it is stored as PLAYLIST_MODE, the key getPlaylistMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True only with a bound service and a playlist that isSamePlaylist matches against the
	 * service's playlist; most UI updates depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used by requestWriteSettingsPermission. Once writing is allowed,
		// the stored ringtone request resumes through the storage permission check; otherwise it
		// is dropped.
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingPermissionRequestA != -1
						&& pendingPermissionRequestB != -1) {
					checkPermissionAndSetRingtone(pendingPermissionRequestA, pendingPermissionRequestB);
				}
			} else {
				pendingPermissionRequestA = -1;
				pendingPermissionRequestB = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings check, so writing counts as allowed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position and the group id selects the action;
		// onCreateItemContextMenu adds items this way.
		int groupId = item.getGroupId();
		int id = item.getItemId();
		// An item without an id goes to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int index = id;
		switch (groupId) {
			case 1:
				// Ringtone, notification and alarm actions first need write-settings access, then
				// the storage permission, before setRingtone runs.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				// Shares one track's text; an empty result falls back to the app name, and a
				// missing item or playlist shows an error toast instead.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							String shareText = buildListeningText(item2);
							if (shareText.length() == 0) {
								shareText = getString(com.mivorio.dev531981.app502656.R.string.listening_to,
										AppUtils.getAppName(this, listIndexOnStart));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// Records the item and shows the progress dialog; onPrepareDialog for id 3
						// starts the actual lookup.
						pendingTrackItem = item2;
						showDialog(3);
					}
				}
				break;

			case 18:
				// Reset progress: for the service's current track the service position is reset as
				// well as the cached progress; for any other track only the cached progress is
				// reset. Rows are redrawn only when something was reset.
				boolean handled = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {

						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						handled = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							handled = true;
						}
					}
					if (handled) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 16:
				// Pause and stop from the context menu act only on the track the service is
				// currently playing from this playlist.
				if (audioService != null && playlist != null) {
					boolean playing = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						playing = true;
					}
					if (playing) {

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(),
								null,
								this, audioService.getClass()));
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean playing = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						playing = true;
					}

					if (playing) {

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(),
								null,
								this, audioService.getClass()));
					}
				}
				break;

			case 14:
			case 15:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Cancels a queued or running download for the item's URI when the cache service is
			// bound.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// Without a bound cache service the delete is sent to AudioCacheService as
						// a start command; otherwise it is called directly.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item2.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCache(item2.uri);
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						// Live streams and non-downloadable items are skipped; the break leaves
						// the switch and the method still reports the item as handled.
						if (!item2.isDownloadable()
								|| item2.type.isLiveStream()) {
							break;
						}
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.enqueueDownload(item2.uri);
						}
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (!item2.isDownloadable()
								|| item2.type.isLiveStream()) {
							break;
						}

						// Download then play: a PendingIntent for the service's PLAY action on
						// this index, with playlist id, manager prefix and a PendingIntent for the
						// manager's load action, is passed as the autoplay target. Each
						// PendingIntent gets its own code from RequestCodes.next() because
						// PendingIntents with matching intents and the same code are treated as
						// one, and flag 0 keeps the earlier extras.
						int requestCode = RequestCodes.next();

						// Create the play intent.
						Playlist currentPlaylist = this.playlist;
						String title = item2.title;

						Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
								Radio122537_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
						}
						Intent loadIntent
								= Radio122537_PlaylistManager.createLoadIntent(this, "Radio122537_playlist.json");
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0));
						PendingIntent contentIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (contentIntent != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", contentIntent);
								startService(intent);
							} else {
								audioCacheService.startDownload(item2.uri, false, true, contentIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio122537_PlaylistManager.class);

		// The manager receives a playlist carrying only folder, modes and id as its current
		// playlist, then the EXPAND request names the four resource arrays, the JSON file, and
		// asks for a save after expanding.
		Playlist.PlaylistBuilder playlistBuilder
				= new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Radio122537/radio_playlist_0";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio122537_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
				com.mivorio.dev531981.app502656.R.array.Radio122537_track_files);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
				com.mivorio.dev531981.app502656.R.array.Radio122537_track_titles);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.mivorio.dev531981.app502656.R.array.Radio122537_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.mivorio.dev531981.app502656.R.array.Radio122537_track_types);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122537_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status comes back.
		startRefreshSpinner();
	}

	private String buildListeningText(AudioItem audioItem) {
		// Builds "title (album, artist, year)" with the empty parts skipped, followed by the URI
		// for remote items; an item without a title uses its URI alone. Example: title T, album A,
		// year Y, no artist, remote URI u gives listening_to("T (A, Y) u"); a null item gives
		// listening_to("").
		String listeningTo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				listeningTo = title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					listeningTo += " (";
					if (hasAlbum) {
						listeningTo += album;
						if (hasArtist) {
							listeningTo += ", " + artist;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasArtist) {
						listeningTo += artist;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				}
				if (audioItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += audioItem.uri;
				}
			} else {
				if (audioItem.uri != null
						&& audioItem.uri.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}
		return getString(com.mivorio.dev531981.app502656.R.string.listening_to, listeningTo);
	}

	/**
	 * The argument is sent as MAX_AGE_MILLISECS for the saved JSON file.
	 */
	private void loadPlaylist(long minAge) {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.action.LOAD", null,
				this, Radio122537_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122537_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
		startService(intent);
	}

	private void playTrack(int trackIndex) {

		if (playlist != null) {
			// The playlist cursor moves first, so the adapter and the service both see the
			// requested track.
			playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((AudioListAdapter) adapter).getItem(trackIndex);
		}
		// No adapter or no item at that index means nothing is sent to the service.
		if (item == null) {
			return;
		}

		if (audioService != null) {
			// Playing always hands this activity's playlist to the service, replacing whatever it
			// was playing.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached view makes the next updateProgress write the now-playing title,
			// since it sets the title only when trackTitleView is null.
			trackTitleView = null;

			// With no binding yet, the play intent is also used to bind, and onServiceConnected
			// then updates the display.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Items are added only for a valid position. Group ids match onContextItemSelected: 6 info
		// (only when the item exists), 1 ringtone (also needs telephony), 2 notification, 3 alarm,
		// 4 share.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, com.mivorio.dev531981.app502656.R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(com.mivorio.dev531981.app502656.R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled
						&& hasTelephony()) {
					menu.add(1, position, 0, com.mivorio.dev531981.app502656.R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(2, position, 0, com.mivorio.dev531981.app502656.R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, position, 0, com.mivorio.dev531981.app502656.R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, com.mivorio.dev531981.app502656.R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Stores the request so the permission callbacks can finish it. Without the storage permission
	 * it either shows a rationale dialog first or requests directly; with it, the request code
	 * maps to ringtone type 1, 2 or 4 and the pending fields are cleared.
	 */
	private void checkPermissionAndSetRingtone(final int requestCode, final int index) {
		pendingPermissionRequestA = requestCode;
		pendingPermissionRequestB = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						switch (which) {
							case android.content.DialogInterface.BUTTON_POSITIVE:
								// The request code is read back from the field, which still holds
								// the requestCode stored above unless another request replaced it.
								ActivityCompat.requestPermissions(Radio122537.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequestA);
								break;
							case android.content.DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequestA = -1;
								pendingPermissionRequestB = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequestA = -1;
						pendingPermissionRequestB = -1;
					}
				};

				String alertPositive = getString(com.mivorio.dev531981.app502656.R.string.file_save_permission_request);
				showConfirmDialog(alertPositive, onClickListener, onCancelListener);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			switch (requestCode) {
				case 1:
					setRingtone(index, 1);
					break;
				case 2:
					setRingtone(index, 2);
					break;
				case 3:
					setRingtone(index, 4);
					break;
				default:
					break;
			}

			pendingPermissionRequestA = -1;
			pendingPermissionRequestB = -1;
		}
	}

	/**
	 * Keeps the pending request, then on OK opens the system write-settings screen for this
	 * package with request code 50; onActivityResult resumes from there. Cancel or dismiss clears
	 * the pending fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingPermissionRequestA = requestCode;
		pendingPermissionRequestB = index;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case android.content.DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
						startActivityForResult(intent, 50);
						break;
					case android.content.DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequestA = -1;
						pendingPermissionRequestB = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequestA = -1;
				pendingPermissionRequestB = -1;
			}
		};

		String alertPositive = getString(com.mivorio.dev531981.app502656.R.string.write_settings_permission_request);
		showConfirmDialog(alertPositive, onClickListener, onCancelListener);
	}

	/**
	 * Requires mounted external storage, a playlist and a valid item. Live streams are refused,
	 * and a ringtone (type 1) is refused without telephony; otherwise the item, the playlist
	 * folder and the type go to SetRingtoneService.
	 */
	private void setRingtone(final int index, final int type) {
		String warning = null;
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						warning = getString(com.mivorio.dev531981.app502656.R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony()
							&& type == 1) {
						warning = getString(com.mivorio.dev531981.app502656.R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
						return;
					}

					String folderName = playlist.folder;

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", folderName);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);

				} else {
					warning = getString(com.mivorio.dev531981.app502656.R.string.error_could_not_get_selected_item);
					Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
				}
			} else {
				warning = getString(com.mivorio.dev531981.app502656.R.string.error_no_playlist);
				Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
			}

		} else {
			warning = getString(com.mivorio.dev531981.app502656.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to display names; callers here pass only those values, and
	 * any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int name;
		switch (type) {
			case 1:
				name = com.mivorio.dev531981.app502656.R.string.ringtone;
				break;
			case 2:
				name = com.mivorio.dev531981.app502656.R.string.notification_sound;
				break;
			case 4:
				name = com.mivorio.dev531981.app502656.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(name);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no title view exists, so the text survives into the
		// saved bundle.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(com.mivorio.dev531981.app502656.R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {

		// The view is looked up lazily because it belongs to the inflated control panel.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(com.mivorio.dev531981.app502656.R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		// A null view is ignored.
		if (v == null)
			return;


		int id = v.getId();
		if (id == R.id.play) {

			if (audioService != null) {

				// The play button hands this activity's playlist to the service and plays its
				// current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {

				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {

			// Previous and next go through the service when it is on this playlist; otherwise they
			// only move the local cursor and redraw the rows.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
						null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {

			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev531981.app502656.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles against the saved mode rather than the playlist's field, so the preference
			// decides which way it flips.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {

			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
			// playlist or mode counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void applyToolbarTheme(int color) {
		// -1 means derive the text color from the toolbar theme's primary color; if the theme
		// attribute is absent, the previous toolbarTextColor stays, for example the 0xDFFFFFFF
		// default. The secondary color comes from the theme with the primary color as its fallback
		// argument.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this,
					com.mivorio.dev531981.app502656.R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarTextColor = color;
			}
		} else {
			toolbarTextColor = color;
		}

		toolbarTextColorSecondary = toolbarTextColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this,
				com.mivorio.dev531981.app502656.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTextColorSecondary
					= ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					toolbarTextColor);
		}

		ImageView img;
		// The playback icons are tinted with SRC_IN, so only their shapes take the toolbar text
		// color.
		img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		int textColor = toolbarTextColor;
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		img = (ImageView) findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the control panel background as it is; the text color is still
		// applied, and -1 there means theme colors.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controlLayout = (LinearLayout) findViewById(com.mivorio.dev531981.app502656.R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

			case 2: {
				// Each section (artist, album, year, stream info, description) is shown with its
				// heading and divider only when its string is non-empty, and hidden entirely
				// otherwise.
				if (showingTrackInfo
						&& trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							// An empty title shows the no-title string instead.
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(com.mivorio.dev531981.app502656.R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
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
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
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
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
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
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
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
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its text; scrolling before layout would have no content height
								// to move through.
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				// Starts the lookup for the pending item: live streams use RemoteInfoTask unless
				// their URL last failed, asset items use AssetInfoTask on the opened asset, and
				// anything else uses StreamInfoTask.
				final AudioItem pendingItem = pendingTrackItem;
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						if (isNewBad7Html(pendingItem.uri)) {
							pendingTrackItem = pendingItem;
							RemoteInfoTask.DownloadListener2 remoteCallback = new RemoteInfoTask.DownloadListener2() {
								@Override
								public void onResolved(StreamInfo streamInfo) {
									showTrackInfo(pendingItem, streamInfo);
								}

								@Override
								public void onError(String url, int code) {
									// Only error codes -3 and -1 record the URL, so other failures
									// allow a retry next time.
									if (code == -3 || code == -1) {
										lastBad7Html = url;
									}
								}
							};
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteCallback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{pendingItem.uri});
						}
						else {
							showTrackInfo(pendingItem, StreamInfo.empty());
						}
					} else {
						pendingTrackItem = pendingItem;
						TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// A null info gives null fields; the title then falls back to the
								// playlist item's title.
								final String title = info != null ? info.title : null, album = info != null ? info.album : null,
										artist = info != null ? info.artist : null, year = info != null ? info.year : null;
								trackInfoTask = null;
								pendingTrackItem = null;
								// The dialog changes are posted to the handler so they run on the
								// thread that created it, whichever thread delivers the callback.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = pendingItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						};

						if (pendingItem.isAsset()) {
							AssetInfoTask assetTrackInfoTask = new AssetInfoTask(trackInfoCallback);
							trackInfoTask = assetTrackInfoTask;
							try {
								String uri = pendingItem.uri;
								String folder = playlist != null ? playlist.folder : "Radio122537/radio_playlist_0";
								// The asset path is folder/uri when a folder is set. Example:
								// folder "Radio122537/radio_playlist_0" and uri "a.mp3" give
								// "Radio122537/radio_playlist_0/a.mp3"; an empty or null folder
								// leaves the uri unchanged.
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(pendingItem, StreamInfo.empty());
										}
									});
								}
							}
							// The break leaves the switch so asset items never reach the stream
							// lookup below.
							break;
						}

						StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{pendingItem.uri});
					}
				} else {
					// Without a pending item there is nothing to look up, so the progress dialog
					// is removed.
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
	}

	private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
		// Lookup state is cleared at once; the dialog swap is posted so it happens on the
		// handler's thread.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				Radio122537.this.removeDialog(3);
				fillStreamTrackInfo(trackItem, streamInfo);
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				Radio122537.this.showDialog(2);

				isNewBad7Html(trackItem.uri);
			}
		});
	}

	private void fillStreamTrackInfo(AudioItem trackItem, StreamInfo streamInfo) {
		String shoutcast;
		// With real stream info the title gets the current song after a blank line, and the stream
		// section lists online status, current and unique listeners, peak, max and bitrate, one
		// per line; otherwise only the item title is used.
		if (streamInfo != null
				&& streamInfo != StreamInfo.empty()) {

			String separator = System.getProperty("line.separator");

			trackInfoTitle = streamInfo.getSongTitle().length() > 0
					? trackItem.title + separator + separator + streamInfo.getSongTitle()
					: trackItem.title;

			shoutcast = getString(streamInfo.status != 0
					? com.mivorio.dev531981.app502656.R.string.metadata_status_online
					: com.mivorio.dev531981.app502656.R.string.metadata_status_offline)
					+ separator
					+ getString(com.mivorio.dev531981.app502656.R.string.metadata_current_listeners,
					streamInfo.currentListeners, streamInfo.uniqueListeners)
					+ separator
					+ getString(com.mivorio.dev531981.app502656.R.string.metadata_peak_listeners,
					streamInfo.peakListeners)
					+ separator
					+ getString(com.mivorio.dev531981.app502656.R.string.metadata_max_listeners,
					streamInfo.maxListeners)
					+ separator
					+ getString(com.mivorio.dev531981.app502656.R.string.metadata_bitrate,
					streamInfo.bitrate);
		} else {
			trackInfoTitle = trackItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are blanked for streams, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	// Hands the new playlist to the audio service, keeping the service's current track position where possible.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match the activity's current playlist but is
				// the same playlist as the new one, the service's current track is carried over:
				// its index if it still points at the service's current item, otherwise a search
				// in the new list by item, then by URI.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							index = newPlaylist.indexOf(serviceCurrentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's cursor unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener
										   onCancelListener) {
		// One listener serves both OK and Cancel and tells them apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(Radio122537.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void updateProgress() {
		// Only updates when the service is on this playlist, so another screen's playback does not
		// overwrite the title or time.
		if (audioService == null
				|| !isPlayingThisPlaylist()) {
			return;
		}

		if (audioService.hasTrack()) {
			// The title is written only when the view is not cached yet, which playTrack and
			// onStop arrange by clearing trackTitleView.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position)
					: "0:00");
			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					// Starts the once-a-second progress loop while the service is playing.
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing from this playlist; every other case shows the
		// play button.
		boolean updateIcons = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (updateIcons) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (updateIcons) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio122537.PlaylistManager.action.SAVE", null,
				this, Radio122537_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio122537_playlist.json");
		// The playlist is published to the manager before the SAVE request is started.
		Radio122537_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshSpinner() {
		boolean startWhenReady = false;
		// With the menu built, the refresh item's action view is expanded now; otherwise
		// startProgressWhenReady makes onCreateOptionsMenu start it.
		if (refreshMenuItem != null) {
			startWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new playlist, which keeps the view
		// and its scroll state.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio122537);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the first fully visible row stored by saveListPosition.
		restoreListPosition();

		// Same auto play rules as onServiceConnected: play only when the service is stopped, or
		// paused on another playlist; AutoPlayTrack wins over starting at 0, and both are consumed
		// once a playlist and a service are present.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {

				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused() && !playlistPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {

				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !playlistPlaying) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}

	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// -1 when no row is fully visible, stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				// Player state and current index are stored alongside the scroll position when a
				// playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved PLAYLIST_MODE wins, then the playlist's own mode, then the service's, then
		// SEQUENTIAL. A saved name the enum lacks makes valueOf throw.
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPreferences2();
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

	private SharedPreferences getPreferences2() {
		// A named preferences file shared by audio screens for the repeat and shuffle modes,
		// separate from this activity's own getPreferences used for the list position.
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
	}

	private static boolean isExternalStorageMounted() {
		String extStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(extStorageState);
	}

	private boolean hasTelephony() {
		// Without a telephony service the device counts as having telephony; otherwise a phone
		// type of NONE means no telephony.
		boolean hasTelephony = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text rather than queueing
			// new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
