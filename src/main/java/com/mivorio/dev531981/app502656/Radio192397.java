/*
 * Shows a fixed radio playlist in a list and drives playback through a bound AudioService, with an
 * AudioCacheService for downloads. The playlist is built straight from resource arrays in
 * onCreate, or, when it is expandable, requested from the playlist manager service; its LOADED and
 * EXPANDED broadcasts install it, sync it with the service and refresh the list. onStart binds the
 * service and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so the two must stay paired. Player controls, options and context menus
 * turn into intents to the audio, cache and ringtone services. A two-step managed dialog runs an
 * async info lookup and then shows the result.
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

public class Radio192397 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	/**
	 * Intent extra holding a playlist index to play once the playlist and the service are both
	 * ready; onCreate reads it only on a fresh start, so a recreated activity does not restart
	 * playback.
	 */
	private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";
	
	
	private int toolbarColor;
	/**
	 * -1 means not yet set; onCreate fills it from AppUtils.getStationId, and the share paths pass
	 * it to AppUtils.getAppName for the fallback message.
	 */
	int themeColorIndex = -1;
	
	private static boolean adsEnabled = true;
	
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate;
	 * SAVED_GETTING_TRACK_INFO holds the pending AudioItem parcelable rather than a flag, and its
	 * presence means a lookup was under way.
	 */
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	
	/**
	 * Ids for the managed showDialog mechanism: 3 is the progress dialog whose preparation starts
	 * the info lookup, and 2 shows the finished result from the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Keys in this activity's own preferences, written by saveListPosition next to "listIndex".
	 */
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	
	private AudioService audioService;	// Will be non-null when we're bound to the AudioService.
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection; where it is null, the context menu actions fall back to starting
	 * AudioCacheService with intents that carry the same request as extras.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a sync pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The item whose info is being looked up; non-null while dialog 3 is in progress, and saved
	 * across recreation so onCreate knows a lookup was running.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	
	/**
	 * True while dialog 2 should be on screen; its OK button and cancel clear it, and
	 * onPrepareDialog fills the views only while it is true.
	 */
	boolean trackInfoShowing;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared against live stream URIs by differsFromLastHtml; a match skips the remote lookup.
	 * Being volatile, a write from any thread is seen by the UI thread that reads it.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Which sound type (1 to 3) and which playlist index wait for a permission or settings grant;
	 * -1 means none, and every outcome path resets both.
	 */
	private int pendingRequestCode = -1, pendingItemId = -1;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * playlistExpandable marks a playlist owned by the playlist manager, which drives saving in
	 * onStop and reloading in onRestart; autoPlayPending is a fresh launch not from a notification
	 * and is consumed once; configChanging is set while the instance is retained and cleared in
	 * onPause.
	 */
	private boolean playlistExpandable, autoPlayPending, configChanging;
	
	// These get set in the applyToolbarColors method.
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	private AdLoader cacheNotifier;
	
	/**
	 * refreshPending records a refresh animation asked for before the menu item existed, replayed
	 * by onCreateOptionsMenu; refreshNeeded decides whether the refresh item stays in the menu.
	 */
	private boolean refreshPending, refreshNeeded;
	
	private Playlist playlist;
	
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice and
	 * onStop still unbinds when the connection callback has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * These flags gate both the context menu entries and their handling in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;
	
	/**
	 * Toggled by progressTicker on each tick to blink the time display.
	 */
	private boolean progressBlinkOn = false;
	
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Index from the launch intent still to be played, or -1; cleared by whichever of refreshList
	 * or onServiceConnected consumes it first.
	 */
	private int autoPlayTrackIndex = -1;

	
	/**
	 * Runs when the bind from onStart or playTrack completes; it reconciles this activity's
	 * playlist with the service's and performs any pending auto play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; get() may yield null, which is why
			// the following steps check audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			updatePlayerUi();
			
			// Paused on our playlist: start the blinking time display so the paused state shows.
			if (audioService != null && isPlayingOwnPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressTicker != null) progressTicker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist takes ours without auto play; when it already holds
				// the same playlist, ours is replaced by the service's copy so its current index,
				// shuffle and repeat settings win, and the adapter is pointed at it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {  // Match the playlists: trust the service's mode and repeat mode.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				
				// && binds tighter than ||, so this is stopped, or paused on a different playlist.
				// Example: paused on another activity's list gives true, paused on ours gives
				// false, so the user's paused track is not replaced.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingOwnPlaylist();
				// Was this from a track selected in the list?
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Start from the first item in the playlist.
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// On connect the cache service is pointed at its working file name and this activity's
			// own cache file is merged in.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio192397_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache notifier is dropped along with the connection.
			cacheNotifier = null;
		}
	};
	
	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, comma-separated;
	 * for example title "Song", no album, artist "X", year "1999" gives "Song (X, 1999)". Remote
	 * items get a space and their URI appended; with no title the raw URI is used, and a null item
	 * leaves an empty name. The result is wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String trackItemTitle = "";
		
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemAlbum = audioItem.album;
				String itemArtist = audioItem.artist;
				String itemYear = audioItem.year;
				
				boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
				boolean haveYear = itemYear != null && itemYear.length() > 0;
				
				String info = itemTitle;
				if (haveAlbum || haveArtist || haveYear) {
					info += " (";
					
					if (haveAlbum) {
						info += itemAlbum;
						if (haveArtist) {
							info += ", " + itemArtist;
						}
						if (haveYear) {
							info += ", " + itemYear;
						}
					} else if (haveArtist) {
						info += itemArtist;
						if (haveYear) {
							info += ", " + itemYear;
						}
					} else if (haveYear) {
						info += itemYear;
					}
					
					info += ")";
				}
				
				if (audioItem.isRemote()) {
					String streamTitle = "";
					// info holds at least the title here, so a space separates it from the URI.
					if (info.length() > 0) streamTitle += " ";
					streamTitle += audioItem.uri;		// URI of stream
					info += streamTitle;
				}
				
				trackItemTitle = info;
			} else {
				// No title: the URI stands in; if it is empty too, the name stays empty.
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0) {
					trackItemTitle = audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, trackItemTitle);
	}

	/**
	 * Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
	 * They map to the RingtoneManager types 1, 2 and 4.
	 */
	private void requestStorageAndSetSound(final int requestCode, int index) {
		// The pending values are stored first because the permission dialog and
		// onRequestPermissionsResult read them later. With the permission held the sound is set at
		// once; otherwise a rationale dialog or a direct request follows, and the answer arrives
		// in onRequestPermissionsResult with the same request code.
		pendingRequestCode = requestCode;
		pendingItemId = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Need to request permission.  See if we need to give a rationale:
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Any button other than the positive one drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio192397.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(msg, l, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Codes outside 1 to 3 set nothing but still clear the pending state.
			switch (requestCode) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}
	
	/**
	 * On M and later writing the system sound setting needs a grant from the settings screen; the
	 * positive button opens it with request code 50, and onActivityResult resumes with
	 * requestStorageAndSetSound once the grant is present.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemId = index;
		
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's entry.
						intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};
		showConfirmDialog(msg, l, cancelListener);
	}
	
	/**
	 * Have the PlaylistManager load the saved playlist file.
	 * 
	 * @param age	How old can the playlist be that we proceed without getting an updated file?
	 */
	private void loadPlaylist(final long age) {
		// age is in milliseconds; callers pass 0 or 86400000, which is one day. The manager
		// answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.action.LOAD", null, this, Radio192397_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192397_playlist.json");
		loadIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(loadIntent);
	}
	
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The task and item are cleared first so that a later cancel of the progress dialog finds
		// no task to stop.
		trackInfoTask = null;
		pendingTrackItem = null;
		// Interact with the GUI through a handler:
		if (mainHandler != null) {
			// The lookup listeners call this, so all dialog and view work is posted to the main
			// thread.
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					
					differsFromLastHtml(item.uri);
				}
			});
		}
	}
	
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// StreamInfo.empty() is compared by identity, so only that shared empty instance counts as
		// no info.
		if (info != null && info != StreamInfo.empty()) {
			String nl = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// The stream's current song goes under the item title, separated by a blank line.
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			
			// One line each for online status, current and unique listeners, peak, maximum and
			// bitrate.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ nl + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ nl + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are emptied so onPrepareDialog hides their sections for every
		// looked-up item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * The steps below serve the track-info helper classes. This one ends a lookup: no task is left
	 * to cancel and no item waits for its info.
	 */
	void hideTrackInfoProgress() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}
	
	/**
	 * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the trackInfo
	 * fields each time it is shown.
	 */
	void updateTrackInfoTextViews() {
	}
	
	/**
	 * Readies dialog 2 for a new track: its info is shown from the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// The playlist here and the one recorded on the service both get the new mode setting.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		Playlist playlistCopy = audioService != null ? audioService.getPlaylist() : null;
		if (playlistCopy != null) {
			playlistCopy.shuffleMode = shuffleMode;
		}
		
		// Use the preferences to save it, so it will be available next time.
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Saved under PLAYLIST_MODE, which getPlaylistMode reads first; commit writes
				// synchronously before returning.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service is told through setRepeatMode, while the local playlist field is set
		// directly.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// Use the preferences to save it, so it will be available next time.
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Saved under REPEAT_MODE in the shared audio settings file; a toast confirms only
				// when text is given.
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and switches on which; the cancel listener covers
		// back and outside taps, which no button reports.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service plays this activity's playlist; otherwise
		// play shows, for example while the service plays another list.
		boolean showPause = playing && isPlayingOwnPlaylist();
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isCachedFileAvailable(String filename) {
		// False without a cache service or a name; otherwise checks that the file at the service's
		// cache path for that name exists.
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachePath(filename)).exists();
	}
	
	private boolean differsFromLastHtml(String uri) {
		// False for a null URI, so such a live stream skips the remote lookup and shows empty
		// info.
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	private static String getEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * This method launches the PlaylistManager service, that will "expand" the playlist
	 * from the track resource arrays.
	 */
	private void reloadPlaylist() {
		// Registers a skeleton playlist (folder, modes, id from the class name) with the manager,
		// then asks it to expand the resource arrays and save the result to the JSON file. The
		// refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		Intent expandIntent = new Intent("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192397_PlaylistManager.class);
		
		// Initialize the static playlist with info available at this level:
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio192397/radio_playlist_40";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio192397_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// Add the array resource IDs:
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192397_track_files);
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192397_track_titles);
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192397_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192397_track_types);
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192397_playlist.json");
		
		expandIntent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// Present the progress animation on the action bar.
		showRefreshAction();
	}
	
	/** If the playlist changes, we need to update the list in the UI and possibly start playback. */
	private void refreshList() {
		// Without a list view there is nothing to fill, and auto play is left for
		// onServiceConnected.
		if (recyclerView == null) return;
		
		// Attach a new adapter to the recycler:
		if (recyclerView.getAdapter() == null) {
			// This will fill the list with the current playlist:
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192397));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		
		// Position is restored after the adapter holds the new playlist, so the saved index refers
		// to its rows.
		restoreListPosition();
		
		// Start playback if the service is stopped, or paused on a different playlist.
		if (playlist != null && audioService != null) {
			// The same rule as onServiceConnected: play the requested index, or the first track,
			// only when the service is stopped or paused on another playlist. If the service is
			// not bound yet, the pending state is kept for onServiceConnected.
			if (autoPlayTrackIndex >= 0) {
				boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !ours) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Nothing requested: return without touching autoPlayPending.
				if (!autoPlayPending) return;
				boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !ours) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/** A convenience method to access the shared preferences of the audio activities. */
	private SharedPreferences getSettingsPrefs() {
		// A fixed file name rather than getPreferences, so the shuffle and repeat settings live in
		// one file under that name instead of per activity.
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * @return The shuffle mode, which defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Order of sources: the saved preference, then the current playlist, then the service,
		// then SEQUENTIAL. valueOf throws IllegalArgumentException if the saved name matches no
		// constant.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSettingsPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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
	
	/** Scrolls the list to the position saved by saveListPosition. */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top row when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 comes back when no row is fully visible, for example an empty list, so the top
			// row is saved instead.
			if (index == -1) {
				index = 0;
			}
			
			// Save it to preferences so we can scroll to it next time.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs != null ? prefs.edit() : null;
			if (edit != null) {
				edit.putInt("listIndex", index);
				if (playlist != null) {
					// The playlist's player state and current index are stored with the scroll
					// position.
					edit.putString(PLAYER_STATE_PREF, playlist.playerState.name());
					edit.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}
	
	private boolean isPlayingOwnPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before M no runtime grant exists for system settings, so writing counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as phone-capable.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/** Checks if external storage is available to read and write. */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------------------------*
	 *  Content view methods.
	 *-----------------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		String currentActivityTitle = getString(R.string.Radio192397_activity_title);
		return currentActivityTitle;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		// The parent check is made against "material".
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*-----------------------------------------------------------------------------------------------------------------------------------------*
	 *  Activity lifecycle methods.
	 *-----------------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio192397_activity_title);
		
		// The controls stub becomes radio_controls; NO_ID leaves the inflated root with the id
		// from its own layout, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows do not change the list's size, which lets the recycler skip relayout on item
		// changes.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColorIndex == -1) themeColorIndex = AppUtils.getStationId(this);
		
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restores the track-info fields so a showing or pending dialog can be rebuilt, plus
			// the status line, refresh flags and expandability.
			trackInfoShowing = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
			refreshNeeded = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}
		
		// If we were launched from a notification, we shouldn't autoplay.
		final Intent i = getIntent();
		boolean launchedFromNotification = false;
		if (i != null) {
			// Auto play index and notification flag come only from the launching intent; a
			// recreated activity has savedInstanceState and gets -1.
			autoPlayTrackIndex = savedInstanceState == null ? i.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1) : -1;
			launchedFromNotification = i.getBooleanExtra("fromNotification", false);
		}
		// Auto play only on a fresh start that did not come from the notification.
		autoPlayPending = savedInstanceState == null && !launchedFromNotification;
		
		// The manager is idle, so this activity starts the work: an expandable playlist is loaded
		// from file with age 0 while track info is pending or showing and one day otherwise, and a
		// fixed playlist is built here.
		if (!Radio192397_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192397_track_types, R.array.Radio192397_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				boolean keepOrGettingTrackInfo = gettingTrackInfo || trackInfoShowing;
				loadPlaylist(keepOrGettingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio192397/radio_playlist_40";
				// fromResources returns the builder to keep using, so its result replaces the
				// local.
				builder = builder.fromResources(this, R.array.Radio192397_track_files, R.array.Radio192397_track_titles, R.array.Radio192397_track_descriptions, R.array.Radio192397_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				
				// Fill an adapter with our playlist and attach it to this list.
				refreshList();
			}
		} else {
			// The manager is already busy, so its broadcast will bring the playlist; expandability
			// is computed only on a fresh start because a restore already read it from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192397_track_types, R.array.Radio192397_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio192397_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation at creation is kept in displayRotation.
			displayRotation = display.getRotation();
		}
		
		// 0xffffffff is the sentinel applyToolbarColors reads as use the theme's default colors.
		applyToolbarColors(0xffffffff);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The bind carries player type 3, the same value written to audioService.playerType
		// throughout this class.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// all three, keeping registrations balanced across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		
		updatePlayerUi();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only a manager-owned playlist is refreshed: EXPANDED status triggers a new expansion,
		// SAVED a load that accepts a file up to one day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192397_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Position and player state are saved whenever the activity leaves the foreground.
		saveListPosition();
		configChanging = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettings uses; with the grant present the sound chain
		// resumes, and if storage permission is still needed the pending values wait for that
		// answer.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestStorageAndSetSound(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 mirror requestStorageAndSetSound and use the stored pendingItemId; any
		// other code goes to the superclass, and the pending state is cleared after every result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state.
		super.onSaveInstanceState(savedInstanceState);
		
		// Stored only when non-null, so onCreate's getParcelable returns null and no lookup is
		// assumed.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, trackInfoShowing);
		// The scroll offset is read from the live dialog view only while it shows; otherwise the
		// last stored value is not saved.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, refreshPending);
		savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, refreshNeeded);
		savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// The playlist is handed back to the manager unless it is already saving or expanding.
		if (playlistExpandable && !Radio192397_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds whether or not the connection has arrived, then resets both flags so the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// View references are dropped so they are looked up again; trackTitleView being null also
		// makes updatePlayerUi refresh the title.
		trackTitleView = null;
		seekBar = null;
		
		// The refresh animation is collapsed and its pending replay dropped; onCreate shows it
		// again if the manager is still expanding.
		hideRefreshAction();
	}
	
	@Override
	public void onDestroy() {
		// The lookup task is cancelled so its listener does not post a dialog to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		
		// progressTicker is created with the instance, so it can be stopped here without a check.
		progressTicker.stop();
		super.onDestroy();
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------------------------*
	 * Dialogs
	 *-----------------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate progress shown while a lookup runs; cancelling it cancels the task,
			// forgets the item and removes the dialog so the next show creates a fresh one.
			final ProgressDialog progDialog = new ProgressDialog(this);
			dialog = progDialog;
			progDialog.setMessage(this.getString(R.string.getting_track_info));
			progDialog.setIndeterminate(true);
			progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (Radio192397.this.trackInfoTask != null) {
						Radio192397.this.trackInfoTask.cancel(true);
						Radio192397.this.trackInfoTask = null;
						Radio192397.this.pendingTrackItem = null;
						Radio192397.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						trackInfoShowing = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						trackInfoShowing = false;
					}
				})
				.create();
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

		// Filled on every showing from the trackInfo fields; each optional section shows its
		// heading, divider and text only when its text is non-empty.
		if (id == DIALOG_TRACK_INFO) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView viewTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (viewTitle != null) {
					viewTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView viewArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (viewArtistHeading != null) viewArtistHeading.setVisibility(View.VISIBLE);
					if (viewArtistLine != null) viewArtistLine.setVisibility(View.VISIBLE);
					if (viewArtistText != null) {
						viewArtistText.setText(trackInfoArtist);
						viewArtistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewArtistHeading != null) viewArtistHeading.setVisibility(View.GONE);
					if (viewArtistLine != null) viewArtistLine.setVisibility(View.GONE);
					if (viewArtistText != null) viewArtistText.setVisibility(View.GONE);
				}
				
				View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView viewAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (viewAlbumHeading != null) viewAlbumHeading.setVisibility(View.VISIBLE);
					if (viewAlbumLine != null) viewAlbumLine.setVisibility(View.VISIBLE);
					if (viewAlbumText != null) {
						viewAlbumText.setText(trackInfoAlbum);
						viewAlbumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewAlbumHeading != null) viewAlbumHeading.setVisibility(View.GONE);
					if (viewAlbumLine != null) viewAlbumLine.setVisibility(View.GONE);
					if (viewAlbumText != null) viewAlbumText.setVisibility(View.GONE);
				}
				
				View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View viewYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView viewYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (viewYearHeading != null) viewYearHeading.setVisibility(View.VISIBLE);
					if (viewYearLine != null) viewYearLine.setVisibility(View.VISIBLE);
					if (viewYearText != null) {
						viewYearText.setText(trackInfoYear);
						viewYearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewYearHeading != null) viewYearHeading.setVisibility(View.GONE);
					if (viewYearLine != null) viewYearLine.setVisibility(View.GONE);
					if (viewYearText != null) viewYearText.setVisibility(View.GONE);
				}
				
				View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView viewShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (viewShoutcastHeading != null) viewShoutcastHeading.setVisibility(View.VISIBLE);
					if (viewShoutcastLine != null) viewShoutcastLine.setVisibility(View.VISIBLE);
					if (viewShoutcastText != null) {
						viewShoutcastText.setText(trackInfoShoutcast);
						viewShoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewShoutcastHeading != null) viewShoutcastHeading.setVisibility(View.GONE);
					if (viewShoutcastLine != null) viewShoutcastLine.setVisibility(View.GONE);
					if (viewShoutcastText != null) viewShoutcastText.setVisibility(View.GONE);
				}
				
				View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView viewDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (viewDescriptionHeading != null) viewDescriptionHeading.setVisibility(View.VISIBLE);
					if (viewDescriptionLine != null) viewDescriptionLine.setVisibility(View.VISIBLE);
					if (viewDescriptionText != null) {
						viewDescriptionText.setText(trackInfoDescription);
						viewDescriptionText.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after layout, when the restored offset
						// can be applied.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio192397.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (viewDescriptionHeading != null) viewDescriptionHeading.setVisibility(View.GONE);
					if (viewDescriptionLine != null) viewDescriptionLine.setVisibility(View.GONE);
					if (viewDescriptionText != null) viewDescriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing dialog 3 is what starts a lookup, so each showing starts a new task. Live
			// streams use RemoteInfoTask unless their URI matches lastBadHtml; other items use an
			// asset or stream task whose listener ends with showTrackInfo.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (differsFromLastHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						Radio192397TrackResolveListener remoteInfoTaskListener = new Radio192397TrackResolveListener(this, trackItem);
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoTaskListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					
					final Radio192397TrackInfoLoadListener trackInfoTaskListener = new Radio192397TrackInfoLoadListener(this, trackItem);
					
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskListener);
						trackInfoTask = assetInfoTask;
						try {
							String trackLocation = trackItem.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// "radio" and uri "a.mp3" open "radio/a.mp3".
							String playlistLocation = playlist != null ? playlist.folder : "Radio192397/radio_playlist_40";
							if (playlistLocation != null && !"".equals(playlistLocation)) {
								trackLocation = playlistLocation + "/" + trackLocation;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackLocation)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setTrackInfo(trackItem, null);
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// No pending item: close the progress dialog without a lookup.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/*-----------------------------------------------------------------------------------------------------------------------------------------*
	 * Initialize the contents of the Activity's options menu.
	 *-----------------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;
		// The share action stays only when showShareAction is set, pinned to the toolbar with its
		// icon.
		if (showShareAction) {
			item = menu.findItem(R.id.share);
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
		
		// The refresh item exists only for an expandable playlist; an animation requested earlier
		// is replayed now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) showRefreshAction();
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

	/*
	 * Called when an options menu item is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		Intent shareIntent;
		boolean changed = false;
		// Actions that return true consume the event; the shuffle cases leave changed false, so
		// the superclass also sees them.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;

		case R.id.refresh:
			// Position is saved before the reload so the list can return to it when the new
			// playlist arrives.
			saveListPosition();
			reloadPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			return true;
			
		case R.id.share:
			String msg = "";
			AudioItem item1;
			// The message comes from the service's now-playing text plus the link for a remote
			// item, otherwise from the playlist's current item; an empty result falls back to the
			// app name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, nowPlaying);
				}
				
				// If it's a stream, we need to append the link.
				item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isRemote()) {
					if (msg.length() > 0) msg += ' ';
					msg += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				item1 = playlist.getCurrentItem();
				msg = describeNowPlaying(item1);
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColorIndex));
			}
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			
			startActivity(shareIntent);
			return true;
			
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			break;
			
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				changed = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				changed = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				changed = true;
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			return true;
		}
		
		return changed || super.onOptionsItemSelected(item);
	}
	
	/*
	 * Runs on a background thread, so don't touch any view directly.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio192397 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlistNow = activity.playlist;
			boolean changed = false;
			
			if (playlistNow != null && activity.audioCacheService != null) {
				boolean cachingAllowed = NetworkState.isWifi();
				boolean downloadingAllowed = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null) {
					boolean serviceIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With the service on another playlist, an empty item stands in so no row
					// matches as current.
					AudioItem currentAudioItem = serviceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < count && !this.isCancelled(); ++itemIndex) {
						AudioItem audioItem = activity.playlist.getItem(itemIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean current = audioItem.isSameAs(currentAudioItem);
							
							if (activity.audioCacheService.isDownloaded(uri)) {
								// Update the file's cached state.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached item is demoted when not on Wi-Fi or when its file is
								// gone; a downloaded item not yet marked cached is promoted under
								// the same test, or reset to NONE.
								if (cacheItem.cached) {
									if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								// Restart interrupted downloads, and stop interrupted playback, if necessary.
								CacheItem.CacheState currentState = cacheItem.state;
								// Queued downloads restart only when downloading is allowed and
								// the item is a downloadable non-live track; rows left PLAYING or
								// STREAMING that are not the service's current item become
								// STOPPED.
								if (downloadingAllowed && currentState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!serviceIsPlaying || !current)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, and no change when
							// stopped.
							if (serviceIsPlaying && current) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cached flags are reconciled; playback states are
					// left as they are.
					int count = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < count && !this.isCancelled(); ++itemIndex) {
						AudioItem audioItem = activity.playlist.getItem(itemIndex);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			return changed;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The adapter is redrawn only when something changed and the task was not cancelled.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------------------------*
	 *  AudioListAdapter interface
	 *-----------------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public final void onItemClick(int index) {
		// Negative indexes come from rows without a valid position and are ignored.
		if (index < 0) return;
		
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Menu groups: 6 = track info, 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent shareIntent = null;
		Intent intent;
		
		// The item id carries the playlist index; -1 means the entry did not come from this list.
		int index = menuItem.getItemId();
		if (index == -1) return super.onContextItemSelected(menuItem);
		
		switch (menuItem.getGroupId()) {
		case 6: // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		case 1: // ringtone
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(1, index);
				} else {
					requestWriteSettings(1, index);
				}
			}
			return true;
		case 2: // notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(2, index);
				} else {
					requestWriteSettings(2, index);
				}
			}
			return true;
		case 3: // alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(3, index);
				} else {
					requestWriteSettings(3, index);
				}
			}
			return true;
		case 14:
		case 15: { // play now
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		case 11: { // cache, then play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Two distinct request codes keep the play and reload PendingIntents from
					// replacing each other, since a PendingIntent's identity includes its request
					// code.
					int requestCode = RequestCodes.next();
					
					Playlist audioServicePlaylist = playlist;
					String title = audioItem.title;
					final Intent cacheIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, this, AudioService.class);
					cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
					cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
					if (audioServicePlaylist != null) {
						cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", audioServicePlaylist.id);
					}
					
					cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX", Radio192397_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
					}
					
					final Intent refreshPlaylistIntent = Radio192397_PlaylistManager.createLoadIntent(this, "Radio192397_playlist.json");
					// The service gets a way to reload the playlist file through the manager.
					cacheIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), refreshPlaylistIntent, 0));
					
					final PendingIntent cachePlayIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
					
					if (cachePlayIntent != null) {
						// Play automatically once caching is complete.
						if (audioCacheService != null) {
							// The download carries the play intent so playback starts when caching
							// completes; without a bound cache service the same request goes as an
							// intent.
							audioCacheService.startDownload(audioItem.uri, false, true, cachePlayIntent);
						} else {
							Intent intent1 = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
							intent1.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", true);
							intent1.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY_INTENT", cachePlayIntent);
							startService(intent1);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		}
		case 12: { // cache now
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(audioItem.uri);
					} else {
						String filename = audioItem.uri;
						intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", filename);
						intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		}
		case 19: { // remove cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
					} else {
						intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		}
		case 13: { // cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		}
		case 16: { // pause
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		}
		case 17: { // stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		}
		case 18: { // erase
			// If the track is the audio service's current track, stop it first.
			if (audioService != null && playlist != null) {
				boolean stopped = false;
				// Erasing resets the service position when this index is its current track on our
				// playlist, and clears the stored progress in the cache; the list redraws if
				// either happened.
				boolean workingOnIt = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (workingOnIt) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					stopped = true;
				}
				
				if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
					stopped = true;
				}
				
				if (stopped) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		
		// Builds a text share from the selected row, with toasts when the playlist or the item is
		// missing.
		case 4: // share
			if (shareAllowed) {
				String msg = "";
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						msg = describeNowPlaying(item);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColorIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (shareIntent != null) startActivity(shareIntent);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}
	
	@Override
	protected void onToolbarSwatchReady(int c, int secondary) {
		// 0xffffffff means no swatch color, so the controls keep their background; the secondary
		// value is applied either way.
		if (c != 0xffffffff) {
			toolbarColor = c;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(secondary);
	}
	
	private void applyToolbarColors(int secondary) {
		// The sentinel picks the theme's primary color; any other value is used directly.
		// secondaryColor is then derived from it when the theme resource resolves, and the play,
		// pause and stop icons and the title and time text are tinted with primaryColor.
		if (secondary == 0xffffffff) {
			// Get the default color according to the theme.
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryColor = secondary;
		}
		
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView viewText = (TextView)findViewById(R.id.track_title);
		if (viewText != null) {
			viewText.setTextColor(primaryColor);
		}
		viewText = (TextView)findViewById(R.id.time_current);
		if (viewText != null) {
			viewText.setTextColor(primaryColor);
		}
		
		view = (ImageView)findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------------------------*
	 * Handles clicks on the player controls.
	 *-----------------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void onClick(View view) {
		
		Intent intent = null;
		if (view == null) return;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		String msgText;
		int viewId = view.getId();
		// Play hands our playlist to the service and starts at the playlist's current index, or 0
		// without a playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service plays our playlist, previous and next go to it; otherwise only the
			// local index moves and the list redraws to mark it.
			if (isPlayingOwnPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingOwnPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
			// saved mode.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				msgText = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				msgText = getString(R.string.audio_shuffle_is_off);
			}
			
			setPlaylistMode(shuffleMode, msgText);
		} else if (viewId == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
			// playlist or mode counts as OFF.
			repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				msgText = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				msgText = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				msgText = getString(R.string.repeat_is_off);
				break;
			default:
				return;
			}
			
			setRepeatMode(repeatMode, msgText);
		}
	}
	
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast is reused, so rapid taps replace its text instead of queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	private void setRingtone(final int index, final int ringtoneTypeCode) {
		if (playlist != null) {
			// Live streams cannot become a sound and a ringtone needs a phone-capable device;
			// otherwise SetRingtoneService gets the item, the playlist folder and the sound type.
			final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneTypeCode));
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				} else if (!isPhoneCapable() && ringtoneTypeCode == RingtoneManager.TYPE_RINGTONE) {
					String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeCode);
					startService(intent);
				}
			} else {
				String msg = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Checks that external storage is available before setting the sound.
	 */
	private void setAsSound(final int index, final int ringtoneTypeCode) {
		// External storage must be mounted before the ringtone service is started.
		if (isExternalStorageMounted()) {
			setRingtone(index, ringtoneTypeCode);
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneTypeCode));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTrackTitle(String itemTitle) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can restore the
		// line.
		statusText = itemTitle;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(itemTitle);
		}
	}

	private void playTrack(int index) {
		// The playlist's index is set first, then the item is read from the adapter, which must be
		// attached to the list.
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			// The play intent is sent as a start command; when the activity is not bound, the same
			// intent is then used to bind.
			Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			bindIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", index);
			startService(bindIntent);
			
			// Clearing the reference makes updatePlayerUi look the view up again and write the new
			// now-playing title.
			trackTitleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}
	
	private String getSoundTypeName(int ringtoneTypeCode) {
		int stringResId;
		switch (ringtoneTypeCode) {
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types used here have names; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneTypeCode);
		}
		return getString(stringResId);
	}
	
	private void showRefreshAction() {
		// Without the menu item yet, the request is remembered and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}
	
	String statusText;
	
	private void updatePlayerUi() {
		// Only a service playing our playlist updates these controls.
		if (audioService != null && isPlayingOwnPlaylist()) {
			boolean playing = audioService.hasTrack();
			if (playing) {
				// The title is set only when the view reference is unset, which onStop and
				// playTrack arrange.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int currentPosition = audioService.getPosition();
				// A position of -1 shows as 0:00.
				String timeStr = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
				setTimeText(timeStr);
				
				// Keep the time display moving:
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Starts the once-a-second progress updates while playing.
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void savePlaylist() {
		// The playlist is handed over through the manager's static slot, then the service writes
		// it to the JSON file.
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.action.SAVE", null, this, Radio192397_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", "Radio192397_playlist.json");
		final Playlist list = playlist;
		Radio192397_PlaylistManager.setCurrentPlaylist(list);
		startService(intent);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	private void setTimeText(String timeStr) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeStr);
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Receives broadcasts from the AudioService, so it can update the UI as the track position progresses.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingOwnPlaylist()) return;
			
			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (progressTicker != null && timeCurrentView != null) {
						progressTicker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Paused starts the blinking time display; Preparing, Playing and Stopped stop it
				// and leave the display visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressTicker != null) {
						progressTicker.start();
					}
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					if (progressTicker != null && timeCurrentView != null) {
						progressTicker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (progressTicker != null && timeCurrentView != null) {
						progressTicker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// On stop the title line is cleared unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				
				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position updates the seek bar when present and the time text in
					// both cases.
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playTrackTitle = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track; a non-empty one is blanked while the
				// service is stopped and the line is not already no_track.
				if (playTrackTitle == null || playTrackTitle.length() == 0) {
					playTrackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						playTrackTitle = "";
					}
				}
				setTrackTitle(playTrackTitle);
			} else if ("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				// Errors replace the title line with their message.
				String msg = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}
	
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every second while the service plays, posting on the seek bar
			// when one exists and on the time view otherwise; a position of -1 shows 0:00.
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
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
					position = audioService.getPosition();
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
	
	// Blinks the time display while paused.
	private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();
			// LOADED and EXPANDED install the manager's playlist, reset repeat to OFF, take
			// shuffle from preferences, sync it with the service and refresh the list; LOADED also
			// saves it back and refreshes the player UI.
			if ("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the new playlist to the service if it has none or already plays ours.
				boolean same = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist newPlaylist = Radio192397_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylist(playlist);
					
					refreshList();
					
					savePlaylist();
					
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlayerUi();
					
					if (audioService != null && isPlayingOwnPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressTicker != null) progressTicker.start();
						}
					}
				}
			} else if ("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: expand from the resource arrays instead.
				reloadPlaylist();
			} else if ("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean same = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist newPlaylist = Radio192397_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylist(playlist);
					
					refreshList();
					
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Expansion finished, so the refresh animation stops even when no playlist came
				// back.
				hideRefreshAction();
			} else if ("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev531981.app502656.Radio192397.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws if the status extra names no PlaylistStatus; only
					// ERROR_EXPANDING needs action, stopping the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Aligns the new playlist with the service before giving it the list. A service holding a
	 * different playlist is left untouched. For the same playlist with other content, the current
	 * track is carried over: the service's index if it still points at the playing item, otherwise
	 * the position of that item in the new list, found by item and then by URI.
	 */
	private void syncPlaylist(Playlist playlist2) {
		if (audioService != null && playlist2 != null) {
			int indexInService;
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist2)) {
						return;
					}
					// Match up the currently playing item.
					indexInService = servicePlaylist.getCurrentIndex();
					// Example: the service's index 4 no longer holds the playing track, so the
					// playing item is searched in playlist2, say found at 2, and playlist2 moves
					// to index 2.
					if (indexInService == -1 || !AudioItem.areSame(servicePlaylist.getItem(indexInService), audioService.getCurrentItem())) {
						AudioItem currentAudio = audioService.getCurrentItem();
						if (currentAudio != null) {
							indexInService = playlist2.indexOf(currentAudio);
							if (indexInService == -1) {
								// Match by URI.
								indexInService = playlist2.indexOfUri(currentAudio.uri);
							}
						} else {
							indexInService = -1;
						}
					}
					
					// An index that is -1 or out of range leaves playlist2's current index as it
					// was.
					if (playlist2.isValidIndex(indexInService)) {
						playlist2.setCurrentIndex(indexInService);
					}
				}
				
				// The player state is copied so the list shows the service's state for the new
				// playlist.
				playlist2.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(playlist2);
			audioService.playerType = 3;
		}
	}
}
