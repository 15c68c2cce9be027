/*
 * Runs the screen for one radio station's track list. It shows the tracks, drives a bound audio
 * playback service, and keeps the on-screen controls in step with that service's local broadcasts.
 * The playlist is either built straight from resource arrays or loaded and expanded by
 * Radio192394_PlaylistManager. That manager hands playlists over through its static last-playlist
 * slot and reports back through PLAYLIST_* broadcasts. onStart binds the service and registers the
 * three receivers, and onStop saves, unbinds and unregisters them, so every service-driven update
 * happens between those two calls. Shuffle and repeat choices persist in shared preferences. The
 * context menu, whose group ids pick the action and whose item ids carry the list position, leads
 * to tone setting, sharing, downloads and a track-info dialog flow (progress dialog 3, then info
 * dialog 2).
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

public class Radio192394 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean sConfigured = true;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getStationId, and the share
	 * actions pass it to AppUtils.getAppName for the fallback message text.
	 */
	int themeIndex = -1;
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the
	 * receivers, so it must be set before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}

	/**
	 * Registered in onStart for the five playback broadcast actions and unregistered in onStop, so
	 * it only updates views while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The service may be playing a different playlist; without this guard its titles,
			// positions and button states would be painted onto this list.
			if (isPlayingCurrentPlaylist() == false) {
				return;
			}
			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
				// Update the play button and track title
				String state = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState constant,
				// so the sender must always include a valid enum name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					// Preparing shows the new title from the service right away and zeroes the
					// seek bar and time label, so the previous track's position is not left on
					// screen while buffering.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					// If this player uses a seek bar, reset it here
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					// ...and reset the time label
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On Stopped the title is blanked, unless it already holds the no_track
					// placeholder, which is kept so an idle player still reads "no track" rather
					// than empty.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					// Paused shows the play button and makes the time label blink; Playing and
					// Preparing call stopBlinking, which forces the label visible again.
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// The rows render play state per item, so every state change redraws the whole
				// list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar and label
				if (seekBar != null) {
					// The position extra goes to both the seek bar and the formatted label; a
					// missing extra reads as 0 and shows as "0:00" if TimeFormatter formats zero
					// that way.
					int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					// Update the time label
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the track title
				String title = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// An empty or missing title falls back to the no_track placeholder. A real title
				// that arrives while the service is Stopped is shown as empty instead, unless the
				// current text is already the placeholder. For example, with state Stopped and
				// current text "Song A", a new title "Song B" results in "".
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				// Show the error in place of the track title
				String msg = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place rather than blanking it.
				if (msg != null) {
					setTrackTitle(msg);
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

	/**
	 * Reconciles each playlist item's cache record with the file system, the network and the
	 * player. It returns Boolean.TRUE when any record was changed so that onPostExecute can redraw
	 * the list. All service calls run on the background thread, and onPostExecute touches views
	 * only on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio192394 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Network state is read once per run, so every item in one pass is judged against
				// the same wifi and download-allowed snapshot.
				boolean wifiState = NetworkState.isWifi();
				boolean dataState = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// When another playlist is playing, items are compared against
					// AudioItem.empty() instead of the service's current item, and the
					// current-item block further down is skipped because playingCurrentPlaylist is
					// false.
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop stops the
					// walk part-way and leaves the remaining items untouched.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							// Determine whether the item is cached
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag survives only while on wifi and while the file is
								// still present in the cache directory. For example, cached=true
								// with wifi off gives setItemCached(uri, false) and changed=true.
								if (cacheItem.cached) {
									if (!(wifiState && activity.isCachedFile(cacheItem.fileName))) {
										// Not supposed to be cached but is
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED item that is not flagged cached is either
									// promoted to cached (wifi and file present) or reset to NONE;
									// both outcomes count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (wifiState && activity.isCachedFile(cacheItem.fileName)) {
											activity.audioCacheService.setItemCached(uri, true);
										} else {
											activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								// The state is read from the CacheItem fetched before the updates
								// above, so a reset to NONE in this pass does not stop the QUEUED
								// or PLAYING checks below.
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items are handed back to the download queue only when
								// downloads are allowed, the item is downloadable and it is not a
								// live stream; without those conditions they stay QUEUED for a
								// later pass.
								if (dataState && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on anything other than the
									// service's current item of this playlist is stale, so it
									// becomes STOPPED.
									if ((!playingCurrentPlaylist) || (!isCurrent)) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item is stamped from the live player whether or not it
							// was ever downloaded: STREAMING or PLAYING while playing, PAUSED
							// while paused. A stopped player leaves its state as the checks above
							// set it.
							if (playingCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the cached-flag reconciliation runs;
					// queue handling and play-state stamping need the player.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							// Determine whether the item is cached
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(wifiState && activity.isCachedFile(cacheItem.fileName))) {
										// Not supposed to be cached but is
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (wifiState && activity.isCachedFile(cacheItem.fileName)) {
											activity.audioCacheService.setItemCached(uri, true);
										} else {
											activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean is always produced by doInBackground, so the cast cannot see null; the
			// list is redrawn only when a record actually changed.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// doInBackground already checks isCancelled after each item so all
			// that's needed here is to let the task die gracefully i.e. not
			// call onPostExecute
		}
	}

	/**
	 * Receives the load, expand, save and error broadcasts of Radio192394_PlaylistManager and
	 * swaps the result into the list and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Put the playlist in the list
				boolean replacePlaylist = false;
				// replacePlaylist ends up true only when the service is bound and either holds no
				// playlist or holds the same one as this list. With the service playing another
				// station's playlist it stays false, so that playback is left alone.
				if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false)) {
					replacePlaylist = false;
				} else {
					replacePlaylist = true;
				}
				// A loaded playlist always starts with repeat OFF, while shuffle comes from the
				// saved preference through resolveShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				// The manager passes the loaded playlist through its static last-playlist slot
				// rather than through the intent; a null slot leaves the current list unchanged.
				Playlist teePlaylist = Radio192394_PlaylistManager.getLastPlaylist();
				if (teePlaylist != null) {
					// The field is replaced before syncServicePlaylist runs, so that method
					// compares the service's playlist against the new instance.
					playlist = teePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// Writes the freshly loaded playlist back through the manager so the saved
					// file carries the modes set just above.
					savePlaylist();
					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A reload while the service is paused on this playlist restarts the blinking
					// time label, which the list refresh would otherwise leave steady.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist exists (or it was older than the allowed age), so the
				// full list is rebuilt by expanding the resource arrays.
				startPlaylistExpand();
			} else if ("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Put the playlist in the list
				boolean replacePlaylist = false;
				if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false)) {
					replacePlaylist = false;
				} else {
					replacePlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist teePlaylist = Radio192394_PlaylistManager.getLastPlaylist();
				if (teePlaylist != null) {
					playlist = teePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (replacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshButton();
			} else if ("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING has a
					// reaction, which stops the refresh progress that startPlaylistExpand showed.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Bound from onStart (and from playTrack when unbound). On connect it adopts or supplies the
	 * playlist and runs any auto-play that was requested at launch.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The reference taken from the binder can be null, and the checks that follow tolerate
			// a null service.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist resumingPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this same playlist, that
				// instance is adopted so the list shows the service's current index. If the
				// service holds nothing or an empty list, this list is handed over. If it holds a
				// different playlist, neither is changed.
				if (resumingPlaylist != null && resumingPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(resumingPlaylist)) {
						playlist = resumingPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(resumingPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play is allowed only when the service is stopped, or paused on some other
				// playlist. Anything playing, or this playlist paused, is left as the user left
				// it.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
				// An explicit AutoPlayTrack index takes priority over playing the first track.
				// Both requests are cleared after one attempt, so a later reconnect does not start
				// playback again.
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
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The current cache file name is set before loadAndMerge folds this activity's own
			// cache file into it.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio192394_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheHelper is dropped together with the cache binding.
			cacheHelper = null;
		}

	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called. onStop unbinds when either this or serviceBound is
	 * set, and onStart binds again only when both are false, so one bind is never doubled.
	 */
	private boolean bindPending = false;
	/**
	 * Each of these flags gates both adding its entry in onCreateItemContextMenu and acting on it
	 * in onContextItemSelected; shareActionAllowed gates the toolbar share item instead.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareActionAllowed = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * Each tick shows the time label if the flag is set and hides it otherwise, then flips the
	 * flag, so the label blinks while playback is paused.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(controlsBlinkState ? View.VISIBLE : View.INVISIBLE);
				controlsBlinkState = !controlsBlinkState;
			}
		}

	});
	private boolean controlsBlinkState = false;
	private SeekBar seekBar;
	/**
	 * Created on the activity's main thread; the track-info callbacks post their dialog work
	 * through it because they may run on other threads.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Polls the service position once a second while it is playing and stops re-posting itself
	 * once playback stops. A position of -1 means the service has none and is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						// Display the playback time
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}

	};
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	private MenuItem refreshMenuItem;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none was requested.
	 * Consumed by the service connection or refreshList, whichever can play first.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayOnStart;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers that the refresh progress should show once the menu item exists, because expansion
	 * can begin before onCreateOptionsMenu runs.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;

	private Playlist playlist;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True while info dialog 2 is meant to be visible; onPrepareDialog skips filling the views
	 * when it is false.
	 */
	boolean showingTrackInfo;

	private int accentColor = 0xDFFFFFFF;
	/**
	 * Starts equal to accentColor; applyToolbarColors recomputes both.
	 */
	private int toolbarAccentColor = accentColor;

	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied when the
	 * dialog is prepared; it is reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown by info dialog 2. They are filled by setShoutcastTrackInfo for stream results or
	 * by the tag callback for files, and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info lookup is pending. Dialog 3's onPrepareDialog reads it to start the lookup,
	 * and a non-null value saved in the instance state makes onCreate skip the cached playlist
	 * load.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task; cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A uri that hasNewHtml treats as not worth another remote lookup; volatile so a write from a
	 * worker thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	private Toast statusToast = null;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Holds the pending context-menu group (1 ringtone, 2 notification, 3 alarm) while a
	 * permission dialog or the settings screen is open; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Despite its name, this holds the list position of the item to use;
	 * onRequestPermissionsResult and onActivityResult pass it back into setRingtone.
	 */
	private int pendingRingtoneType = -1;

	private AdLoader cacheHelper;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Builds the share text for one item: title, then a bracketed list of artist, album and year,
	 * keeping only the parts that are present, then the uri for remote items. For example, title
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)". With no title the uri alone is
	 * used, and a null item gives empty text. The result is always wrapped in the listening_to
	 * format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			boolean havePremiumMetadata = false;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				havePremiumMetadata = hasArtist || hasAlbum || hasYear;
				if (havePremiumMetadata) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackTitle += album;
							if (hasYear) {
								trackTitle += ", " + year;
							}
						} else if (hasYear) {
							trackTitle += year;
						}
					}
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				text = trackTitle;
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
	 * Needs storage write permission before handing off to setRingtone. It records the group and
	 * position first so that the permission result callback can finish the job after the system
	 * prompt.
	 */
	private void requestPermissionThenSetRingtone(int requestCode, final int position) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = position;
		final String permissionNeeded = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permissionNeeded) != PackageManager.PERMISSION_GRANTED) {
			// When the platform advises a rationale, the dialog runs first. Only OK goes on to the
			// real request, and cancel or back clears the pending state so a later result cannot
			// act on it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionNeeded)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio192394.this, new String[] { permissionNeeded }, permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}

				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { permissionNeeded }, requestCode);
			}
		} else {
			// Permission is already held, so the group maps straight to a RingtoneManager type and
			// the pending state is cleared at once.
			switch (requestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the pending tone request.
	 */
	private final static int WRITE_SETTINGS_CODE = 50;

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Used when the app may not modify system settings. OK opens the system screen for this
	 * package, and onActivityResult later retries through requestPermissionThenSetRingtone if
	 * access was granted.
	 */
	private void requestWriteSettingsThenSetRingtone(int requestCode, final int position) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
					startActivityForResult(intent, WRITE_SETTINGS_CODE);
					break;
				default:
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}

		});
	}

	/**
	 * Applies the shuffle mode to both this list's playlist and the service's playlist object,
	 * then persists its name under PLAYLIST_MODE so resolveShuffleMode returns it later. commit
	 * writes synchronously before the toast appears.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleModeSetting, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleModeSetting;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleModeSetting;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleModeSetting.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Repeat goes through the service's setter rather than its playlist field, and is also
	 * persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatModeSetting, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatModeSetting);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatModeSetting;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatModeSetting.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so rapid toggling replaces its text instead of queueing a run
			// of toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void applyToolbarColors(int swatchBodyTextColor) {
		// -1 means no swatch colour is available, so the accent falls back to the toolbar theme's
		// primary colour; the player buttons and labels are then tinted with it.
		if (swatchBodyTextColor == -1) {
			int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
			}
		} else {
			accentColor = swatchBodyTextColor;
		}
		toolbarAccentColor = accentColor;
		int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle), accentColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Validates in order (external storage mounted, playlist present, index valid, not a live
	 * stream, telephony present for ringtones) and shows a toast for the first check that fails.
	 * The actual work runs in SetRingtoneService, which reports back through broadcasts handled by
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted() == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		Playlist trackPlaylist = playlist;
		if (trackPlaylist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (trackPlaylist.isValidIndex(position)) {
			item = trackPlaylist.getItem(position);
		}
		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
			if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			Intent serviceIntent = new Intent(Radio192394.this, SetRingtoneService.class);
			serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
			serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", trackPlaylist.folder);
			serviceIntent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", type);
			startService(serviceIntent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time label lives in the controls inflated from the ViewStub, so it is looked up lazily
	 * and cached once found.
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
	 * Does nothing when the adapter has no item at index or the service is not bound yet.
	 */
	private void playTrack(int index) {
		// The playlist shown in this activity has been updated, so inform the
		// service
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, Radio192394.this, audioService.getClass());
				startPlayingIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
				startService(startPlayingIntent);
				// Clearing the cached title view makes the next updatePlaybackUi fetch the
				// service's now-playing text, because that method only sets the title when the
				// view reference is null.
				trackTitleView = null;
				if (!serviceBound) {
					// If the binding is gone, it is re-established with the same play intent; the
					// connection callback then refreshes the UI.
					bindPending = true;
					bindService(startPlayingIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}
		// Only the three RingtoneManager types used by the context menu are accepted; any other
		// value throws.
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found yet, so the saved state still
		// holds the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		String tracker = buildEventName();
		String trackerCategory = getActivityTitleForAnalytics();
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A builder-made playlist
	 * carrying folder, modes and id is placed in the manager's static slot before the service
	 * starts, since the manager reads it from there. The refresh progress stays visible until the
	 * EXPANDED or ERROR broadcast hides it.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192394_PlaylistManager.class);
		Playlist.PlaylistBuilder teePlaylistExpander = new Playlist.PlaylistBuilder(this);
		teePlaylistExpander.folder = "Radio192394/radio_playlist_37";
		teePlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		teePlaylistExpander.shuffleMode = resolveShuffleMode();
		teePlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
		teePlaylistExpander.id = getClass().getName();
		Radio192394_PlaylistManager.setLastPlaylist(teePlaylistExpander.build());
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192394_track_files);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192394_track_titles);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192394_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192394_track_types);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192394_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}

	private SharedPreferences getPrefs() {
		// Shared store for the PLAYLIST_MODE and REPEAT_MODE keys; the list scroll position uses
		// the activity's own getPreferences store instead.
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Precedence: saved preference, then this playlist, then the service, then SEQUENTIAL. A saved
	 * name that no longer matches an enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleModeSetting = null;
		String savedShuffleMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedShuffleMode != null) {
			shuffleModeSetting = Playlist.ShuffleMode.valueOf(savedShuffleMode);
		}
		if (shuffleModeSetting == null) {
			if (playlist != null) {
				shuffleModeSetting = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleModeSetting = audioService.getShuffleMode();
			} else {
				shuffleModeSetting = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleModeSetting;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the scroll position. When both the playlist and the service exist, it tries the pending
	 * auto-play: stopped, or paused on a different playlist, allows it. For example, with the
	 * service paused on this same playlist nothing starts.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192394));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				Playlist tempPlaylist = playlist;
				adapter.setPlaylist(tempPlaylist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean replacePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start playing the given track
				if (audioService.isStopped() || (audioService.isPaused() && !replacePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			// Otherwise start playing the first track if requested
			else if (autoPlayOnStart) {
				boolean replacePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start playing the first track
				if (audioService.isStopped() || (audioService.isPaused() && !replacePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto-play request pending, autoPlayOnStart is left as it is.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top of the list when no position was ever saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible (for example an empty list), and it is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Player state and current index are written alongside the scroll
						// position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Determines whether the device allows apps to modify its settings.
	 * 
	 * @return true if the device allows apps to modify its settings, otherwise
	 *         false.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager is treated as having phone service; only an explicit
		// PHONE_TYPE_NONE counts as none.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static slot, which is set before the SAVE
		// action is started.
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.action.SAVE", null, this, Radio192394_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192394_playlist.json");
		Radio192394_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshButton() {
		// Expanding the refresh action view shows progress. If the menu has not been created yet,
		// the request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			// The menu item isn't ready yet, so start once it is
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Returns early unless the service is playing this playlist. Otherwise it syncs the title,
	 * time label and buttons, and starts the one-second progress poll while audio plays.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || isPlayingCurrentPlaylist() == false) {
			return;
		}
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			// The audio is playing, so keep the time label updated
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause shows only while playing and while the
		// service's playlist is this one.
		boolean ui = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ui) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (ui) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Forces the label visible after stopping so it is not left hidden half-way through a blink.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * May be called from a lookup listener's thread. It clears the lookup state immediately and
	 * posts the dialog swap (close progress 3, fill fields, open info 2) to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo fields) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					setShoutcastTrackInfo(item, fields);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}

			});
		}
	}

	private void setShoutcastTrackInfo(AudioItem item, StreamInfo fields) {
		String description;
		// StreamInfo.empty() is compared by reference, as the listeners pass it to mean no
		// data. Example title: item title, two line separators, then the stream's song title;
		// status 0 means offline.
		if (fields != null && fields != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = fields.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + fields.getSongTitle() : item.title;
			description = getString(fields.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, fields.currentListeners, fields.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, fields.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, fields.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, fields.bitrate);
		} else {
			trackInfoTitle = item.title;
			description = "";
		}
		// Artist, album and year are cleared so tags left from an earlier file lookup do not show
		// under a stream's info.
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
	 * to cancel and no item waits for its info.
	 */
	static void resetTrackInfo(Radio192394 radio) {
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
	}

	/**
	 * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the trackInfo
	 * fields each time it is shown.
	 */
	static void refreshTrackInfoViews(Radio192394 radio) {
	}

	/**
	 * A new track's info is shown from the top.
	 */
	static void prepareTrackInfoDialog(Radio192394 radio) {
		radio.trackInfoScrollY = 0;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument;
		// back or outside-tap goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private boolean hasNewHtml(String html) {
		// Null never counts as new; any other uri counts unless it equals lastBadHtml.
		boolean hasNewHtml = html != null && !html.equals(lastBadHtml);
		return hasNewHtml;
	}

	/**
	 * The group id names the action and the item id carries the list position;
	 * onContextItemSelected decodes both. The track-info entry is added only when the item exists,
	 * and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu cm, int position) {
		if (playlist == null || playlist.isValidIndex(position) == false) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			cm.setHeaderTitle(item.title);
			cm.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			cm.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) {
			cm.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundAllowed) {
			cm.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed) {
			cm.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			cm.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private boolean isCachedFile(String path) {
		// Requires a bound cache service and a non-empty name, and checks that the file exists at
		// the service's cache path.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Hands a new playlist to the service while keeping the playing track. If the service's
	 * playlist neither matches the current one nor is the same as the new one, it returns without
	 * touching the service. Otherwise the service's current index is kept when it still points at
	 * the current item, and if not the item is looked up in the new list by identity and then by
	 * uri. The player state is also copied.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the currently playing track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 (item not found) is not applied, so the new playlist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// When the service has no playlist yet, this is the only step that runs.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes from the playlist's current index, or 0 when there is no playlist.
				int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				startPlayingIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", startIndex);
				startPlayingIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
				startService(startPlayingIntent);
				String tracker = buildEventName();
				String trackerCategory = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent startPlayingIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startPlayingIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent startPlayingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startPlayingIntent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it is playing this playlist;
			// otherwise only the local current index moves and the list redraws to show it.
			if (isPlayingCurrentPlaylist()) {
				Intent advanceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(advanceIntent);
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
			if (isPlayingCurrentPlaylist()) {
				Intent advanceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(advanceIntent);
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
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the resolved mode rather
			// than the playlist field alone.
			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
			// playlist or mode as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				// Do nothing
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 2 shows the track info; dismissing it with OK or back clears showingTrackInfo so
		// it is not restored after recreation.
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}

					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					}).create();
			break;
		}
		// Dialog 3 is the indeterminate wait shown during a lookup; cancelling it cancels the
		// running task and removes the dialog so the next showDialog(3) builds a fresh one.
		case 3: {
			ProgressDialog teeDialog = new ProgressDialog(this);
			dialog = teeDialog;
			teeDialog.setMessage(getString(R.string.getting_track_info));
			teeDialog.setIndeterminate(true);
			teeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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

	/**
	 * Runs before every show. For dialog 2 it copies the trackInfo fields into the views, hiding
	 * each section whose text is empty. For dialog 3 it starts the lookup for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
				titleView.setText(title);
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
			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
					// The scroll is posted because the new text has not been laid out yet;
					// scrolling immediately would clamp against the old content height.
					final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (a != null) {
						a.post(new Runnable() {

							@Override
							public void run() {
								a.scrollTo(0, trackInfoScrollY);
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
		} else if (id == 3) {
			// Dialog 3 was shown by the context menu or restored after recreation, and
			// pendingTrackInfoItem tells which item to look up.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams go through RemoteInfoTask unless their url failed before; assets and
				// files are read for tags by their own tasks.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						Radio192394TrackResolveListener listener = new Radio192394TrackResolveListener(this, item);
						RemoteInfoTask trackResolver = new RemoteInfoTask(listener);
						trackInfoTask = trackResolver;
						trackResolver.execute(new String[] { item.uri });
					} else {
						// A stream whose uri equals lastBadHtml skips the network and opens the
						// info dialog with no stream data.
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					TrackInfoCallback listener = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(final TrackInfo info) {
							// A null result turns every tag into null, so the title falls back to
							// the item's own title and the other sections hide.
							final String title = info != null ? info.title : null;
							final String artist = info != null ? info.artist : null;
							final String album = info != null ? info.album : null;
							final String year = info != null ? info.year : null;
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}

								});
							}
						}

					};
					if (item.isAsset()) {
						AssetInfoTask fileInfoTask = new AssetInfoTask(listener);
						trackInfoTask = fileInfoTask;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "F" and uri "a.mp3" open "F/a.mp3"; an empty folder leaves the uri
							// unchanged.
							String folder = playlist != null ? playlist.folder : "Radio192394/radio_playlist_37";
							// Prefix the playlist folder, if any
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							fileInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
						StreamInfoTask fileInfoTask = new StreamInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// closed on the next main-thread turn.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}

					});
				}
			}
		}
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
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position set in onCreateItemContextMenu; -1 means the item did
		// not come from that menu and goes to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			int position2 = position;
			int group = item.getGroupId();
			switch (group) {
			case 1:
				if (ringtoneAllowed) {
					// Groups 1 to 3 first make sure system settings can be written, then ask for
					// storage permission, and only then set the tone.
					if (canWriteSettings()) {
						requestPermissionThenSetRingtone(1, position2);
					} else {
						requestWriteSettingsThenSetRingtone(1, position2);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSetRingtone(2, position2);
					} else {
						requestWriteSettingsThenSetRingtone(2, position2);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						requestPermissionThenSetRingtone(3, position2);
					} else {
						requestWriteSettingsThenSetRingtone(3, position2);
					}
				}
				break;
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem itemToShare = playlist.getItem(position);
						if (itemToShare != null) {
							// Sharing an item builds the same text as the toolbar share, falling
							// back to the app name when the built text is empty.
							String msgText = buildNowPlayingText(itemToShare);
							if (msgText.length() == 0) {
								msgText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msgText);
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
			case 6:
				if (playlist != null) {
					AudioItem itemToShare = playlist.getItem(position);
					if (itemToShare != null) {
						// The item is stored before showDialog(3), because onPrepareDialog for
						// that dialog reads it to start the lookup.
						pendingTrackInfoItem = itemToShare;
						showDialog(3);
					}
				}
				break;
			// Download then play. It builds a play intent for this position and playlist, plus a
			// pending load intent so the service can reload the saved playlist, then gives the
			// download either to the bound cache service or to a DOWNLOAD start intent. Fresh
			// request codes from RequestCodes.next keep these pending intents from being merged
			// with earlier ones.
			case 11: {
				if (playlist != null) {
					AudioItem itemToDownloadAndPlay = playlist.getItem(position);
					if (itemToDownloadAndPlay != null && itemToDownloadAndPlay.isDownloadable() && !itemToDownloadAndPlay.type.isLiveStream()) {
						int pendingIntentId = RequestCodes.next();
						Playlist teeDownloadPlaylist = playlist;
						String title = itemToDownloadAndPlay.title;
						Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						if (teeDownloadPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", teeDownloadPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192394_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
						}
						Intent loadIntent = Radio192394_PlaylistManager.createLoadIntent(this, "Radio192394_playlist.json");
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(itemToDownloadAndPlay.uri, false, true, pendingIntent);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", itemToDownloadAndPlay.uri);
								serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download only: queued directly when the cache service is bound, otherwise requested
			// through a start intent with AUTOPLAY false. Live streams and non-downloadable items
			// are ignored.
			case 12: {
				AudioItem itemToDownload = null;
				if (playlist != null) {
					itemToDownload = playlist.getItem(position);
					if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", itemToDownload.uri);
							serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
							startService(serviceIntent);
						} else {
							audioCacheService.enqueueDownload(itemToDownload.uri);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem itemToCancel = playlist.getItem(position);
					if (itemToCancel != null) {
						audioCacheService.cancelDownload(itemToCancel.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(position);
				String tracker = buildEventName();
				String trackerCategory = getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the service's
			// playlist; any other row is ignored.
			case 16:
				if (audioService != null && playlist != null) {
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (playlistIsPlaying) {
						boolean replacePlaylist = false;
						audioService.playerType = 3;
						audioService.setAutoPlay(replacePlaylist);
						Intent startPlayingIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startPlayingIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (playlistIsPlaying) {
						boolean replacePlaylist = false;
						audioService.playerType = 3;
						audioService.setAutoPlay(replacePlaylist);
						Intent startPlayingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startPlayingIntent);
					}
				}
				break;
			// Resets saved progress to 0. For the current track the live player position resets as
			// well, while other rows only have their cache record cleared, which needs the cache
			// service.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (playlistIsPlaying) {
						boolean replacePlaylist = false;
						audioService.playerType = 3;
						audioService.setAutoPlay(replacePlaylist);
					}
					boolean updateList = false;
					if (playlistIsPlaying) {
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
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
			case 19:
				if (playlist != null) {
					AudioItem itemToDelete = playlist.getItem(position);
					if (itemToDelete != null) {

						// Deletion runs directly on the bound cache service, or otherwise through
						// a DELETE start intent to the same service.
						if (audioCacheService == null) {
							Intent serviceIntent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", itemToDelete.uri);
							startService(serviceIntent);
						} else {
							audioCacheService.deleteCache(itemToDelete.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share shows as a toolbar icon only when allowed; otherwise it is removed from the menu.
		if (shareActionAllowed) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A progress request that came
		// before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		// Repeat items need a playlist to report success; the shuffle items change the mode but
		// leave ok false, so the superclass still sees them.
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatModeSetting = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatModeSetting, null);
				ok = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatModeSetting = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatModeSetting, null);
				ok = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatModeSetting = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatModeSetting, null);
				ok = true;
			}
			break;
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffleModeSetting = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleModeSetting, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleModeSetting = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleModeSetting, null);
			break;
		case R.id.refresh: {
			// The scroll position is saved before expanding, so the rebuilt list can return to the
			// same row.
			saveScrollPosition();
			startPlaylistExpand();
			ok = true;
			String tracker = buildEventName();
			String trackerCategory = getActivityTitleForAnalytics();
			break;
		}
		case R.id.share: {
			String msgText = "";
			// The share text prefers the service's now-playing text (the no_track placeholder is
			// never shared), then appends the uri of a remote current item. Without a service
			// track it falls back to the playlist's current item.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					msgText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.isRemote()) {
						if (msgText.length() > 0) {
							msgText += " ";
						}
						msgText += item2.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msgText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (msgText.length() == 0) {
				msgText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msgText);
			startActivity(intent);
			ok = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent startPlayingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startPlayingIntent);
			}
			ok = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ok = true;
			break;
		}
		boolean result = ok || super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192394_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Returns from the system write-settings screen. If access is now granted and a tone
		// request is still pending, it resumes at the permission step; otherwise the pending
		// request is dropped.
		case WRITE_SETTINGS_CODE:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					requestPermissionThenSetRingtone(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio192394_activity_title);
		// The player controls come from a ViewStub, so the play, pause and stop buttons exist only
		// after this inflate and are looked up afterwards.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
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
		if (themeIndex == -1) {
			themeIndex = AppUtils.getStationId(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the track-info texts, dialog flags and title saved by onSaveInstanceState,
		// using the same keys.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Fresh launches play the first track automatically. For example, a launcher start gives
		// true, while a start from the notification or a recreation gives false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is already busy, no second load is started. A fresh start only
		// recomputes expandability, and the refresh progress is shown if an expansion is running.
		boolean cachedListLoaded = Radio192394_PlaylistManager.isLoading(this);
		if (cachedListLoaded) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192394_track_types, R.array.Radio192394_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192394_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		} else {
			// Expandable lists go through the manager's saved file; fixed lists are built directly
			// from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192394_track_types, R.array.Radio192394_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload a saved playlist of up to a day old unless track info is being restored
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder teePlaylistExpander = new Playlist.PlaylistBuilder(this);
				teePlaylistExpander.folder = "Radio192394/radio_playlist_37";
				teePlaylistExpander = teePlaylistExpander.fromResources(this, R.array.Radio192394_track_files, R.array.Radio192394_track_titles, R.array.Radio192394_track_descriptions, R.array.Radio192394_track_types);
				teePlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				teePlaylistExpander.shuffleMode = resolveShuffleMode();
				teePlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
				teePlaylistExpander.id = getClass().getName();

				playlist = teePlaylistExpander.build();
				refreshList();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Toolbar colours start from the theme; onToolbarSwatchReady repaints them if a swatch
		// arrives later.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchTitleLabelColor, int toolbarSwatchBodyTextColor) {
		// -1 means the swatch had no title colour, so the controls keep their background.
		if (toolbarSwatchTitleLabelColor != -1) {
			toolbarColor = toolbarSwatchTitleLabelColor;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarSwatchBodyTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDestroy() {
		// Cancels any lookup so its callback cannot post dialog work to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinkHelper.stop();
		super.onDestroy();
	}

	/**
	 * When coming back to the screen, a playlist last reported as EXPANDED is expanded again, and
	 * a SAVED one is reloaded if it is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192394_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so refreshList can restore it later.
		saveScrollPosition();
		retainingInstance = false;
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
	protected boolean isParentReachable() {
		boolean isParentReachable = parentChecker.isReachable(this, "material");
		return isParentReachable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A lookup in progress is saved so the recreated activity still knows which item it was
		// fetching.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the info dialog is meant to be showing;
		// otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingRingtoneType carries the list position recorded before the prompt. Pending state is
	 * cleared for every request code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// The START action binds without asking for playback, and bindPending prevents a second
		// bind while the first is still outstanding.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startPlayingIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
			startPlayingIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(startPlayingIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop nulls the fields, so
		// each receiver is registered at most once per start.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * maxAge tells the manager how old a saved playlist may be; this file passes 0 or 86400000.
	 * PLAYLIST_NOT_LOADED answers when no saved playlist qualifies.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192394.PlaylistManager.action.LOAD", null, this, Radio192394_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192394_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Expandable playlists are written back on every stop unless the manager is already
		// saving.
		if (playlistExpandable) {
			if (!Radio192394_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// The cache sync is cancelled, so its background walk stops at the next item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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
		// The cached views are dropped, so the next start looks them up again and updatePlaybackUi
		// refreshes the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
