/*
 * Shows a radio station's playlist in a RecyclerView with play, pause and stop controls, drives
 * the bound AudioService with start-service intents and follows its state through local
 * broadcasts. onStart binds the playback service and registers three local receivers, and onStop
 * unbinds and unregisters them, so UI syncing with the service happens only between those calls.
 * The playlist is either built straight from resource arrays or, when expandable, obtained from
 * Radio192407_PlaylistManager through LOAD, EXPAND and SAVE intents whose results come back to
 * PlaylistManagerReceiver. Context menu actions set a track as a ringtone, notification or alarm
 * sound after write-settings and storage permission steps, or share, download, cache or show a
 * track info dialog filled by background lookups. Shuffle and repeat choices are kept in a shared
 * preferences file and copied onto both the activity's playlist and the service's.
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
 * Acts as click listener for the player buttons and, through refreshPlaylistAdapter, as the item
 * click and context menu listener of its own AudioListAdapter.
 */
public class Radio192407 extends MivorioActivity 
				implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * File name handed to the playlist manager for LOAD, EXPAND and SAVE, and inside the reload
	 * intent attached to stream-and-cache play requests.
	 */
	private static final String PLAYLIST_FILENAME = "Radio192407_playlist.json";
	/**
	 * Folder set on every playlist built here; also the fallback asset folder when an asset's
	 * track info is read while no playlist exists.
	 */
	private static final String PLAYLIST_NAME = "Radio192407/radio_playlist_49";
	/**
	 * 24 * 60 * 60 * 1000 ms, the max age passed when loading the saved playlist file.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; 3 is the progress
	 * dialog whose preparation starts the info lookup, 2 shows the result.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Request codes 1 to 3 serve both as runtime permission request codes and as the selector of
	 * which sound type to set once permission is granted.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Result code of the system write-settings screen; kept apart from 1 to 3 so onActivityResult
	 * can tell it from them.
	 */
	private static final int WRITE_SETTINGS_ACTIVITY_REQUEST_CODE = 50;

	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getStationId; the share texts pass it to
	 * AppUtils.getAppName.
	 */
	int iconResId = -1;

	/**
	 * These two hold a sound request across the permission dialog, the system settings screen and
	 * the permission result; -1 means none is pending, and every path that finishes or drops the
	 * request resets both together.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new shuffle or repeat message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound is set by the connection callback; bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice and onStop still unbinds when the connection has
	 * not completed yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Context menu entries for setting sounds and sharing are added, and their selections acted
	 * on, only while the matching flag is true.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean showShareAction = false;

	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and carried through
	 * the instance state.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Flipped by each run of the blink runnable, so successive runs alternate the time text
	 * between shown and hidden.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Built on the thread creating the activity; task callbacks post dialog changes through it so
	 * they run there.
	 */
	private final Handler handler = new Handler();
	private boolean retainedInstance;
	private int lastRotation = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	
	/**
	 * Null until onServiceConnected reads it from the binder, and cleared again in onDestroy;
	 * every use checks for null.
	 */
	private AudioService audioService;
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is read from the binder's serviceRef; later code allows it to
			// be null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			
			// A service paused on this same playlist makes the time text blink as the pause cue.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			
			// Reconciles the two playlists: an empty service gets ours, and a service already
			// holding the same playlist lends us its instance so both share the current index and
			// player state.
			if (playlist != null && audioService != null) {
				// Make sure we are up-to-date with whatever the playback service is playing
				Playlist pl = audioService.getPlaylist();
				if ((pl == null) || (pl.size() == 0)) {
					// Playback service has no playlist set yet
					audioService.setPlaylist(playlist);
					// Player type 3 goes with every playlist or play request this class hands to
					// the service.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Adopting the service's object rather than pushing ours keeps the track the
					// service is on; the adapter is rebound so rows reflect that instance.
					if (playlist.isSamePlaylist(pl)) {
						playlist = pl;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				}

				// Auto play only when the service is idle or paused on another playlist; a track
				// paused on this playlist is not restarted just because the screen was opened.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !isPlayingPlaylist());
				// A track index from the launching intent wins over the generic first-track auto
				// play; both flags are cleared so either happens at most once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Set only on a fresh launch that did not come from the notification; plays track
				// 0 under the same idle check.
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag drops; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.loadAndMerge("Radio192407_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	private View trackInfoView;
	
	// Track info dialog persistent info
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched while the progress dialog shows; saved as a parcelable and
	 * cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream uri equal to this value skips the remote lookup in onPrepareDialog and shows
	 * empty info; kept in the instance state under LastBad7Html.
	 */
	volatile String lastBadHtml;
	
	// Cache management
	private String statusText;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheLoader cacheLoader;
	private PlaylistCacheTask cacheTask;

	/**
	 * True on a fresh launch not from the notification, until an auto play check runs with a bound
	 * service and a playlist.
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager;
	 * decides loading and saving in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Each run of the timer toggles the visibility of the current time text, giving the
	 * paused-track blink.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipped after applying, so the next run applies the opposite state.
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reads the service position into the seek bar and time text, then reposts itself one second
	 * later only while the service is playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// -1 means the service has no position; the time then reads 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				// Repost to run once every second
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				// Repost to run once every second
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Builds the share and info text: the title plus whichever of album, artist and year exist in
	 * parentheses, the uri after it for remote items, or the uri alone when there is no title. For
	 * title Song, album A, no artist and year 1999 this gives Song (A, 1999), which is then placed
	 * into the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String desc = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				// The parentheses appear only when at least one of the three extra fields is
				// non-empty, so a bare title gets none.
				if (hasAlbum || hasArtist || hasYear) {
					desc = title + " (";
					if (hasAlbum) {
						desc += album;
						if (hasArtist) {
							desc += ", " + artist;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasArtist) {
						desc += artist;
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				} else {
					desc = title;
				}
				// Remote items carry their address after the text, separated by one space.
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				// An item without a title is described by its uri; with neither, an empty text
				// goes into the format string.
				String filename = item.uri;
				if ((filename != null) && (filename.length() > 0)) {
					desc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio192407_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && isRingtoneSupported()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * One preference file holds PLAYLIST_MODE and REPEAT_MODE, written by setPlaybackOrder and
	 * setRepeatMode.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev531981.app502656.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Order of precedence: saved preference, then this playlist, then the service's mode, then
	 * SEQUENTIAL. The saved text must be a ShuffleMode name, which holds for values written with
	 * name() in setPlaybackOrder.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", null);
			if (saved != null) {
				order = Playlist.ShuffleMode.valueOf(saved);
			}
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Updates this playlist and the service's (which may be the same object), persists the choice
	 * with a synchronous commit, and shows the message only when one is given.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode newOrder, String optionalToastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = newOrder;
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = newOrder;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newOrder.name());
				editor.commit();
			}
		}
		if ((optionalToastMsg != null) && (optionalToastMsg.length() > 0)) {
			showToast(optionalToastMsg);
		}
	}

	/**
	 * Repeat mode goes through the service's setter and onto this playlist, then into the shared
	 * preferences like the shuffle order.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String optionalToastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if ((optionalToastMsg != null) && (optionalToastMsg.length() > 0)) {
			showToast(optionalToastMsg);
		}	
	}
	
	/**
	 * Below Android 6.0 write-settings needs no runtime grant, so this reports true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		String name = null;
		
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}
	
	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as unable to take a ringtone; a missing
	 * telephony service leaves it supported.
	 */
	private boolean isRingtoneSupported() {
		boolean supported = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType(); 
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				supported = false;
			}
		}
		return supported;
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	// Asks for storage permission if needed, then sets the track as ringtone, notification or alarm sound
	private void checkStoragePermissionThenSet(int requestCode, int idx) {
		// Stored first so the dialog callbacks and onRequestPermissionsResult know which sound
		// type and track the request was for.
		pendingPermissionCode = requestCode;
		pendingTrackIndex = idx;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android advises a rationale, the dialog asks first; OK requests the permission
			// with the pending code, while cancel, the negative button and back all clear the
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The negative button shares this listener, so any value other than
						// BUTTON_POSITIVE drops the request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio192407.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
								break;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// No rationale needed: ask directly and keep the pending pair for the permission
			// result callback.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Permission already granted: set the sound at once and clear the pending request.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setTrackSound(idx, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setTrackSound(idx, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setTrackSound(idx, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Sends the user to the system write-settings screen for this package; the answer comes back
	 * in onActivityResult with code 50, which continues with the storage permission step using the
	 * pending pair.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int idx) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = idx;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531981.app502656"));
						startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_REQUEST_CODE);
						break;
					}
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_ACTIVITY_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
					checkStoragePermissionThenSet(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; -1 is left to the
		// superclass.
		int idx = item.getItemId();
		if (idx == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only stores the item and opens the progress dialog; onPrepareDialog for that
		// dialog starts the actual lookup.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem theItem = playlist.getItem(idx);
				if (theItem != null) {
					pendingTrackInfoItem = theItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}
		// Groups 1 to 3 need write-settings first and storage permission second; each goes through
		// the settings screen only when canWriteSettings is false.
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(REQUEST_SET_RINGTONE, idx);
					} else {
						requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, idx);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND, idx);
					} else {
						requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_SOUND, idx);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(REQUEST_SET_ALARM_SOUND, idx);
					} else {
						requestWriteSettingsThenSet(REQUEST_SET_ALARM_SOUND, idx);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					// Shares the formatted description as plain text; with no playlist or item a
					// toast explains and nothing is sent.
					Intent intent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null) {
							String desc = formatNowPlaying(audioItem);
							if (desc.length() == 0) {
								desc = getString(R.string.listening_to, AppUtils.getAppName(this, iconResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, desc);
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
			// Stream and cache: the play request is wrapped in a PendingIntent handed to the
			// download, plus a second PendingIntent with a playlist LOAD intent so the service can
			// reload the list by id. Each PendingIntent gets a fresh request code so neither
			// replaces the other.
			case 11: {
				// Stream and cache
				if (playlist != null) {
					AudioItem streamItem = playlist.getItem(idx);
					if ((streamItem != null) && streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
						int playRc = RequestCodes.next();
						Playlist playlist2 = playlist;
						String title = streamItem.title;
						Intent playIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.PLAY", null, 
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", idx);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
						if (playlist2 != null) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_ID", playlist2.id);
						}
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_MANAGER_PREFIX",
								Radio192407_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev531981.app502656.extra.TITLE", title);
						}
						// In case service needs to reload playlist
						Intent loadIntent = Radio192407_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pending = PendingIntent.getService(this, playRc, playIntent, 0);
						if (pending != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with autoplay and the pending play intent starts the cache
							// service.
							if (cacheService != null) {
								cacheService.startDownload(streamItem.uri, false, true, pending);
							} else {
								Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", streamItem.uri);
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
			}
			case 12: {
				// Download
				if (playlist != null) {
					AudioItem theItem = playlist.getItem(idx);
					// Live streams and non-downloadable items are ignored; the download is queued
					// without autoplay.
					if ((theItem != null) && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", theItem.uri);
							intent.putExtra("com.mivorio.dev531981.app502656.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.enqueueDownload(theItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancel download
				if ((playlist != null) && (cacheService != null)) {
					AudioItem cancelItem = playlist.getItem(idx);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both simply play the track at the position.
			case 14:
			case 15:
				playTrack(idx);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: {
				// Pause and stop act only when the service is on this playlist and the position is
				// its current track, so they never touch another playlist's playback.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(idx)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(idx)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				// Reset playback position
				if ((audioService != null) && (playlist != null)) {
					boolean refreshList = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(idx), 0);
						}
						refreshList = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(idx), 0);
						refreshList = true;
					}
					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// Delete cache
				if (playlist != null) {
					AudioItem theItem = playlist.getItem(idx);
					if (theItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.mivorio.dev531981.app502656.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev531981.app502656.extra.FROM_URI", theItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCache(theItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, ringtone supported for ringtone requests; each failure shows a toast naming the
	 * sound type where it applies. The item, folder and type then go to SetRingtoneService, which
	 * answers with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setTrackSound(int idx, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;

		if (playlist.isValidIndex(idx)) {
			item = playlist.getItem(idx);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!isRingtoneSupported() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}
	
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				// The service is given this playlist before the play intent, so it plays this
				// list's current index, or 0 when there is no playlist.
				if (audioService != null) {
					// Make sure service is using the same playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
				break;
			// When the service is on this playlist it moves the track; otherwise only the local
			// current index moves and the list redraws so the selection shows.
			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, 
							this, audioService.getClass());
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
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass());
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
			// Any mode other than SEQUENTIAL counts as on, so a press from there turns shuffle
			// off.
			case R.id.indicator_shuffle:
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// A missing playlist or repeat mode counts as OFF; each press cycles OFF to
				// ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null)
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
				break;
			default:
				break;
		}
	}
	
	/**
	 * Refreshes title, time and buttons only when the service plays this playlist. The title is
	 * set only when trackTitleView is null, which playTrack and onStop arrange, and the
	 * once-per-second progress updater is started when the service is playing.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) {
			return;
		}
		if (isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Updates play/pause buttons according to the current state of the audio player.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// A service playing another playlist still shows the play button here.
		playing &= isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Besides stopping the timer, the time text is forced visible so a stop during a hidden phase
	 * does not leave it blank.
	 */
	private void stopTitleBlink() {
		if ((titleBlinker != null) && (currentTimeView != null)) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// The seek bar reference is dropped in onStop, so it is looked up again here.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Resolves the name through the cache service's path; false when that service is not bound or
	 * the name is null or empty.
	 */
	private boolean cacheFileExists(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getCachePath(path)).exists();
	}

	// Hands the given playlist to the playback service, keeping its current selection
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing is handed over.
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}
		Playlist audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			Playlist.prepare();
			// When the service's list differs from ours but carries the same id, the selection is
			// carried over: the service's index is kept if it still names its current item,
			// otherwise that item is looked up in the new list by indexOf, then by uri. An index
			// of -1 or out of range leaves the new list's own index.
			if (!audioPlaylist.matches((Object) playlist)) {
				if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int selected = audioPlaylist.getCurrentIndex();
				if ((selected == -1) 
						|| !AudioItem.areSame(audioPlaylist.getItem(selected), audioService.getCurrentItem())) {
					AudioItem oldItem = audioService.getCurrentItem();
					if (oldItem != null) {
						selected = newPlaylist.indexOf(oldItem);
						if (selected == -1) {
							selected = newPlaylist.indexOfUri(oldItem.uri);
						}
					} else {
						selected = -1;
					}
				}
				if (newPlaylist.isValidIndex(selected)) {
					newPlaylist.setCurrentIndex(selected);
				}
			}
			// The new list takes over the service's player state so rows show playing or paused
			// correctly.
			newPlaylist.playerState = audioService.getState();
		}
		// The new list is handed over even when the service had none before.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Follows the service's local broadcasts and updates title, time, buttons and list; every
	 * broadcast is ignored unless the service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				// This intent is not for us
				return;
			}
			if ("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.STATE");
				// The STATE extra must be a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// On stop the title is cleared unless it already shows the no_track text,
						// which stays.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				// Each state change redraws the list so the row indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev531981.app502656.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows no_track; when stopped with something other than no_track
				// showing, the title is blanked instead of taking the new text.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// Only ERROR broadcasts reach the message display; TRACK_CHANGED and other actions
			// fall through with no effect.
			if (!"com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev531981.app502656.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev531981.app502656.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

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
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Starts the refresh animation by expanding the refresh item's action view; if the menu is not
	 * built yet, the flag makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in both cases so a later menu rebuild does not restart a finished refresh.
		startProgressWhenReady = false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The first visible index is stored under listIndex in this activity's own preferences by
	 * saveScrollPosition.
	 */
	private void restoreScrollPosition() {
		// Restore the previous scroll position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int firstIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row (NO_POSITION becomes 0) together with the playlist's
	 * player state and current track.
	 */
	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio192407_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The ViewStub is replaced by the radio controls layout; an inflation result of null
			// hides the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
			
		// The station id is looked up only once per instance.
		if (iconResId == -1) {
			iconResId = AppUtils.getStationId(this);
		}

		// True while the track info dialog is shown or its info is being fetched
		boolean trackInfoActive = false;
		// Restores the track info dialog content, status text, refresh flags and expandability
		// saved by onSaveInstanceState. A pending info item also marks the info dialog as active.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoActive = true;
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

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto play of the first track is wanted only on a fresh launch, not after recreation or
		// when opened from the notification.
		autoPlayPending = (savedInstanceState == null) && (!fromNotification);

		// When the playlist manager is idle, an expandable playlist is loaded from its saved file
		// and other playlists are built from resource arrays right here. When it is busy, the
		// result arrives through PlaylistManagerReceiver and only the refresh animation is
		// resumed.
		if (!Radio192407_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio192407_track_types, R.array.Radio192407_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The one-day max age applies when no track info dialog or lookup is being
				// restored; otherwise 0 is passed.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? ONE_DAY_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = PLAYLIST_NAME;
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio192407_track_files,
								R.array.Radio192407_track_titles, R.array.Radio192407_track_descriptions,
								R.array.Radio192407_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaybackOrder();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio192407_track_types, R.array.Radio192407_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio192407_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes the theme's toolbar color the starting primary color until a swatch arrives.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int swatchColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
			if (player != null) {
				player.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchColor);
	}

	/**
	 * With -1 the primary color is read from the toolbar theme, and stays at its previous value
	 * when no toolbar theme is set. The secondary color is derived from it, and the primary color
	 * tints the play, pause and stop icons and the title and time text.
	 */
	private void applyToolbarTheme(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				primaryColor = swatchColor;
			}
		} else {
			primaryColor = swatchColor;
		}
		secondaryColor = primaryColor;

		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
					primaryColor);
		}
	
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(primaryColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Empty or null text is ignored; the Toast is created once and re-texted on each call.
	 */
	private void showToast(String text) {
		if ((text == null) || (text.length() <= 0)) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This option only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so the rebuilt list can return to
				// it.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat options count as handled only when a playlist exists; otherwise the
				// superclass gets them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				// The shared text comes from the service's now-playing text when it has a track,
				// plus the uri of a remote item; otherwise from the playlist's current item; and
				// falls back to the app name when still empty.
				String desc = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String trackDesc = audioService.getNowPlayingText();
					if ((trackDesc != null) && (trackDesc.length() > 0) && 
							!trackDesc.equals(getString(R.string.no_track))) {
						desc = getString(R.string.listening_to, trackDesc);
					}
					AudioItem theItem = audioService.getCurrentItem();
					if ((theItem != null) && theItem.isRemote()) {
						if (desc.length() > 0) {
							desc += " ";
						}
						desc += theItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					desc = formatNowPlaying(playlist.getCurrentItem());
				}
				if (desc.length() == 0) {
					desc = getString(R.string.listening_to, AppUtils.getAppName(this, iconResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle options report unhandled, so the superclass also sees them after the
			// order is stored.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded list replaces ours and is
	 * passed to the service; a failed load triggers expansion from the resource arrays; an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before our playlist is replaced: the service is updated only when it has
				// no playlist or already holds the same one, so it is not switched away from
				// another playlist.
				boolean updateService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist savedList = Radio192407_PlaylistManager.getCurrentPlaylist();
				if (savedList != null) {
					playlist = savedList;
					// Repeat is reset to OFF while the shuffle order comes from the saved
					// preference.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// A freshly loaded list is saved back through the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same replacement as for a load, without saving here; the expand request already asks
			// the manager to save.
			if ("com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist newPlaylist = Radio192407_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts are read; PLAYLIST_SAVED falls through with no effect.
			if (!"com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errStatus = intent.getStringExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.STATUS");
				if (errStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errStatus);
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
	
	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.action.LOAD", null,
				this, Radio192407_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio192407_PlaylistManager.class);

		// The manager's current playlist is seeded with the folder, modes and id before the EXPAND
		// request, which then fills it from the resource arrays and saves it to the same file.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = PLAYLIST_NAME;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		
		Radio192407_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio192407_track_files);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio192407_track_titles);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio192407_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio192407_track_types);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved whenever the activity leaves the foreground.
		saveScrollPosition();
		retainedInstance = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState); 
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the last stored
		// offset is kept.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the background, an expandable playlist is expanded again if the manager's
		// status is EXPANDED, or reloaded with a one-day max age if it is SAVED.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio192407_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each info section is hidden, with its heading and divider, when its field is null or
		// empty, and shown with the text otherwise.
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; it is restored only
							// when a description is shown.
							scrollView.post(new Runnable() { 
								@Override
								public final void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			// The lookup starts here, when the progress dialog is prepared. Live streams get
			// remote info unless their uri equals lastBadHtml, in which case empty info is shown;
			// assets are read from a file descriptor; other items are read as streams.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						RemoteInfoTask remoteTask = new RemoteInfoTask(new Radio192407ResolveListener(this, item));
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback callback = new Radio192407TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : PLAYLIST_NAME;
						// The asset path joins folder and file name: folder
						// Radio192407/radio_playlist_49 and uri a.mp3 give
						// Radio192407/radio_playlist_49/a.mp3; an empty folder leaves the uri
						// alone.
						String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, empty info is shown so the progress
						// dialog is still replaced.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				StreamInfoTask streamTask = new StreamInfoTask(callback);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item the progress dialog is removed on the next loop pass instead of
			// waiting forever.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on each start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action with player type 3; the connection callback then syncs the
		// playlist and handles auto play.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev531981.app502656.audio.action.START", null, 
					this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev531981.app502656.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when null; onStop unregisters and nulls them so the next
		// onStart registers fresh ones.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev531981.app502656.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app502656.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev531981.app502656.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
					
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio192407_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds also when only a bind request was made, and clears both flags so onStart binds
		// again.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so they are looked up again; this also lets updatePlaybackUi
		// set the title after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	public void onDestroy() {
		// A running lookup is cancelled and the service reference dropped before the superclass is
		// destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flag set when a configuration instance is retained; onPause clears it.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// The info view is inflated each time the dialog is created; onPrepareDialog fills
				// it. Both OK and cancel clear showingTrackInfo so it is not restored later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID: {
				ProgressDialog prog = new ProgressDialog(this);
				dialog = prog;
				
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next showDialog builds a fresh one.
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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
		
	boolean isNewBadHtml(String uri) {
		// A null uri never counts as new.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/**
	 * The steps below serve the track-info helper classes. This one ends a lookup: no task is
	 * left to cancel and no item waits for its info.
	 */
	void dismissTrackInfoProgress() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Nothing to do ahead of showDialog: onPrepareDialog fills dialog 2's views from the
	 * trackInfo fields each time it is shown.
	 */
	void updateTrackInfoViews() {
	}

	/**
	 * A new track's info is shown from the top.
	 */
	void resetTrackInfoView() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * The playlist is set as the manager's current playlist before the SAVE request so the manager
	 * writes this list to the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app502656.Radio192407.PlaylistManager.action.SAVE", null,
				this, Radio192407_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app502656.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		Radio192407_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	// Fills in the track info dialog fields from the item and its stream info
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		// The empty StreamInfo is compared by identity, so only a real result adds the song title
		// and listener details.
		if ((info != null) && (info != StreamInfo.empty())) {
			String lineSep = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// Channel title, a blank line, then the current song: for Station and song Tune
				// the title becomes Station, two line breaks, Tune.
				trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A nonzero status is reported as online and 0 as offline.
			trackInfoShoutcast = getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + lineSep + 
					getString(R.string.metadata_current_listeners, 
							info.currentListeners, info.uniqueListeners) + lineSep + 
					getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
					getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so only title, stream details and the item
		// description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Lookup state is cleared at once; the dialog switch is posted to the handler so it runs
		// on the thread that created the activity, removing the progress dialog before the info
		// dialog is shown from the top.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * The first call creates the adapter with this activity as all three listeners, later calls
	 * rebind it. Then the scroll position is restored and, with a bound service, the same one-time
	 * auto play as on connection runs.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192407));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
			
		if ((playlist == null) || (audioService == null)) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
				playTrack(autoPlayTrack);
			}
			// The explicit track index is cleared after its check; autoPlayPending is cleared only
			// when one of the auto play branches ran.
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; both
	 * actions are received with no further effect.
	 */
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
	 * An {@link AsyncTask} that brings the cache state of the playlist's items in line with
	 * the cached files and the playback service, returning whether the list needs a refresh.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The activity whose playlist, services and list are read; it must be set before the task
		 * runs, since doInBackground reads its fields.
		 */
		Radio192407 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean refreshList = false;
			if ((playlist != null) && (activity.cacheService != null)) {
				// Cached copies count only on Wi-Fi, and queued downloads restart only when
				// downloads are allowed.
				boolean cacheAvailable = NetworkState.isWifi();
				boolean connected = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean sameAsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in as current
					// so no item here matches it.
					AudioItem currentItem = sameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						boolean itemIsCurrent = item.isSameAs(currentItem);
						if (activity.cacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							
							// An item marked cached loses the mark when its file is gone or Wi-Fi
							// is off; a DOWNLOADED item gains the mark when its file exists on
							// Wi-Fi, or drops back to NONE otherwise.
							if (cacheItem.cached) {
								if (!(cacheAvailable && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemCached(fromUri, false);
									refreshList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemCached(fromUri, true);
								} else {
									activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
								}
								refreshList = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are re-queued when allowed; items still marked playing
							// or streaming that are no longer the service's current track become
							// STOPPED.
							if (connected && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!sameAsCurrent || !itemIsCurrent)) {
								activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
								refreshList = true;
							}
						}
						// The service's current item mirrors the player: STREAMING or PLAYING
						// while playing, PAUSED when paused; in any other state it is left as it
						// is.
						if (sameAsCurrent && itemIsCurrent) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemState(fromUri, newState);
							refreshList = true;
						}
					}
				} else {
					// Without a service only the cached-file marks are reconciled; play states are
					// left alone.
					int count = activity.playlist.size();
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri = item.uri;
						if (activity.cacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.cached) {
								if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemCached(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemCached(fromUri, true);
								} else {
									activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
								}
							}
							refreshList = true;
						}
					}
				}
			}
			return refreshList;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Boolean refreshList) {
			// A cancelled task or one that changed nothing leaves the list as it is.
			if (!isCancelled() && refreshList && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
		
	/**
	 * The negative button shares the OK listener, so callers tell the buttons apart by the which
	 * argument; back or outside touches go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
						 DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, okClickListener).
				setNegativeButton(android.R.string.cancel, okClickListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}
	
	/**
	 * The time view is found lazily and retried on each call while it is missing.
	 */
	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTrackTitle(String s) {
		// statusText is updated even without a title view, so the text is still saved and
		// restored.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}
	
	/**
	 * True only with a service, a playlist and a service playlist that isSamePlaylist accepts.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Marks the position current, then asks the service to play it; nothing is sent when the
	 * adapter has no item there or the service is not connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev531981.app502656.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the title view makes updatePlaybackUi take the title from the service.
			trackTitleView = null;
			// When not yet bound, the play intent also binds the service, and the connection
			// callback refreshes the UI instead.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
}
